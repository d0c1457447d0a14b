// Stand-in for a piece of the outside media library (shrunk and renamed): the device-id
// registration: the weak context, the listener and the player.
package d1;

public final class DeviceIdRegistration {
    public final Object context;
    public final Object listener;
    public final Object player;

    public DeviceIdRegistration(Object context, Object listener, Object player) {
        this.context = context;
        this.listener = listener;
        this.player = player;
    }
}
