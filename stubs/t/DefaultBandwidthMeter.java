// Stand-in for a piece of the outside media library (Media3's DefaultBandwidthMeter, shrunk and
// renamed): keeps its listeners.
package t;

public final class DefaultBandwidthMeter {
    public final BandwidthEventDispatcher eventDispatcher = new BandwidthEventDispatcher();
}
