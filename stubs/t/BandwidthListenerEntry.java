// Stand-in for a piece of the outside media library (shrunk and renamed): a bandwidth listener
// entry.
package t;

public final class BandwidthListenerEntry {
    public final Object b;
    /** Released. */
    public boolean c;

    public BandwidthListenerEntry(Object listener) {
        b = listener;
    }
}
