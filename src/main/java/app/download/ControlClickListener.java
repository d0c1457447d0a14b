/*
 * Handles one button of the video player's control overlay, chosen by the action code given at
 * construction. Each case changes state held on VideoPlayerActivity and then asks the activity to
 * refresh its views. Most cases show controls, post a short overlay message and restart the
 * auto-hide timer. Codes 0 to 6 cover lock, favorite, play/pause, mark tools, speed, scale and
 * fullscreen; any other code exits the player.
 */
package app.download;

import android.media.MediaPlayer;
import android.view.View;

import com.cjcj.videoload.R;
import com.lannetra.videoload.VideoPlayerActivity;

public final class ControlClickListener implements View.OnClickListener {
    public final int action;
    public final VideoPlayerActivity activity;

    public ControlClickListener(VideoPlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        VideoPlayerActivity activity = this.activity;
        // The same listener class serves every control, so the integer code fixed at construction
        // decides which case runs.
        switch (action) {
            case 0: {
                activity.locked = !activity.locked;
                activity.lockText.setText(activity.locked ? R.string.unlock : R.string.lock);
                // The overlay message is chosen from the new lock state, after the toggle.
                activity.showOverlayMessage(activity.getString(activity.locked ? R.string.locked_gestures_disabled : R.string.unlocked));
                activity.setControlsVisible(true);
                activity.scheduleHideControls();
                break;
            }
            case 1: {
                DownloadRecord video = activity.video;
                video.favorite = !video.favorite;
                // The flipped flag is saved to the database before the button and message update,
                // so the stored record matches what is shown.
                activity.database.save(video);
                activity.updateFavoriteButton();
                activity.showOverlayMessage(activity.getString(activity.video.favorite ? R.string.marked_special_favorite : R.string.unmarked_special_favorite));
                activity.setControlsVisible(true);
                activity.scheduleHideControls();
                break;
            }
            case 2: {
                activity.togglePlayback();
                break;
            }
            case 3: {
                activity.markToolsExpanded = !activity.markToolsExpanded;
                activity.markToolsScroll.setVisibility(activity.markToolsExpanded ? View.VISIBLE : View.GONE);
                // Mark playback is set to resume only when the panel is being opened, it is not
                // waiting for an end point, and at least one mark exists.
                activity.markToolsPanel.resumePending = activity.markToolsExpanded && !activity.markToolsPanel.awaitingEnd && !activity.markToolsPanel.marks.entries.isEmpty();
                // Closing the panel while marks are playing stops mark playback and refreshes both
                // the panel and its button, so playback does not stay in mark mode with the tools
                // hidden.
                if (!activity.markToolsExpanded && activity.markToolsPanel.playingMarks) {
                    activity.markToolsPanel.playingMarks = false;
                    activity.markToolsPanel.player.updateMarkToolsButton();
                    activity.markToolsPanel.refreshUi();
                }
                activity.updateMarkToolsButton();
                activity.setControlsVisible(true);
                activity.scheduleHideControls();
                break;
            }
            case 4: {
                // The index cycles through five speeds and wraps, so from 4 it returns to 0.
                activity.speedIndex = (activity.speedIndex + 1) % 5;
                // The index is advanced before this call, and the label is read afterwards, so the
                // text shows the new speed.
                activity.cyclePlaybackSpeed();
                activity.speedText.setText(activity.getSpeedLabel());
                activity.showOverlayMessage(activity.getString(R.string.playback_speed_value, activity.getSpeedLabel()));
                activity.scheduleHideControls();
                break;
            }
            case 5: {
                PanZoomHelper panZoom = activity.panZoom;
                // The 1.01 threshold lets scales a hair above 1 from float rounding count as
                // unzoomed.
                if (panZoom.scale > 1.01f) {
                    // A zoomed-in view is reset first; the fit/fill toggle applies only at normal scale.
                    panZoom.scale = 1.0F;
                    View target = panZoom.view;
                    target.setScaleX(1.0F);
                    target.setScaleY(1.0F);
                    target.setTranslationX(0.0F);
                    target.setTranslationY(0.0F);
                    // The listener is told that the scale is back to 1, so it can update whatever
                    // depends on the zoom level.
                    panZoom.listener.onScaleChanged(panZoom.scale);
                } else {
                    activity.fillScreen = !activity.fillScreen;
                    activity.scaleText.setText(activity.fillScreen ? R.string.fill : R.string.fit);
                    VideoTextureView videoView = activity.videoView;
                    // The fill flag is copied onto the texture view and a layout is requested so
                    // its measured size follows the new mode.
                    videoView.scaleToFill = activity.fillScreen;
                    videoView.requestLayout();
                    MediaPlayer player = activity.mediaPlayer;
                    // The player can be null before a video is set up; any exception from the
                    // scaling call is ignored, so the toggle still completes.
                    if (player != null) {
                        try {
                            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        } catch (Exception ignored) {
                        }
                    }
                    activity.showOverlayMessage(activity.getString(activity.fillScreen ? R.string.video_filled : R.string.video_fitted));
                    activity.scheduleHideControls();
                }
                break;
            }
            case 6: {
                activity.setFullscreen(!activity.fullscreen);
                break;
            }
            default: {
                activity.exitPlayer();
                break;
            }
        }
    }
}
