// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Timeline, one
// period per window.
package c;

public abstract class WindowTimeline {
    public abstract boolean isEmpty();

    /** The index of the period with this uid, or -1. */
    public abstract int getIndexOfPeriod(Object uid);

    /** The period count. */
    public abstract int getPeriodCount();

    /** The uid of a period. */
    public abstract Object getUidOfPeriod(int periodIndex);

    /** Fills and returns the period. */
    public abstract TimelinePeriod getPeriod(int periodIndex, TimelinePeriod period, boolean setIds);
}
