// Stand-in for a piece of the outside media library: a session manager with its entries and the
// holder of its shared resource.
package session;

import device.DeviceIdHolder;

import java.util.ArrayList;

public final class ManagedSession {
    public final ArrayList<SessionEntry> entries = new ArrayList<>();
    public final DeviceIdHolder idHolder = new DeviceIdHolder();
}
