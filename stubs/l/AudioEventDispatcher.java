// Stand-in for a piece of the outside media library (shrunk and renamed): the audio renderer's
// event dispatcher.
package l;

public final class AudioEventDispatcher {
    public final j.AudioComponentListener listener;

    public AudioEventDispatcher(j.AudioComponentListener listener) {
        this.listener = listener;
    }
}
