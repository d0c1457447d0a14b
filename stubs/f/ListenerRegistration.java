// Stand-in for a piece of the outside media library (shrunk and renamed): a listener registration
// of the player, on its handler.
package f;

public final class ListenerRegistration {
    public final SystemHandlerWrapper f;
    public final j.PlayerEngineImpl a;
    public final RegistrationListener b;

    public ListenerRegistration(SystemHandlerWrapper handler, j.PlayerEngineImpl player, RegistrationListener listener) {
        f = handler;
        a = player;
        b = listener;
    }
}
