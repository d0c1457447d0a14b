// Stand-in for a piece of the outside media library (shrunk and renamed): the bandwidth meter's
// event dispatcher; its listeners are BandwidthListenerEntry entries.
package t;

import java.util.concurrent.CopyOnWriteArrayList;

public final class BandwidthEventDispatcher {
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
