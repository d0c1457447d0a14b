// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a resolver of
// timed cue groups.
package r;

import com.google.common.collect.ImmutableList;

public interface CuesResolver {
    /** The cues shown at a time. */
    ImmutableList getCuesAtTimeUs(long timeUs);

    /** Adds a cue group; true if it changes the cues shown at the time. */
    boolean addCues(u0.CuesWithTiming cues, long timeUs);

    /** The next time after timeUs at which the cues change, or Long.MIN_VALUE. */
    long getNextCueChangeTimeUs(long timeUs);

    void clear();

    /** The last time at or before timeUs at which the cues changed. */
    long getPreviousCueChangeTimeUs(long timeUs);

    /** Drops cue groups that end before timeUs. */
    void discardCuesBeforeTimeUs(long timeUs);
}
