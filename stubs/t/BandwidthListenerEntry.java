// Stand-in for a piece of the outside media library (shrunk and renamed): a bandwidth listener
// entry.
package t;

public final class BandwidthListenerEntry {
    public final Object listener;
    /** Released. */
    public boolean released;

    public BandwidthListenerEntry(Object listener) {
        this.listener = listener;
    }
}
