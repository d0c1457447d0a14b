// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Player.Listener.
package c;

public interface q0_2 {
    /** isPlaying changed */
    void D(boolean isPlaying);

    /** the video size changed */
    void a(e1_2 videoSize);

    /** playback failed */
    void f(m0_2 error);

    /** the playback state changed: 1 idle, 2 buffering, 3 ready, 4 ended */
    void t(int state);
}
