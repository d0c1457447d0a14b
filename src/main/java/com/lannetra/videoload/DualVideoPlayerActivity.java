/*
 * Plays two downloaded videos at once, each in its own DualPlayerOverlay slot, split side by side
 * in landscape and stacked in portrait. onCreate checks both database records, builds the views,
 * restores per-slot mute and volume, and starts loading both videos plus the repeating update
 * task. The later callbacks share the slot fields: onPause and onResume hand playback to the
 * slots, and onDestroy saves progress and releases the players. An audio-becoming-noisy receiver
 * is registered between onStart and onStop. applyOrientation re-splits the screen on creation and
 * on every configuration change.
 */
package com.lannetra.videoload;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;

import data.VideoDatabase;

import receiver.AudioNoisyReceiver;

import app.download.DownloadRecord;
import app.download.BaseActivity;
import app.download.DualPlayerOverlay;
import app.download.MediaUtils;
import app.download.PlayerButtonListener;
import app.download.PlayerTask;
import app.download.VideoTextureView;
import app.download.WindowInsetsHandler;
import app.download.WindowUtils;

public final class DualVideoPlayerActivity extends BaseActivity {
    public static final int defaultFlags = 0;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final PlayerTask updateTask = new PlayerTask(0, this);
    public final AudioNoisyReceiver noisyReceiver = new AudioNoisyReceiver(2, this);
    /**
     * Tracks registration so onStop unregisters only a receiver that onStart actually registered.
     */
    public boolean receiverRegistered;
    public FrameLayout rootLayout;
    public LinearLayout contentLayout;
    public VideoDatabase videoDatabase;
    public DualPlayerOverlay firstSlot;
    public DualPlayerOverlay secondSlot;
    public TextView orientationButton;
    public boolean bothStarted;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The database, the two records and their files are the only sources the slots are built
        // from.
        videoDatabase = new VideoDatabase(this, 7);

        DownloadRecord firstVideo = videoDatabase.findById(getIntent().getLongExtra("first_id", -1L));
        DownloadRecord secondVideo = videoDatabase.findById(getIntent().getLongExtra("second_id", -1L));

        // Both sources must exist, be completed and be on disk. Otherwise the
        // activity ends before any slot or view is built, which is why the later callbacks
        // null-check the slots.
        if (firstVideo == null || !"completed".equals(firstVideo.status)
                || !MediaUtils.isFileAvailable(this, firstVideo)
                || secondVideo == null || !"completed".equals(secondVideo.status)
                || !MediaUtils.isFileAvailable(this, secondVideo)) {
            Toast.makeText(this, R.string.dual_video_sources_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);

        contentLayout = new LinearLayout(this);
        contentLayout.setBackgroundColor(Color.rgb(9, 11, 15));
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        firstSlot = new DualPlayerOverlay(this, firstVideo, getString(R.string.video_number, 1));
        secondSlot = new DualPlayerOverlay(this, secondVideo, getString(R.string.video_number, 2));
        // Only mute and volume survive recreation. Without saved state, the values the slots were
        // built with stay as they are. A missing volume key falls back to 100.
        if (bundle != null) {
            firstSlot.muted = bundle.getBoolean("firstMuted");
            secondSlot.muted = bundle.getBoolean("secondMuted");
            firstSlot.volume = bundle.getInt("firstVolume", 100);
            secondSlot.volume = bundle.getInt("secondVolume", 100);
            // The mute icons are refreshed here because the muted fields were set directly.
            firstSlot.updateMuteIcon();
            secondSlot.updateMuteIcon();
        }

        // Starts with empty text. applyOrientation sets the label to the orientation the button
        // switches to.
        orientationButton = createLabel(13, "");
        orientationButton.setGravity(Gravity.CENTER);
        orientationButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        orientationButton.setContentDescription(getString(R.string.switch_orientation));
        orientationButton.setElevation(dpToPx(30));
        GradientDrawable orientationBackground = new GradientDrawable();
        orientationBackground.setColor(Color.argb(220, 30, 41, 59));
        orientationBackground.setCornerRadius(dpToPx(18));
        orientationButton.setBackground(orientationBackground);
        orientationButton.setOnClickListener(new PlayerButtonListener(this, 0));
        FrameLayout.LayoutParams orientationLayoutParams = new FrameLayout.LayoutParams(
                dpToPx(72),
                dpToPx(38),
                Gravity.TOP | Gravity.END);
        orientationLayoutParams.setMargins(0, dpToPx(8), dpToPx(8), 0);
        rootLayout.addView(orientationButton, orientationLayoutParams);

        boolean isRtl = getResources().getConfiguration().getLayoutDirection()
                == android.util.LayoutDirection.RTL;
        // The back glyph points toward the start side, so it is mirrored in right-to-left layouts.
        TextView backButton = createLabel(30, isRtl ? "›" : "‹");
        backButton.setGravity(Gravity.CENTER);
        backButton.setContentDescription(getString(R.string.back));
        GradientDrawable backBackground = new GradientDrawable();
        backBackground.setColor(Color.argb(220, 30, 41, 59));
        backBackground.setCornerRadius(dpToPx(18));
        backButton.setBackground(backBackground);
        backButton.setOnClickListener(new PlayerButtonListener(this, 1));
        FrameLayout.LayoutParams backLayoutParams = new FrameLayout.LayoutParams(
                dpToPx(44), dpToPx(44), Gravity.TOP | Gravity.START);
        backLayoutParams.setMargins(dpToPx(8), dpToPx(6), 0, 0);
        rootLayout.addView(backButton, backLayoutParams);

        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(1));
        setContentView(rootLayout);
        // Insets are requested after setContentView so the listener runs once the root is
        // attached.
        rootLayout.requestApplyInsets();

