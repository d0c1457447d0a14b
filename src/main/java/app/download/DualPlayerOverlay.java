/*
 * Runs one of the panes of the dual video player: it builds the pane's view tree, owns its
 * playback state and implements PlaybackControl for gestures and buttons. The constructor stacks
 * the video view, a transparent touch layer for pan and zoom, a title bar, a spinner, a toast and
 * a bottom control bar with a read-only marks panel. loadVideo attaches the video and its player
 * listeners. After that, refreshProgress redraws the seek bar and time, and seek, volume and
 * brightness calls update the view and post short messages. The activity's main handler runs the
 * delayed tasks that hide the controls and the toast. Most actions do nothing until active is
 * true.
 */
package app.download;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DualVideoPlayerActivity;

import java.io.File;

import callback.ActivityHost;

/**
 * Every PlaybackControl query returns a neutral value or does nothing while the pane is inactive,
 * so gestures can call it before a video is ready.
 */
public final class DualPlayerOverlay implements PlaybackControl {
    public final DualVideoPlayerActivity activity;
    public final DownloadRecord item;
    public final FrameLayout root;
    public final VideoTextureView videoView;
    public final TextView titleView;
    public final ProgressBar loadingSpinner;
    public final TextView toastView;
    public final LinearLayout controlsBar;
    public final SegmentSeekBar seekBar;
    public final TextView timeView;
    public final ImageButton favoriteButton;
    public final TextView playButton;
    public final ImageButton muteButton;
    public final TextView zoomResetButton;
    public final PlaybackMarks markToolsPanel;
    public boolean active;
    /**
     * The volume is a percentage from 0 to 100 (getMaxVolume returns 100). It belongs to this pane
     * only, and muted overrides it without changing it.
     */
    public int volume = 100;
    public boolean muted;
    /**
     * When set, the next play starts from 0 and saveProgress stores position 0.
     */
    public boolean restartPending;
    /**
     * Records in onPause whether the pane was playing, so a caller can tell whether to resume it.
     */
    public boolean resumeOnPause;
    public final PanZoomHelper zoomer;
    public MediaPlayer mediaPlayer;
    /**
     * Together with seekHoldUntil, this keeps the seek bar on the seek target for one second,
     * while the player still reports the old position.
     */
    public int lastSeekPosition;
    public long seekHoldUntil;
    /**
     * While true, refreshProgress leaves the seek bar and time text alone, so a drag is not
     * overwritten.
     */
    public boolean scrubbing;
    public boolean controlsVisible = true;
    /**
     * Posted on the activity's main handler 3500 ms after playback controls are shown; the toast
     * task is posted 900 ms after each message.
     */
    public final VisibilityRunnable hideControlsTask = new VisibilityRunnable(this, 1);
    public final VisibilityRunnable hideToastTask = new VisibilityRunnable(this, 0);

