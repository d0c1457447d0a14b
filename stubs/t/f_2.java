// Stand-in for a piece of the outside media library (Media3's DefaultBandwidthMeter, shrunk and
// renamed): keeps its listeners.
package t;

public final class f_2 {
    public final e_2 c = new e_2();
}
