// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Timeline.Period,
// without ad groups.
package c;

public final class TimelinePeriod {
    public Object uid;
    /** Duration; unset is Long.MIN_VALUE + 1. */
    public long durationUs = -9223372036854775807L;
    /** Position of the period in its window. */
    public long positionInWindowUs;

    /** The ad group at a position: this period has none, so -1. */
    public int getAdGroupIndexForPositionUs(long positionUs) {
        return -1;
    }
}
