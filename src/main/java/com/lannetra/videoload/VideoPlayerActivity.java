/*
 * Plays one stored download, found by the "download_id" intent extra in VideoDatabase, in a player
 * screen built entirely in code: a texture view, a transparent gesture layer, a top bar, a centred
 * overlay message and a bottom bar with seek bar, control row and mark tools. Gesture, click,
 * seek-bar and player listeners are built with this activity and call back into it through the
 * PlaybackControl methods, which change playback, volume, brightness and control visibility. Most
 * playback methods do nothing until prepared is true, and seekTarget and seekOverlayUntil let
 * progress updates show a requested seek before the player reports it. The main-thread handler
 * runs the progress task and the control and overlay hide timers, and onDestroy clears them.
 * Position and duration are written back to the database on pause and on exit.
 */
package com.lannetra.videoload;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import callback.ActivityHost;

import data.VideoDatabase;

import receiver.AudioNoisyReceiver;

import app.download.InfoListener;
import app.download.ErrorListener;
import app.download.CompletionListener;
import app.download.MediaUtils;
import app.download.DownloadRecord;
import app.download.SeekBarListener;
import app.download.PlaybackMarks;
import app.download.ResponsiveControlBar;
import app.download.ControlClickListener;
import app.download.ControlsHideRunnable;
import app.download.IndexedTsPlayer;
import app.download.PlaybackControl;
import app.download.VideoTextureView;
import app.download.BaseActivity;
import app.download.ZoomTouchListener;
import app.download.VersatileHandler;
import app.download.WindowUtils;
import app.download.PanZoomHelper;
import app.download.WindowInsetsListener;
import app.download.PlayerTask;
import app.download.SegmentSeekBar;
import app.download.PreparedHandler;