        // The slots and the divider are first added to contentLayout inside applyOrientation, so
        // it must run before the videos load.
        applyOrientation(getResources().getConfiguration().orientation);
        WindowUtils.applyFullscreen(this, true, false);
        firstSlot.loadVideo();
        secondSlot.loadVideo();
        // updateTask is posted once here. onDestroy removes every pending callback on mainHandler,
        // which stops it.
        mainHandler.post(updateTask);
    }

    @Override
    public final void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and above the flag overload is used to mark the receiver not exported.
            // Older releases use the two-argument form.
            registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(noisyReceiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    public final void onStop() {
        if (receiverRegistered) {
            unregisterReceiver(noisyReceiver);
            receiverRegistered = false;
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Pending update callbacks are dropped first, so none runs against slots that are being
        // released below.
        mainHandler.removeCallbacksAndMessages(null);
        // The slots can be null when onCreate finished early, so each is checked. Progress is
        // saved before the player is released.
        for (DualPlayerOverlay slot : new DualPlayerOverlay[] { firstSlot, secondSlot }) {
            if (slot != null) {
                slot.saveProgress();
                try {
                    VideoTextureView videoView = slot.videoView;
                    // The listener is cleared before release. An exception from either step is
                    // swallowed so the other slot and super.onDestroy still run.
                    videoView.listener = null;
                    videoView.release();
                } catch (Exception ignored) {
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        if (firstSlot != null) firstSlot.onPause();
        if (secondSlot != null) secondSlot.onPause();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only a slot that was paused while playing and is still active restarts. Its flag is
        // cleared so a later resume does not restart it again.
        if (firstSlot != null && firstSlot.resumeOnPause && firstSlot.active) {
            firstSlot.videoView.start();
            firstSlot.resumeOnPause = false;
            firstSlot.scheduleHideControls();
        }
        if (secondSlot != null && secondSlot.resumeOnPause && secondSlot.active) {
            secondSlot.videoView.start();
            secondSlot.resumeOnPause = false;
            secondSlot.scheduleHideControls();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Nothing is written when onCreate ended early, so restored state then falls back to the
        // defaults read in onCreate.
        if (firstSlot != null && secondSlot != null) {
            bundle.putBoolean("firstMuted", firstSlot.muted);
            bundle.putBoolean("secondMuted", secondSlot.muted);
            bundle.putInt("firstVolume", firstSlot.volume);
            bundle.putInt("secondVolume", secondSlot.volume);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Fullscreen is applied again each time the window regains focus, for example after a
            // dialog or the shade closes.
            WindowUtils.applyFullscreen(this, true, false);
        }
    }

    @Override
    public final void onBackPressed() {
        finish();
    }

    @Override
    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The layout is re-split for the new orientation without rebuilding the slots or reloading
        // the videos.
        applyOrientation(config.orientation);
        WindowUtils.applyFullscreen(this, true, false);
    }

    public final void applyOrientation(int orientation) {
        // Returns when called before onCreate has built the layout and slots, or after it finished
        // early.
        if (contentLayout == null || firstSlot == null || secondSlot == null) return;

        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        contentLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        // Children are added only once. The order first, divider, second is what lets
        // getChildAt(1) below find the divider.
        if (contentLayout.getChildCount() == 0) {
            contentLayout.addView(firstSlot.root);

            View divider = new View(this);
            divider.setBackgroundColor(Color.rgb(55, 65, 81));
            contentLayout.addView(divider);

            contentLayout.addView(secondSlot.root);
        }

        // A zero size with weight 1 gives each slot half of the space along the layout axis, and
        // the divider takes a fixed 1 dp.
        LinearLayout.LayoutParams firstParams = landscape
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        firstSlot.root.setLayoutParams(firstParams);

        View divider = contentLayout.getChildAt(1);
        divider.setLayoutParams(landscape
                ? new LinearLayout.LayoutParams(dpToPx(1), ViewGroup.LayoutParams.MATCH_PARENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(1)));

        LinearLayout.LayoutParams secondParams = landscape
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        secondSlot.root.setLayoutParams(secondParams);

        if (orientationButton != null) {
            orientationButton.setText(landscape ? R.string.portrait : R.string.landscape);
        }
    }

    public final TextView createLabel(int sizeSp, String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(Color.WHITE);
        return label;
    }

    /**
     * Joins both times as "current / duration", each formatted by MediaUtils.formatDuration.
     */
    public static String formatTimes(DualVideoPlayerActivity activity, int currentMs, int durationMs) {
        return MediaUtils.formatDuration(currentMs) + " / " + MediaUtils.formatDuration(durationMs);
    }

    public static int clampToMax(int value, int max) {
        // Clamps to 0..max, e.g. 150 with max 100 gives 100, and -5 gives 0.
        return Math.max(0, Math.min(value, max));
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel, e.g. 18 dp at density 2.75 is 49.5, which gives 50.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
