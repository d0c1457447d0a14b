// Stand-in for a piece of the outside media library (shrunk and renamed): the audio renderer's
// event dispatcher.
package l;

public final class AudioEventDispatcher {
    public final j.AudioComponentListener b;

    public AudioEventDispatcher(j.AudioComponentListener listener) {
        b = listener;
    }
}