    public DualPlayerOverlay(DualVideoPlayerActivity activity, DownloadRecord video, String label) {
        this.activity = activity;
        item = video;
        root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoTextureView(activity);
        videoView.setKeepScreenOn(true);
        // Views added later draw on top, so the transparent zoom layer, title, spinner, toast and
        // controls all sit above the video.
        root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        View zoomOverlay = new FrameLayout(activity);
        zoomOverlay.setBackgroundColor(Color.TRANSPARENT);
        // The zoom layer takes the touches, and PanZoomHelper transforms the video view beneath
        // it, so zooming never moves the layer itself.
        zoomer = new PanZoomHelper(videoView, new ActivityHost(3, this));
        zoomOverlay.setOnTouchListener(new ZoomTouchListener(activity, this, zoomer));
        root.addView(zoomOverlay, new FrameLayout.LayoutParams(-1, -1));

        titleView = activity.createLabel(13, label + "  \u00b7  " + video.fileName);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setPadding(activity.dpToPx(60), 0, activity.dpToPx(90), 0);
        GradientDrawable topBackground = new GradientDrawable();
        topBackground.setColor(Color.argb(175, 5, 10, 18));
        titleView.setBackground(topBackground);
        root.addView(titleView, new FrameLayout.LayoutParams(-1, activity.dpToPx(42), Gravity.TOP));

        loadingSpinner = new ProgressBar(activity);
        root.addView(loadingSpinner, new FrameLayout.LayoutParams(activity.dpToPx(38), activity.dpToPx(38), Gravity.CENTER));
        toastView = activity.createLabel(14, "");
        toastView.setGravity(Gravity.CENTER);
        toastView.setPadding(activity.dpToPx(14), activity.dpToPx(9), activity.dpToPx(14), activity.dpToPx(9));
        GradientDrawable toastBackground = new GradientDrawable();
        toastBackground.setColor(Color.argb(215, 8, 13, 22));
        toastBackground.setCornerRadius(activity.dpToPx(10));
        toastView.setBackground(toastBackground);
        toastView.setVisibility(View.GONE);
        root.addView(toastView, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        controlsBar = new LinearLayout(activity);
        controlsBar.setOrientation(LinearLayout.VERTICAL);
        controlsBar.setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(8), activity.dpToPx(4));
        GradientDrawable bottomBackground = new GradientDrawable();
        bottomBackground.setColor(Color.argb(175, 5, 10, 18));
        controlsBar.setBackground(bottomBackground);
        seekBar = new SegmentSeekBar(activity);
        // A maximum of 1000 gives a progress step of a tenth of a percent; positions are scaled to
        // it by position times 1000 divided by duration.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
        controlsBar.addView(seekBar, new LinearLayout.LayoutParams(-1, activity.dpToPx(28)));

        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        // The stored duration is clamped to the int range before formatting, since durationMs is a
        // long.
        timeView = activity.createLabel(10, DualVideoPlayerActivity.formatTimes(activity, 0, (int) Math.min(Integer.MAX_VALUE, video.durationMs)));
        timeView.setSingleLine(true);
        timeView.setGravity(Gravity.CENTER_VERTICAL);
        buttonRow.addView(timeView, new LinearLayout.LayoutParams(activity.dpToPx(88), activity.dpToPx(44)));
        favoriteButton = new ImageButton(activity);
        favoriteButton.setBackgroundColor(Color.TRANSPARENT);
        favoriteButton.setPadding(activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8));
        favoriteButton.setOnClickListener(new PaneActionListener(this, 0));
        buttonRow.addView(favoriteButton, new LinearLayout.LayoutParams(activity.dpToPx(40), activity.dpToPx(44)));
        // Called only after favoriteButton is assigned, because it sets that button's image, tint
        // and description.
        updateFavoriteIcon();
        playButton = activity.createLabel(22, "\u25b6");
        playButton.setGravity(Gravity.CENTER);
        playButton.setContentDescription(activity.getString(R.string.play_or_pause));
        playButton.setOnClickListener(new PaneActionListener(this, 1));
        buttonRow.addView(playButton, new LinearLayout.LayoutParams(0, activity.dpToPx(44), 1.0F));
        muteButton = new ImageButton(activity);
        muteButton.setPadding(activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(10));
        muteButton.setBackgroundColor(Color.TRANSPARENT);
        muteButton.setOnClickListener(new PaneActionListener(this, 2));
        buttonRow.addView(muteButton, new LinearLayout.LayoutParams(activity.dpToPx(44), activity.dpToPx(44)));
        // Called only after muteButton is assigned, because it sets that button's image and state.
        updateMuteIcon();
        zoomResetButton = activity.createLabel(12, "1\u00d7");
        zoomResetButton.setGravity(Gravity.CENTER);
        zoomResetButton.setContentDescription(activity.getString(R.string.reset_video_zoom));
        zoomResetButton.setOnClickListener(new PaneActionListener(this, 3));
        buttonRow.addView(zoomResetButton, new LinearLayout.LayoutParams(activity.dpToPx(48), activity.dpToPx(44)));
        controlsBar.addView(buttonRow, new LinearLayout.LayoutParams(-1, activity.dpToPx(44)));
        root.addView(controlsBar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        markToolsPanel = new PlaybackMarks(activity, video.id, new VersatileHandler(3, this), seekBar);
        // The panel is read-only in this pane, and its view is hidden when the video has no marks.
        markToolsPanel.readOnly = true;
        View markToolsView = markToolsPanel.createView();
        if (markToolsPanel.marks.entries.isEmpty()) {
            markToolsView.setVisibility(View.GONE);
        }
        // Index 0 places the marks row above the seek bar inside the control bar.
        controlsBar.addView(markToolsView, 0, new LinearLayout.LayoutParams(-1, activity.dpToPx(44)));
    }

