/*
 * Receives MediaPlayer prepared callbacks and routes them by kind: kind 0 readies one slot of the
 * dual player and starts both slots together once both are prepared, kind 1 handles a
 * VideoTextureView's player by recording its size and replaying a pending seek and play request,
 * and any other kind sets up the single video player screen. The dual and single paths seek to a
 * saved position and install a seek-complete handler only on the first prepare, since later calls
 * find the active or prepared flag already set.
 */
package app.download;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;

import com.lannetra.videoload.DualVideoPlayerActivity;
import com.lannetra.videoload.VideoPlayerActivity;

public final class PreparedHandler implements MediaPlayer.OnPreparedListener {

    public final int kind;
    public final Object target;

    public PreparedHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (kind) {
            case 0: {
                DualPlayerOverlay slot = (DualPlayerOverlay) target;
                // Read before active is set, so the first prepare can be told apart from later
                // ones.
                boolean wasPrepared = slot.active;
                slot.mediaPlayer = mediaPlayer;
                slot.active = true;
                slot.loadingSpinner.setVisibility(View.GONE);
                VideoTextureView vv = slot.videoView;
                // Re-applies the size already stored on the view now that a player is attached.
                vv.setVideoSize(vv.videoWidth, vv.videoHeight);
                slot.applyVolume();
                if (!wasPrepared) {
                    vv.seekCompleteListener = new SeekCompleteHandler(0, slot);
                }
                if (!wasPrepared) {
                    // A saved position of 0 or less issues no seek; for example, 5000 seeks to
                    // 5000 ms.
                    long resume = slot.item.playbackPositionMs;
                    if (resume > 0) {
                        vv.seekTo((int) Math.min(Integer.MAX_VALUE, resume));//  seekTo takes an int in ms, so clamp the saved position
                    }
                }
                // start both slots together once both players are prepared
                DualVideoPlayerActivity activity = slot.activity;
                // bothStarted is set to true before both slots start, so later prepare callbacks
                // skip this block. Neither slot starts until both are active.
                if (!activity.bothStarted && activity.firstSlot.active && activity.secondSlot.active) {
                    activity.bothStarted = true;
                    // The audio route is checked only against the first slot's player.
                    MediaUtils.checkAudioRoute(activity, activity.firstSlot.mediaPlayer);
                    if (activity.firstSlot.active) {
                        activity.firstSlot.videoView.start();
                        activity.firstSlot.updatePlayIcon();
                        activity.firstSlot.scheduleHideControls();
                    }
                    if (activity.secondSlot.active) {
                        activity.secondSlot.videoView.start();
                        activity.secondSlot.updatePlayIcon();
                        activity.secondSlot.scheduleHideControls();
                    }
                }
                return;
            }
            case 1: {
                VideoTextureView videoTextureView = (VideoTextureView) target;
                //  ignore callbacks from a player that has already been replaced
                if (videoTextureView.mediaPlayer == mediaPlayer) {
                    // Marked prepared before the outer listener runs, so that listener sees the
                    // view as ready.
                    videoTextureView.prepared = true;
                    videoTextureView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    if (videoTextureView.preparedListener != null) {
                        videoTextureView.preparedListener.onPrepared(mediaPlayer);
                    }
                    //  the listener may have replaced or released the player
                    if (videoTextureView.mediaPlayer == mediaPlayer) {
                        // A seek stored while unprepared is replayed now, unless one is already
                        // running.
                        if (videoTextureView.pendingSeek > 0 && !videoTextureView.seeking) {
                            videoTextureView.seekTo(videoTextureView.pendingSeek);
                        }
                        // Without a surface there is nothing to render into, so start is held
                        // back.
                        if (videoTextureView.playWhenReady && videoTextureView.surface != null && !videoTextureView.seeking) {
                            mediaPlayer.start();
                        }
                    }
                }
                return;
            }
        }
        VideoPlayerActivity activity = (VideoPlayerActivity) target;
        // As in the dual slot, the previous flag decides whether this is the first prepare.
        boolean wasPrepared = activity.prepared;
        activity.mediaPlayer = mediaPlayer;
        if (!wasPrepared) {
            MediaUtils.checkAudioRoute(activity, mediaPlayer);
        }
        if (!wasPrepared) {
            activity.videoView.seekCompleteListener = new SeekCompleteHandler(2, activity);
        }
        activity.prepared = true;
        activity.videoView.setVideoSize(activity.videoView.videoWidth, activity.videoView.videoHeight);
        activity.loadingIndicator.setVisibility(View.GONE);
        // Orientation is locked only when both video dimensions are known; landscape means
        // strictly wider than tall, so 1920x1080 is landscape and a square 720x720 is portrait.
        activity.orientationLocked = activity.videoView.videoWidth > 0 && activity.videoView.videoHeight > 0;
        activity.landscapeVideo = activity.orientationLocked && activity.videoView.videoWidth > activity.videoView.videoHeight;
        activity.videoView.scaleToFill = activity.fillScreen;
        activity.videoView.requestLayout();
        // A failure to set the scaling mode is swallowed, so preparation continues.
        if (activity.mediaPlayer != null) {
            try {
                activity.mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } catch (Exception ignore) {
            }
        }
        activity.cyclePlaybackSpeed();
        // Orientation is forced only in fullscreen, and sensor-based so the device can still flip
        // within landscape or portrait.
        if (activity.fullscreen && activity.orientationLocked) {
            activity.setRequestedOrientation(activity.landscapeVideo ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        if (!wasPrepared) {
            long resume = activity.video.playbackPositionMs;
            if (resume > 0) {
                activity.videoView.seekTo((int) Math.min(Integer.MAX_VALUE, resume));//  seekTo takes an int in ms, so clamp the saved position
            }
        }
        // Later prepares leave the play state alone instead of restarting.
        if (!wasPrepared) {
            activity.videoView.start();
        }
        // Icons, progress and the auto-hide timer are refreshed on every prepare.
        activity.updatePlayPauseIcon();
        activity.updateProgress();
        activity.scheduleHideControls();
    }
}
