/*
 * Records the buffering percentage on a VideoTextureView, but only when the update comes from the
 * MediaPlayer that the view currently holds.
 */
package app.download;

import android.media.MediaPlayer;

/** Stores the buffering progress reported by the active media player. */
public final class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    public final VideoTextureView player;

    public BufferingListener(VideoTextureView player) {
        this.player = player;
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        VideoTextureView player = this.player;
        // The identity check drops late callbacks from a player that has already been replaced.
        if (mediaPlayer == player.mediaPlayer) {
            player.bufferedPercent = percent;
        }
    }
}
