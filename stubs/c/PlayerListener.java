// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Player.Listener.
package c;

public interface PlayerListener {
    /** isPlaying changed */
    void onIsPlayingChanged(boolean isPlaying);

    /** the video size changed */
    void onVideoSizeChanged(VideoSize videoSize);

    /** playback failed */
    void onPlayerError(PlaybackException error);

    /** the playback state changed: 1 idle, 2 buffering, 3 ready, 4 ended */
    void onPlaybackStateChanged(int state);
}
