// Stand-in for a piece of the outside media library (shrunk and renamed): the engine's listener for
// its audio renderer.
package j;

public final class AudioComponentListener {
    public final PlayerEngineImpl player;

    public AudioComponentListener(PlayerEngineImpl player) {
        this.player = player;
    }
}
