/*
 * Handles SeekBar drags for two players: kind 0 drives a DualPlayerOverlay and any other kind a
 * VideoPlayerActivity, each cast from target. While the thumb moves, only the time label changes.
 * The seek happens on release, after PlaybackMarks.adjustSeekTarget may move the position. Touch
 * start sets the scrubbing or seeking flag and cancels the pending hide of the controls, and touch
 * stop clears the flag and schedules the hide again.
 */
package app.download;

import android.widget.SeekBar;

import com.lannetra.videoload.DualVideoPlayerActivity;
import com.lannetra.videoload.VideoPlayerActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final int kind;
    public final PlaybackControl target;

    public SeekBarListener(PlaybackControl target, int kind) {
        this.kind = kind;

        this.target = target;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (this.kind) {
            case 0: {
                // Progress set by code, such as ticks moving the bar, does not rewrite the label.
                if (!fromUser) {
                    return;
                }

                DualPlayerOverlay overlay = (DualPlayerOverlay) this.target;
                if (!overlay.active) {
                    return;
                }

                int duration = overlay.getDuration();
                // Progress runs 0..1000 and maps linearly onto the value from getDuration(). The
                // product is taken in long because 3,600,000 × 1000 overflows int. Example:
                // 120,000 at progress 250 gives 30,000. A value of 0 or less gives 0.
                int position = duration > 0 ? (int) ((long) duration * DualVideoPlayerActivity.clampToMax(progress, 1000) / 1000L) : 0;
                overlay.timeView.setText(DualVideoPlayerActivity.formatTimes(overlay.activity, position, overlay.getDuration()));
                return;
            }
            default: {
                VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.target;
                // Nothing is shown before the player is prepared.
                if (fromUser && playerActivity.prepared) {
                    int duration = playerActivity.getDuration();
                    int position = duration > 0 ? (int) ((long) duration * VideoPlayerActivity.clamp(progress, 1000) / 1000L) : 0;
                    playerActivity.timeText.setText(VideoPlayerActivity.formatPosition(position, playerActivity.getDuration()));
                    return;
                }
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) this.target;
                overlay.scrubbing = true;
                // Removing the hide task keeps the controls on screen for the whole drag.
                overlay.activity.mainHandler.removeCallbacks(overlay.hideControlsTask);
                return;
            }
            default: {
                VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.target;
                playerActivity.seeking = true;
                playerActivity.handler.removeCallbacks(playerActivity.hideControlsTask);
                return;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (this.kind) {
            case 0: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) this.target;
                overlay.scrubbing = false;
                PlaybackMarks marks = overlay.markToolsPanel;
                int progress = seekBar.getProgress();
                int duration = overlay.getDuration();
                // Same 0..1000 mapping as while dragging, e.g. 60,000 at progress 500 gives
                // 30,000, which adjustSeekTarget may then move.
                overlay.lastSeekPosition = marks.adjustSeekTarget(duration > 0 ? (int) ((long) duration * DualVideoPlayerActivity.clampToMax(progress, 1000) / 1000L) : 0);
                // Wall-clock time one second after the seek is issued.
                overlay.seekHoldUntil = System.currentTimeMillis() + 1000L;
                overlay.videoView.seekTo(overlay.lastSeekPosition);
                overlay.scheduleHideControls();
                return;
            }
            default: {
                VideoPlayerActivity playerActivity = (VideoPlayerActivity) this.target;
                int progress = seekBar.getProgress();
                float[] speeds = VideoPlayerActivity.PLAYBACK_SPEEDS;
                int duration = playerActivity.getDuration();
                int position = duration > 0 ? (int) ((long) duration * VideoPlayerActivity.clamp(progress, 1000) / 1000L) : 0;
                PlaybackMarks marks = playerActivity.markToolsPanel;
                // The single-player path allows markToolsPanel to be null. The dual path above
                // does not check it.
                if (marks != null) {
                    // Lets an open mark close and keeps seeks inside marked ranges during mark
                    // playback.
                    position = marks.adjustSeekTarget(position);
                }

                playerActivity.seekToPosition(position);
                // Cleared only after seekToPosition, so the seeking flag covers the seek call
                // itself.
                playerActivity.seeking = false;
                playerActivity.scheduleHideControls();
                return;
            }
        }
    }
}
