package app.download;

import android.media.MediaPlayer;

import com.lannetra.videoload.VideoPlayerActivity;

/**
 * Seek completion. Kind 1 is set on a VideoTextureView's MediaPlayer; kind 0 (a DualPlayerOverlay)
 * and any other kind (a VideoPlayerActivity) are the view's own seekCompleteListener. The TS
 * player reports completion with a null MediaPlayer.
 */
public final class SeekCompleteHandler implements MediaPlayer.OnSeekCompleteListener {
    public final int kind;
    public final Object target;

    public SeekCompleteHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        switch (kind) {
            case 0: {
                DualPlayerOverlay slot = (DualPlayerOverlay) target;
                // The player has reached the target, so its own position is shown again.
                slot.seekHoldUntil = 0L;
                slot.refreshProgress();
                return;
            }
            case 1: {
                VideoTextureView view = (VideoTextureView) target;
                // Completions from a player other than the view's current one are ignored.
                if (view.mediaPlayer != mediaPlayer || !view.seeking) {
                    return;
                }
                view.seeking = false;
                // A target recorded while this seek was running is issued now.
                if (view.pendingSeek != view.seekTarget) {
                    view.seekTo(view.pendingSeek);
                    return;
                }
                view.pendingSeek = 0;
                if (view.playWhenReady && view.surface != null) {
                    mediaPlayer.start();
                }
                if (view.seekCompleteListener != null) {
                    view.seekCompleteListener.onSeekComplete(mediaPlayer);
                }
                return;
            }
            default: {
                VideoPlayerActivity activity = (VideoPlayerActivity) target;
                activity.seekOverlayUntil = 0L;
                activity.updateProgress();
            }
        }
    }
}