    @Override
    public final int getPosition() {
        // The player is chosen in this order: the indexed TS player if there is one, else a
        // prepared MediaPlayer, else the position of the seek that is still pending.
        if (active) {
            IndexedTsPlayer tsPlayer = videoView.player;
            int position;
            if (tsPlayer != null) {
                // While a seek is pending, report its target instead of the player's position.
                position = tsPlayer.seeking ? tsPlayer.seekTargetMs : (int) Math.max(0L, tsPlayer.exoPlayer.getCurrentPosition());
            } else {
                position = videoView.prepared && videoView.mediaPlayer != null ? videoView.mediaPlayer.getCurrentPosition() : videoView.pendingSeek;
            }
            return Math.max(0, position);
        }
        return 0;
    }

    @Override
    public final int getMaxVolume() {
        return 100;
    }

    @Override
    public final float getBrightness() {
        // A negative window value means the window does not override brightness, so the system
        // setting is read instead.
        float screenBrightness = activity.getWindow().getAttributes().screenBrightness;
        if (screenBrightness >= 0.0F) {
            return screenBrightness;
        }
        int systemBrightness;
        try {
            systemBrightness = Settings.System.getInt(activity.getContentResolver(), "screen_brightness");
        } catch (Exception e) {
            return 0.5F;
        }
        // The system setting runs from 0 to 255, so 128 gives about 0.50; if it cannot be read,
        // 0.5 is returned.
        return systemBrightness / 255.0F;
    }

    @Override
    public final int getVolume() {
        return volume;
    }

    @Override
    public final boolean isLocked() {
        return false;
    }

    @Override
    public final int getDuration() {
        // For HLS or DASH items the positive stored duration wins over the player's value.
        // Otherwise the larger of the two is used, so with 0 stored and a player report of 90000
        // the result is 90000.
        int storedDuration = (int) Math.min(2147483647L, Math.max(0L, item.durationMs));
        if (active) {
            int playerDuration = Math.max(0, videoView.getDuration());
            if ((item.hls || item.dash) && storedDuration > 0) {
                return storedDuration;
            }
            return Math.max(storedDuration, playerDuration);
        }
        return storedDuration;
    }

    @Override
    public final void setBrightness(float value) {
        WindowManager.LayoutParams parameters = activity.getWindow().getAttributes();
        // The brightness is clamped to between 0.02 and 1, so a request of 0 gives 0.02 and the
        // message shows 2 percent.
        parameters.screenBrightness = Math.max(0.02F, Math.min(value, 1.0F));
        activity.getWindow().setAttributes(parameters);
        showOverlayMessage(activity.getString(R.string.overall_brightness_percent, new Object[]{Math.round(parameters.screenBrightness * 100.0F)}));
    }

