// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Timeline, one
// period per window.
package c;

public abstract class WindowTimeline {
    /** isEmpty */
    public abstract boolean p();

    /** The index of the period with this uid, or -1. */
    public abstract int b(Object uid);

    /** The period count. */
    public abstract int o();

    /** The uid of a period. */
    public abstract Object l(int periodIndex);

    /** Fills and returns the period. */
    public abstract TimelinePeriod f(int periodIndex, TimelinePeriod period, boolean setIds);
}
