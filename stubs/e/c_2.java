// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): CueGroup; b is
// the empty group at time zero.
package e;

public final class c_2 {
    public static final j1.p_2 b = j1.v0_2.h;
}
