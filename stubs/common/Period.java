// Stand-in for a piece of the outside media library: one period of a timeline.
package common;

public final class Period {
    public Object uid;
    public long durationUs;
    /** Where the period starts in its window. */
    public long positionInWindowUs;
}
