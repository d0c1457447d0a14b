// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaMetadata; C
// is the empty one.
package c;

public final class g0_2 {
    public static final g0_2 C = new g0_2();
}