import com.cjcj.videoload.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public final class VideoPlayerActivity extends BaseActivity implements PlaybackControl {
    /**
     * Indexed by speedIndex; the default index 1 is normal speed.
     */
    public static final float[] PLAYBACK_SPEEDS = {0.50f, 1.0f, 1.25f, 1.50f, 2.0f};

    /**
     * The progress task and both hide timers are posted here, and onDestroy removes every pending
     * callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public VideoDatabase database;
    public DownloadRecord video;
    public VideoTextureView videoView;
    public MediaPlayer mediaPlayer;
    public AudioManager audioManager;
    public FrameLayout rootLayout;
    public LinearLayout topBar;
    public LinearLayout bottomBar;
    public ProgressBar loadingIndicator;
    public SegmentSeekBar seekBar;
    public TextView timeText;
    public TextView playPauseText;
    public TextView lockText;
    public TextView speedText;
    public TextView scaleText;
    public TextView clockText;
    public TextView overlayText;
    public ImageButton favoriteButton;
    public ImageButton markToolsButton;
    public HorizontalScrollView markToolsScroll;
    public ImageButton fullscreenButton;
    public PlaybackMarks markToolsPanel;
    public PanZoomHelper panZoom;
    public final PlayerTask progressTask = new PlayerTask(1, this);
    public final ControlsHideRunnable hideControlsTask = new ControlsHideRunnable(this, 0);
    public final ControlsHideRunnable hideOverlayTask = new ControlsHideRunnable(this, 1);
    /**
     * Cached mark-button state from updateMarkToolsButton, which yields 0 to 3, so -1 forces the
     * first call to style the button.
     */
    public int markToolsState = -1;
    public boolean controlsVisible = true;
    public boolean prepared;
    public boolean fillScreen;
    public boolean orientationLocked;
    public boolean landscapeVideo;
    public boolean fullscreen;
    public boolean locked;
    public boolean markToolsExpanded;
    public boolean ended;
    public boolean seeking;
    public boolean wasPlayingOnPause;
    /**
     * Together with seekOverlayUntil this makes updateProgress show the requested target for 1.5
     * seconds after seekToPosition, rather than a player position that may still be stale.
     */
    public int seekTarget;
    public int speedIndex = 1;
    public long seekOverlayUntil;
    /**
     * Minute count since the epoch that the clock last showed; -1 never matches a real minute, so
     * the first visible update writes the time.
     */
    public long lastClockMinute = -1;
    public final AudioNoisyReceiver noisyReceiver = new AudioNoisyReceiver(3, this);
    /**
     * onStop unregisters only when this is set, so the receiver is never unregistered twice.
     */
    public boolean receiverRegistered;

    /**
     * Limits value to 0..upper, with the lower bound winning: clamp(150, 100) is 100, clamp(-5,
     * 100) is 0, and a negative upper such as clamp(10, -3) gives 0.
     */
    public static int clamp(int value, int upper) {
        return Math.max(0, Math.min(value, upper));
    }

    public static String formatPosition(int current, int total) {
        return MediaUtils.formatDuration(current) + " / " + MediaUtils.formatDuration(total);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys then adjust the music stream, the same stream getVolume and
        // setVolume use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        database = new VideoDatabase(this, 7);
        // A missing extra becomes -1L; if no record is found the activity finishes before any view
        // is built, so later callbacks must cope with null views.
        video = database.findById(getIntent().getLongExtra("download_id", -1L));
        if (video == null) {
            finish();
            return;
        }
        // Restores the five values written by onSaveInstanceState, with false and speed index 1
        // when there is no saved state.
        fullscreen = savedInstanceState != null && savedInstanceState.getBoolean("fullscreen");
        locked = savedInstanceState != null && savedInstanceState.getBoolean("locked");
        markToolsExpanded = savedInstanceState != null && savedInstanceState.getBoolean("markToolsExpanded");
        speedIndex = savedInstanceState == null ? 1 : savedInstanceState.getInt("speedIndex", 1);
        fillScreen = savedInstanceState != null && savedInstanceState.getBoolean("fillScreen");

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 1));
        videoView = new VideoTextureView(this);
        videoView.setKeepScreenOn(true);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER);
        videoParams.gravity = Gravity.CENTER;
        rootLayout.addView(videoView, videoParams);
        // Pan and zoom act on the video view, and the gesture layer's touch listener uses this
        // helper.
        panZoom = new PanZoomHelper(videoView, new ActivityHost(7, this));

        // Added after the video view, so this transparent layer sits above it and gets touches
        // first, handing them to ZoomTouchListener with this activity as the PlaybackControl.
        FrameLayout gestureLayer = new FrameLayout(this);
        gestureLayer.setBackgroundColor(Color.TRANSPARENT);
        gestureLayer.setContentDescription(getString(R.string.player_gesture_area));
        gestureLayer.setOnTouchListener(new ZoomTouchListener(this, this, panZoom));
        rootLayout.addView(gestureLayer, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

        GradientDrawable topBarBackground = new GradientDrawable();
        topBarBackground.setColor(Color.argb(170, 5, 10, 18));
        topBar.setBackground(topBarBackground);
        // The back arrow glyph follows the layout direction, so in right-to-left layouts it points
        // right.
        TextView exitButton = createTextView(34,
                getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? "›" : "‹",
                getString(R.string.exit_playback));
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setOnClickListener(new ControlClickListener(this, 7));
        topBar.addView(exitButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(52)));
        TextView titleText = new TextView(this);
        titleText.setText(video.fileName);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(16f);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take whatever space the exit, lock and clock
        // views leave, ending with an ellipsis.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -1, 1f);
        titleParams.setMargins(dpToPx(4), 0, dpToPx(8), 0);
        topBar.addView(titleText, titleParams);
        lockText = createTextView(13, getString(R.string.lock), getString(R.string.lock_player_gestures));
        lockText.setOnClickListener(new ControlClickListener(this, 0));
        topBar.addView(lockText, new LinearLayout.LayoutParams(dpToPx(54), dpToPx(42)));
        // Starts hidden; updateClock shows it only in landscape while controls are visible.
        clockText = createTextView(14, "", getString(R.string.system_time));
        clockText.setGravity(Gravity.CENTER);
        clockText.setVisibility(View.GONE);
        topBar.addView(clockText, new LinearLayout.LayoutParams(dpToPx(58), dpToPx(42)));
        // Gravity 48 is Gravity.TOP, so the 60 dp bar sits across the top of the frame.
        rootLayout.addView(topBar, new FrameLayout.LayoutParams(-1, dpToPx(60), 48));

        loadingIndicator = new ProgressBar(this);
        loadingIndicator.setVisibility(View.VISIBLE);
        rootLayout.addView(loadingIndicator, new FrameLayout.LayoutParams(dpToPx(42), dpToPx(42), 17));

        // Shows short brightness and volume messages from showOverlayMessage, hidden again by
        // hideOverlayTask.
        overlayText = new TextView(this);
        overlayText.setTextColor(Color.WHITE);
        overlayText.setTextSize(16f);
        overlayText.setGravity(Gravity.CENTER);
        overlayText.setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(12));
        GradientDrawable overlayBackground = new GradientDrawable();
        overlayBackground.setColor(Color.argb(205, 8, 13, 22));
        overlayBackground.setCornerRadius(dpToPx(12));
        overlayText.setBackground(overlayBackground);
        overlayText.setVisibility(View.GONE);
        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        overlayParams.setMargins(dpToPx(24), 0, dpToPx(24), 0);
        rootLayout.addView(overlayText, overlayParams);

        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.VERTICAL);
        bottomBar.setPadding(dpToPx(12), dpToPx(8), dpToPx(10), dpToPx(8));

        GradientDrawable bottomBarBackground = new GradientDrawable();
        bottomBarBackground.setColor(Color.argb(170, 5, 10, 18));
        bottomBar.setBackground(bottomBarBackground);
        // Progress is kept in thousandths of the duration, for example 30,000 ms of 120,000 ms
        // gives 250.
        seekBar = new SegmentSeekBar(this);
        seekBar.setMax(1000);
        seekBar.setContentDescription(getString(R.string.playback_progress));
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
        bottomBar.addView(seekBar, new LinearLayout.LayoutParams(-1, dpToPx(34)));
        timeText = new TextView(this);
        // Before the player is prepared the time label uses the stored duration, with negative
        // values shown as zero.
        timeText.setText(formatPosition(0, Math.max(0, (int) video.durationMs)));
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(11f);
        timeText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        timeText.setSingleLine(true);
        timeText.setEllipsize(TextUtils.TruncateAt.END);
        favoriteButton = new ImageButton(this);
        favoriteButton.setBackgroundColor(Color.TRANSPARENT);
        favoriteButton.setPadding(dpToPx(7), dpToPx(7), dpToPx(7), dpToPx(7));
        favoriteButton.setOnClickListener(new ControlClickListener(this, 1));
        // Called only once favoriteButton exists, because the method returns early while it is
        // null.
        updateFavoriteButton();
        playPauseText = createTextView(24, "▶", getString(R.string.play_or_pause));
        playPauseText.setGravity(Gravity.CENTER);
        playPauseText.setOnClickListener(new ControlClickListener(this, 2));
        markToolsButton = new ImageButton(this);
        markToolsButton.setImageResource(R.drawable.ic_scissors);
        markToolsButton.setBackgroundColor(Color.TRANSPARENT);
        markToolsButton.setPadding(dpToPx(11), dpToPx(10), dpToPx(11), dpToPx(10));
        markToolsButton.setOnClickListener(new ControlClickListener(this, 3));
        // The label reflects the speed index restored from saved state.
        speedText = createTextView(12, getSpeedLabel(), getString(R.string.change_playback_speed));
        speedText.setOnClickListener(new ControlClickListener(this, 4));
        scaleText = createTextView(12, getString(
                fillScreen ? R.string.fill : R.string.fit),
                getString(R.string.change_video_scale));
        scaleText.setOnClickListener(new ControlClickListener(this, 5));
        fullscreenButton = new ImageButton(this);
        fullscreenButton.setImageResource(fullscreen
                ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
        fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        fullscreenButton.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        fullscreenButton.setContentDescription(getString(fullscreen
                ? R.string.exit_fullscreen : R.string.fullscreen_playback));
        fullscreenButton.setOnClickListener(new ControlClickListener(this, 6));
        ResponsiveControlBar controlBar = new ResponsiveControlBar(this, timeText, favoriteButton, playPauseText,
                markToolsButton, speedText, scaleText, fullscreenButton);
        bottomBar.addView(controlBar, new LinearLayout.LayoutParams(-1, dpToPx(42)));
        markToolsPanel = new PlaybackMarks(this, video.id, new VersatileHandler(5, this), seekBar);
        markToolsScroll = markToolsPanel.createView();
        markToolsScroll.setVisibility(markToolsExpanded ? View.VISIBLE : View.GONE);
        // Inserted at index 0 so the mark tools row sits above the seek bar inside the vertical
        // bottom bar.
        bottomBar.addView(markToolsScroll, 0, new LinearLayout.LayoutParams(-1, dpToPx(44)));
        // markToolsState is still -1 here, so the button is always styled on creation.
        updateMarkToolsButton();
        rootLayout.addView(bottomBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(rootLayout);
        rootLayout.requestApplyInsets();
        Uri videoUri;
        // A non-empty content URI takes priority, otherwise the local file path is used.
        if (!video.contentUri.isEmpty()) {
            videoUri = Uri.parse(video.contentUri);
        } else {
            videoUri = Uri.fromFile(new File(video.localPath));
        }
        videoView.setVideoUri(videoUri);
        videoView.preparedListener = new PreparedHandler(2, this);
        videoView.infoListener = new InfoListener(2, this);
        videoView.errorListener = new ErrorListener(2, this);
        videoView.completionListener = new CompletionListener(2, this);
        // Applies the restored fullscreen flag now that fullscreenButton exists; this also shows
        // the controls and may schedule their hiding.
        setFullscreen(fullscreen);
        // Starts the progress task at once, before the player is prepared.
        handler.post(progressTask);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read in onCreate.
        outState.putBoolean("fullscreen", fullscreen);
        outState.putBoolean("locked", locked);
        outState.putBoolean("markToolsExpanded", markToolsExpanded);
        outState.putBoolean("fillScreen", fillScreen);
        outState.putInt("speedIndex", speedIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The overload with an export flag exists from API 33 and registers the receiver as not
        // exported; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(noisyReceiver, noisyFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, noisyFilter);
        }
        receiverRegistered = true;
    }

    @Override
    public final void onStop() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag is checked
        // and cleared.
        if (receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Resumes only if playback was running when the activity paused and the player is still
        // prepared; the flag is cleared so later resumes do not restart a video the user paused.
        if (wasPlayingOnPause && prepared) {
            videoView.start();
            wasPlayingOnPause = false;
            scheduleHideControls();
        }
    }

    @Override
    public final void onPause() {
        if (markToolsPanel != null) {
            markToolsPanel.onStop();
        }
        // The playing state is read before pausing, since after the pause it would always read
        // false.
        wasPlayingOnPause = prepared && videoView.isPlaying();
        if (prepared) {
            videoView.pause();
        }
        // Persists position on every pause, so progress survives the process being killed.
        saveProgress();
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // Removes the progress task and both hide timers so none of them touch the view after
        // release.
        handler.removeCallbacksAndMessages(null);
        if (videoView != null) {
            videoView.uri = null;
            videoView.release();
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean gained) {
        super.onWindowFocusChanged(gained);
        // Re-applies fullscreen when focus returns, because system bars may have been shown while
        // the window was unfocused.
        if (gained && fullscreen) {
            WindowUtils.applyFullscreen(this, true, false);
        }
    }

    @Override
    public final void onBackPressed() {
        exitPlayer();
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key release goes through exitPlayer, like onBackPressed, and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPlayer();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void toggleControls() {
        // Auto-hide is scheduled only when the controls become visible; hiding them cancels the
        // timer inside setControlsVisible.
        setControlsVisible(!controlsVisible);
        if (controlsVisible) {
            scheduleHideControls();
        }
    }

    @Override
    public final void togglePlayback() {
        if (!prepared) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            // When resuming, a true result from seekToNextMark ends the call without starting
            // playback here, after refreshing the icon and controls.
            if (markToolsPanel != null && markToolsPanel.seekToNextMark()) {
                updatePlayPauseIcon();
                setControlsVisible(true);
                scheduleHideControls();
                return;
            }
            // After completion, play restarts from the beginning instead of at the end position.
            if (ended) {
                ended = false;
                videoView.seekTo(0);
            }
            videoView.start();
        }
        updatePlayPauseIcon();
        setControlsVisible(true);
        scheduleHideControls();
    }

    @Override
    public final boolean isLocked() {
        return locked;
    }

    @Override
    public final int getVolume() {
        if (audioManager == null) {
            return 0;
        }
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public final int getMaxVolume() {
        // At least 1 when an AudioManager exists, so percentage math in setVolume never divides by
        // zero.
        return audioManager == null ? 0
                : Math.max(1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public final void seekTo(int newPosition) {
        if (!prepared) {
            return;
        }
        // The mark panel may move the requested target before the seek is issued.
        seekToPosition(markToolsPanel != null
                ? markToolsPanel.adjustSeekTarget(newPosition) : newPosition);
        scheduleHideControls();
    }

    @Override
    public final void seekBy(int milliseconds) {
        if (!prepared) {
            return;
        }
        // Relative seeks are clamped to the duration first, for example position 5,000 minus
        // 10,000 gives 0; progress is then refreshed at once so the bar reflects the jump.
        int target = clamp(getPosition() + milliseconds, getDuration());
        if (markToolsPanel != null) {
            target = markToolsPanel.adjustSeekTarget(target);
        }
        seekToPosition(target);
        updateProgress();
    }

    @Override
    public final int getPosition() {
        if (!prepared) {
            return 0;
        }
        IndexedTsPlayer tsPlayer = videoView.player;
        // While a seek is pending, report its target instead of the player position.
        if (tsPlayer != null) {
            // Uses the indexed TS player when present; while it is seeking, its pending target is
            // reported instead of the current position.
            return Math.max(0, tsPlayer.seeking ? tsPlayer.seekTargetMs
                    : (int) Math.max(0L, tsPlayer.exoPlayer.getCurrentPosition()));
        }
        // The MediaPlayer path reports pendingSeek until the view is prepared and not seeking.
        return Math.max(0, videoView.prepared && !videoView.seeking
                ? videoView.mediaPlayer.getCurrentPosition() : videoView.pendingSeek);
    }

    @Override
    public final int getDuration() {
        // The stored duration is held within 0..Integer.MAX_VALUE before narrowing to int.
        int durationMs = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, video.durationMs));
        if (!prepared) {
            return durationMs;
        }
        int actualDuration = Math.max(0, videoView.getDuration());
        // For HLS and DASH a positive stored duration wins over the player's; otherwise the larger
        // is used, for example stored 0 and player 90,000 gives 90,000.
        if ((video.hls || video.dash) && durationMs > 0) {
            return durationMs;
        }
        return Math.max(actualDuration, durationMs);
    }

    @Override
    public final void previewPosition(int newPosition) {
        // Dragging keeps controls on screen by cancelling the hide timer; the seek bar moves to
        // the preview point, for example 45,000 of 180,000 gives 250, but no seek is issued.
        handler.removeCallbacks(hideControlsTask);
        setControlsVisible(true);
        int total = getDuration();
        if (total > 0) {
            seekBar.setProgress(total <= 0 ? 0
                    : (int) Math.min(1000, Math.max(0, 1000L * clamp(newPosition, total) / total)));
        }
        timeText.setText(formatPosition(newPosition, getDuration()));
    }

    @Override
    public final void setBrightness(float newBrightness) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Held within 0.02..1, so 1.3 shows 100 percent and 0 becomes 2 percent; a window value
        // always overrides the system brightness afterwards.
        params.screenBrightness = Math.max(0.02f, Math.min(newBrightness, 1.0f));
        getWindow().setAttributes(params);
        showOverlayMessage(getString(R.string.brightness_percent,
                Math.round(params.screenBrightness * 100f)));
    }

    @Override
    public final float getBrightness() {
        float screenBrightness = getWindow().getAttributes().screenBrightness;
        // A negative window value means no override is set, so the system setting, from 0 to 255,
        // is scaled to 0..1, for example 128 gives about 0.5; if it cannot be read, 0.5 is used.
        if (screenBrightness >= 0f) {
            return screenBrightness;
        }
        try {
            return Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Exception error) {
            return 0.5f;
        }
    }

    @Override
    public final void setVolume(int newVolume) {
        if (audioManager == null) {
            return;
        }
        String volumeMessage;
        int maxVolume = getMaxVolume();
        // With a maximum of 15, a request of 20 becomes 15 and shows 100 percent, and 7 shows
        // round(46.67), which is 47 percent.
        int volume = clamp(newVolume, maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        if (maxVolume > 0) {
            volumeMessage = getString(R.string.media_volume_percent, Integer.valueOf(Math.round(100f * volume / maxVolume)));
        } else {
            volumeMessage = getString(R.string.media_volume_percent, 0);
        }
        showOverlayMessage(volumeMessage);
    }

    public final void setFullscreen(boolean enabled) {
        // The flag is stored even before views exist, so onCreate can call this later to apply it.
        fullscreen = enabled;
        if (fullscreenButton == null) {
            return;
        }
        fullscreenButton.setImageResource(enabled
                ? R.drawable.ic_fullscreen_exit : R.drawable.ic_fullscreen);
        fullscreenButton.setContentDescription(getString(enabled
                ? R.string.exit_fullscreen : R.string.fullscreen_playback));
        if (enabled) {
            WindowUtils.applyFullscreen(this, true, false);
            // Orientation is pinned to the video's shape only when orientationLocked is set;
            // leaving fullscreen always returns orientation to unspecified.
            if (orientationLocked) {
                setRequestedOrientation(
                        landscapeVideo ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                );
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            WindowUtils.applyFullscreen(this, false, false);
        }
        (rootLayout).setPadding(0, 0, 0, 0);
        // Padding is reset and insets requested again so the insets listener recomputes padding
        // for the new window mode.
        rootLayout.requestApplyInsets();
        setControlsVisible(true);
        scheduleHideControls();
    }

    public final void cyclePlaybackSpeed() {
        if (!prepared) {
            return;
        }
        try {
            boolean playing = videoView.isPlaying();
            // Applies the speed at speedIndex, then restores the earlier play or pause state.
            videoView.setPlaybackSpeed(PLAYBACK_SPEEDS[speedIndex]);
            if (playing) {
                videoView.start();
            } else {
                videoView.pause();
            }
        } catch (Exception error) {
            // On failure the speed falls back to normal and a short toast is shown.
            speedIndex = 1;
            speedText.setText(getSpeedLabel());
            Toast.makeText(this, R.string.speed_not_supported, 0).show();
        }
    }

    public final String getSpeedLabel() {
        int safeIndex = clamp(speedIndex, PLAYBACK_SPEEDS.length - 1);
        float speed = PLAYBACK_SPEEDS[safeIndex];
        // Special-cased because the one-decimal format would round 1.25 to 1.3; otherwise whole
        // speeds print without decimals, such as 2×, and others with one decimal, such as 0.5×.
        if (speed == 1.25f) {
            return "1.25×";
        }
        return speed == Math.round(speed)
                ? String.format(Locale.US, "%.0f×", Float.valueOf(speed))
                : String.format(Locale.US, "%.1f×", Float.valueOf(speed));
    }

    public final void updateProgress() {
        if (timeText == null || seekBar == null) {
            return;
        }
        int total = getDuration();
        // During the 1.5 seconds after seekToPosition the target is shown instead of the player
        // position.
        int current = System.currentTimeMillis() < seekOverlayUntil
                ? seekTarget : getPosition();
        // While seeking is set, the seek bar and time text are left alone so updates do not fight
        // the drag.
        if (!seeking && total > 0) {
            seekBar.setProgress(total <= 0 ? 0
                    : (int) Math.min(1000, Math.max(0, 1000L * clamp(current, total) / total)));
            // Buffered percent becomes thousandths, so 40 percent gives 400.
            seekBar.setSecondaryProgress(videoView.bufferedPercent * 1000 / 100);
            timeText.setText(formatPosition(current, total));
        }
        updatePlayPauseIcon();
        updateClock(false);
    }

    public final void seekToPosition(int positionMs) {
        if (!prepared) {
            return;
        }
        // The target is clamped to the duration, and the overlay window opens before the seek is
        // issued.
        seekTarget = clamp(positionMs, getDuration());
        seekOverlayUntil = System.currentTimeMillis() + 1500L;
        videoView.seekTo(seekTarget);
    }

    public final void updatePlayPauseIcon() {
        if (playPauseText != null) {
            playPauseText.setText(
                    !prepared || !videoView.isPlaying() ? "▶" : "\u2161");
        }
    }

    public final void setControlsVisible(boolean value) {
        controlsVisible = value;
        // Any pending hide is cancelled, so callers that want auto-hide must call
        // scheduleHideControls afterwards.
        handler.removeCallbacks(hideControlsTask);
        topBar.setVisibility(value ? View.VISIBLE : View.GONE);
        // While locked, only the top bar appears, which keeps the lock toggle reachable while the
        // seek bar and buttons stay hidden.
        bottomBar.setVisibility(value && !locked ? View.VISIBLE : View.GONE);
        playPauseText.setVisibility(value && !locked ? View.VISIBLE : View.GONE);
        lockText.setText(locked ? R.string.unlock : R.string.lock);
        updateClock(true);
    }

    public final void updateClock(boolean forceUpdate) {
        if (clockText == null) {
            return;
        }
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // The clock shows only in landscape while controls are visible.
        boolean showClock = controlsVisible && landscape;
        clockText.setVisibility(showClock ? View.VISIBLE : View.GONE);
        if (!showClock) {
            return;
        }
        long currentMinute = System.currentTimeMillis() / 60_000L;
        // Text is rewritten only when the minute changes, unless forced, which setControlsVisible
        // does.
        if (forceUpdate || lastClockMinute != currentMinute) {
            lastClockMinute = currentMinute;
            clockText.setText(DateFormat.getTimeFormat(this).format(new Date()));
        }
    }

    public final void updateMarkToolsButton() {
        if (markToolsButton == null) {
            return;
        }
        boolean awaitingEnd = markToolsPanel != null && markToolsPanel.awaitingEnd;
        // Bit 1 means expanded and bit 2 means awaiting an end mark; an unchanged state skips
        // restyling.
        int state = (markToolsExpanded ? 1 : 0) + (awaitingEnd ? 2 : 0);
        if (state == markToolsState) {
            return;
        }
        markToolsState = state;
        markToolsButton.setSelected(markToolsExpanded);
        markToolsButton.setContentDescription(getString(markToolsExpanded
                ? R.string.hide_mark_tools : R.string.show_mark_tools));
        // Amber for awaiting end takes precedence over blue for expanded; otherwise white.
        markToolsButton.setColorFilter(
                awaitingEnd ? Color.rgb(245, 185, 60)
                        : markToolsExpanded ? Color.rgb(96, 165, 250) : Color.WHITE
        );
    }

    public final void updateFavoriteButton() {
        // Returns early if called before the button is built or without a record.
        if (favoriteButton == null || video == null) {
            return;
        }
        favoriteButton.setImageResource(video.favorite
                ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        favoriteButton.setColorFilter(video.favorite
                ? Color.rgb(245, 185, 60) : Color.rgb(226, 232, 240));
        favoriteButton.setContentDescription(getString(video.favorite
                ? R.string.remove_special_favorite : R.string.mark_special_favorite));
    }

    public final void scheduleHideControls() {
        handler.removeCallbacks(hideControlsTask);
        boolean awaitingEnd = markToolsPanel != null && markToolsPanel.awaitingEnd;
        // The hide timer is reset on every call but re-posted only while prepared, playing and not
        // awaiting a mark end, so paused video keeps its controls.
        if (!awaitingEnd && prepared && videoView.isPlaying()) {
            handler.postDelayed(hideControlsTask, 3500L);
        }
    }

    public final void saveProgress() {
        if (video == null || !prepared) {
            return;
        }
        // A finished video is saved at 0 so the next open starts from the beginning.
        video.playbackPositionMs = ended ? 0L : getPosition();
        // Progressive files keep the larger of the stored and player durations; HLS and DASH take
        // the player's only when nothing was stored.
        if (!video.hls && !video.dash) {
            video.durationMs = Math.max(video.durationMs, videoView.getDuration());
        } else if (video.durationMs <= 0L) {
            video.durationMs = Math.max(video.durationMs, videoView.getDuration());
        }
        database.save(video);
    }

    public final int dpToPx(int value) {
        // For example 8 dp at density 2.75 gives round(22.0), which is 22 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * size is the text size, text the text and description the content description.
     */
    public final TextView createTextView(int size, String text, String description) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        // The one-argument setTextSize takes scaled pixels.
        textView.setTextSize(size);
        textView.setGravity(Gravity.CENTER);
        textView.setContentDescription(description);
        textView.setBackgroundColor(Color.TRANSPARENT);
        return textView;
    }

    public final void showOverlayMessage(String text) {
        if (overlayText == null) {
            return;
        }
        overlayText.setText(text);
        overlayText.setVisibility(View.VISIBLE);
        // Each new message restarts the 900 ms timer, so the overlay stays up while the user keeps
        // adjusting.
        handler.removeCallbacks(hideOverlayTask);
        handler.postDelayed(hideOverlayTask, 900L);
    }

    public final void exitPlayer() {
        if (markToolsPanel != null) {
            markToolsPanel.onStop();
        }
        // Must run before prepared is cleared, because saveProgress returns early when the player
        // is not prepared.
        saveProgress();
        prepared = false;
        if (videoView != null) {
            try {
                videoView.uri = null;
                videoView.release();
            } catch (Exception ignored) {
                // Ignore release errors while leaving the activity.
            }
        }
        // Orientation is released before finishing so the pinned orientation does not carry over.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        finish();
    }
}
