// Stand-in for a piece of the outside media library (shrunk and renamed): a listener registration
// of the player, on its handler.
package f;

public final class ListenerRegistration {
    public final SystemHandlerWrapper handler;
    public final j.PlayerEngineImpl player;
    public final RegistrationListener listener;

    public ListenerRegistration(SystemHandlerWrapper handler, j.PlayerEngineImpl player, RegistrationListener listener) {
        this.handler = handler;
        this.player = player;
        this.listener = listener;
    }
}
