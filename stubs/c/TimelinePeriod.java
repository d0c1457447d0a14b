// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Timeline.Period,
// without ad groups.
package c;

public final class TimelinePeriod {
    public Object a;
    /** Duration; unset is Long.MIN_VALUE + 1. */
    public long d = -9223372036854775807L;
    /** Position of the period in its window. */
    public long e;

    /** The ad group at a position: this period has none, so -1. */
    public int b(long positionUs) {
        return -1;
    }
}