    @Override
    public final void togglePlayback() {
        if (!active) {
            return;
        }
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            // When the marks panel handles the play press by jumping to a mark, only the icon is
            // refreshed, and start and the control timer are skipped.
            if (markToolsPanel.seekToNextMark()) {
                updatePlayIcon();
                return;
            }
            if (restartPending) {
                restartPending = false;
                videoView.seekTo(0);
            }
            videoView.start();
        }
        updatePlayIcon();
        setControlsVisible(true);
        scheduleHideControls();
    }

    /**
     * Seeks relative to the current position by deltaMs ms, clamped by clampToMax against the
     * duration. The marks selector may move the target.
     */
    @Override
    public final void seekBy(int deltaMs) {
        if (!active) {
            return;
        }
        // The mark adjustment runs after clamping, and its result is both the seek target and the
        // value held on the seek bar for one second.
        int targetPosition = DualVideoPlayerActivity.clampToMax(getPosition() + deltaMs, getDuration());
        int endAdjusted = markToolsPanel.adjustSeekTarget(targetPosition);
        lastSeekPosition = endAdjusted;
        seekHoldUntil = System.currentTimeMillis() + 1000L;
        videoView.seekTo(endAdjusted);
    }

    /**
     * Absolute seek to position ms, with the same clamping, mark adjustment and one-second display
     * hold as seekBy.
     */
    @Override
    public final void seekTo(int position) {
        if (!active) {
            return;
        }
        int targetPosition = DualVideoPlayerActivity.clampToMax(position, getDuration());
        int endAdjusted = markToolsPanel.adjustSeekTarget(targetPosition);
        lastSeekPosition = endAdjusted;
        seekHoldUntil = System.currentTimeMillis() + 1000L;
        videoView.seekTo(endAdjusted);
        scheduleHideControls();
    }

    @Override
    public final void setVolume(int percent) {
        // The percentage is clamped against 100 and passed to applyVolume; other panes are
        // unaffected.
        volume = DualVideoPlayerActivity.clampToMax(percent, 100);
        applyVolume();
        showOverlayMessage(activity.getString(R.string.independent_volume_percent, new Object[]{volume}));
    }

    @Override
    public final void previewPosition(int ms) {
        // The hide timer is cancelled so the controls stay up during a gesture preview.
        activity.mainHandler.removeCallbacks(hideControlsTask);
        setControlsVisible(true);
        int duration = getDuration();
        if (duration > 0) {
            // The long multiply avoids int overflow: a 2,000,000 ms position times 1000 is past
            // the int range. With ms 30000 and duration 120000 the bar shows 250.
            seekBar.setProgress(duration <= 0 ? 0 : (int) (DualVideoPlayerActivity.clampToMax(ms, duration) * 1000L / duration));
        }
        timeView.setText(DualVideoPlayerActivity.formatTimes(activity, ms, duration));
    }

    @Override
    public final void toggleControls() {
        setControlsVisible(!controlsVisible);
        if (controlsVisible) {
            // Auto-hide is scheduled only when the controls have just been shown.
            scheduleHideControls();
        }
    }

    public final void applyVolume() {
        // Muting gives 0. Otherwise the percentage is scaled to the player's range, so 40 becomes
        // 0.4.
        float playerVolume = muted ? 0.0F : volume / 100.0F;
        try {
            // The value is stored on the view and pushed to whichever player exists, so a player
            // created later can read it from the view field; exceptions from a player are ignored.
            videoView.volume = playerVolume;
            IndexedTsPlayer tsPlayer = videoView.player;
            if (tsPlayer != null) {
                tsPlayer.setVolume(playerVolume);
            }
            if (videoView.mediaPlayer != null) {
                videoView.mediaPlayer.setVolume(playerVolume, playerVolume);
            }
        } catch (Exception ignored) {
        }
    }

    public final void loadVideo() {
        // An empty content URI falls back to a file URI built from the local path.
        Uri uri = item.contentUri.isEmpty() ? Uri.fromFile(new File(item.localPath)) : Uri.parse(item.contentUri);
        videoView.setVideoUri(uri);
        videoView.preparedListener = new PreparedHandler(0, this);
        videoView.infoListener = new InfoListener(0, this);
        videoView.errorListener = new ErrorListener(0, this);
        videoView.completionListener = new CompletionListener(0, this);
    }

    public final void onPause() {
        // This is captured before pausing, since isPlaying turns false once pause runs.
        resumeOnPause = active && videoView.isPlaying();
        if (active) {
            videoView.pause();
        }
        saveProgress();
    }

    public final void saveProgress() {
        if (!active) {
            return;
        }
        // When both panes show the same record, only the first pane saves it, so the two panes
        // never write competing positions.
        if (this == activity.secondSlot && activity.firstSlot.item.id == item.id) {
            return;
        }
        // A fresh copy is read from the database and only the position and duration are changed,
        // so other stored fields are not replaced by this pane's older copy.
        DownloadRecord saved = activity.videoDatabase.findById(item.id);
        if (saved == null) {
            return;
        }
        saved.playbackPositionMs = restartPending ? 0L : getPosition();
        // The duration is taken from the player unless the item is HLS or DASH with a known
        // duration; max keeps the stored value from shrinking.
        if (!saved.hls && !saved.dash || saved.durationMs <= 0L) {
            saved.durationMs = Math.max(saved.durationMs, videoView.getDuration());
        }
        activity.videoDatabase.save(saved);
    }

    public final void scheduleHideControls() {
        Handler handler = activity.mainHandler;
        // Any pending hide is removed first, so at most one is queued. It is reposted only while
        // playing, so paused controls stay visible.
        handler.removeCallbacks(hideControlsTask);
        if (active && videoView.isPlaying()) {
            handler.postDelayed(hideControlsTask, 3500L);
        }
    }

    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        // The hide is cancelled even when showing; callers that want auto-hide call
        // scheduleHideControls afterwards.
        activity.mainHandler.removeCallbacks(hideControlsTask);
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        controlsBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void showOverlayMessage(String message) {
        toastView.setText(message);
        toastView.setVisibility(View.VISIBLE);
        // Reposting restarts the 900 ms timer, so a quick series of messages keeps the toast up
        // until 900 ms after the last one.
        activity.mainHandler.removeCallbacks(hideToastTask);
        activity.mainHandler.postDelayed(hideToastTask, 900L);
    }

    public final void updateFavoriteIcon() {
        favoriteButton.setImageResource(item.favorite ? R.drawable.ic_heart_filled : R.drawable.ic_heart_outline);
        favoriteButton.setColorFilter(item.favorite ? Color.rgb(245, 185, 60) : Color.rgb(226, 232, 240));
        favoriteButton.setContentDescription(activity.getString(item.favorite ? R.string.remove_special_favorite : R.string.mark_special_favorite));
    }

    public final void updateMuteIcon() {
        muteButton.setImageResource(muted ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        muteButton.setColorFilter(muted ? Color.rgb(245, 185, 60) : Color.WHITE);
        muteButton.setContentDescription(activity.getString(muted ? R.string.unmute_this_video : R.string.mute_this_video));
        muteButton.setSelected(muted);
    }

    public final void updatePlayIcon() {
        // One glyph is shown while playing and the play triangle otherwise, and both active and
        // isPlaying are checked.
        playButton.setText(active && videoView.isPlaying() ? "\u2161" : "\u25b6");
    }

    public final void refreshProgress() {
        if (!active) {
            return;
        }
        // The marks panel gets a tick on every refresh, before the position is read.
        markToolsPanel.onPlaybackTick();
        int duration = getDuration();
        int position = System.currentTimeMillis() < seekHoldUntil ? lastSeekPosition : getPosition();
        if (!scrubbing && duration > 0) {
            seekBar.setProgress(duration <= 0 ? 0 : (int) (DualVideoPlayerActivity.clampToMax(position, duration) * 1000L / duration));
            // The buffered percentage is scaled to the 1000-step bar, so 45 percent becomes 450.
            seekBar.setSecondaryProgress(videoView.bufferedPercent * 1000 / 100);
            timeView.setText(DualVideoPlayerActivity.formatTimes(activity, position, duration));
        }
        updatePlayIcon();
    }
}
