// Stand-in for a piece of the outside media library (shrunk and renamed): the device-id
// registration: the weak context, the listener and the player.
package d1;

public final class DeviceIdRegistration {
    public final Object a;
    public final Object b_3;
    public final Object c_3;

    public DeviceIdRegistration(Object context, Object listener, Object player) {
        a = context;
        b_3 = listener;
        c_3 = player;
    }
}
