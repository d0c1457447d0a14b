/*
 * Handles MediaPlayer info events for a target chosen by kind. Kind 0 and every kind other than 1
 * show the spinner or loading indicator when buffering starts. They hide it when buffering ends or
 * video rendering starts. Kind 1 forwards the event to the VideoTextureView's own info listener.
 */
package app.download;

import android.media.MediaPlayer;
import android.view.View;

import com.lannetra.videoload.VideoPlayerActivity;

/**
 * Shows or hides the buffering indicator on player info events, or forwards them to a registered listener.
 */
public final class InfoListener implements MediaPlayer.OnInfoListener {
    public final int kind;
    public final Object target;

    public InfoListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (kind) {
            case 0: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) target;
                View spinner = overlay.loadingSpinner;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    spinner.setVisibility(View.VISIBLE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    spinner.setVisibility(View.GONE);
                }
                // Returning false reports the event as not handled; other info codes leave the
                // spinner as it is.
                return false;
            }
            case 1: {
                VideoTextureView view = (VideoTextureView) target;
                // True only when the event comes from the view's current player and a registered
                // listener handles it; a missing listener or a stale player gives false.
                return view.mediaPlayer == mediaPlayer
                        && (view.infoListener != null && view.infoListener.onInfo(mediaPlayer, what, extra));
            }
            default: {
                VideoPlayerActivity player = (VideoPlayerActivity) target;
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    player.loadingIndicator.setVisibility(View.VISIBLE);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                        || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    player.loadingIndicator.setVisibility(View.GONE);
                }
                return false;
            }
        }
    }
}
