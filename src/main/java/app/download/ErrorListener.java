/*
 * Handles MediaPlayer errors for one of three targets chosen by kind. Kind 0 hides the overlay
 * spinner and shows a message on the overlay. Kind 1 resets the VideoTextureView's prepared and
 * play state and forwards the error to the view's own listener. Any other kind hides the
 * activity's loading indicator and shows a toast.
 */
package app.download;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.VideoPlayerActivity;

/**
 * Reports playback errors to the user, or resets player state before forwarding them to a registered listener.
 */
public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public ErrorListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Every branch returns true, which marks the error as handled, so MediaPlayer does not go on
     * to call its completion listener.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (kind) {
            case 0: {
                DualPlayerOverlay overlay = (DualPlayerOverlay) target;
                overlay.loadingSpinner.setVisibility(View.GONE);
                overlay.showOverlayMessage(overlay.activity.getString(R.string.cannot_play_video));
                return true;
            }
            case 1: {
                VideoTextureView view = (VideoTextureView) target;
                // Errors from a player the view has already replaced are ignored, though true is
                // still returned.
                if (view.mediaPlayer == mediaPlayer) {
                    view.prepared = false;
                    view.playWhenReady = false;
                    if (view.audioFocusHolder != null) {
                        view.audioFocusHolder.releaseFocusIfIdle();
                    }
                    if (view.errorListener != null) {
                        view.errorListener.onError(mediaPlayer, what, extra);
                    }
                }
                return true;
            }
            default: {
                VideoPlayerActivity player = (VideoPlayerActivity) target;
                player.loadingIndicator.setVisibility(View.GONE);
                Toast.makeText(player, R.string.cannot_play_video, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
    }
}
