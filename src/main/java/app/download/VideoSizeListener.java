/*
 * Passes video size changes to the VideoTextureView only when they come from the MediaPlayer it
 * currently holds, so callbacks from a replaced player are ignored.
 */
package app.download;

import android.media.MediaPlayer;

/**  Update player display size */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoTextureView player;

    public VideoSizeListener(VideoTextureView player) {
        this.player = player;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        VideoTextureView player = this.player;
        if (mediaPlayer == player.mediaPlayer) {
            player.setVideoSize(width, height);
        }
    }
}
