// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): CuesWithTiming.
package u0;

import com.google.common.collect.ImmutableList;

public final class CuesWithTiming {
    public final ImmutableList cues;
    public final long startTimeUs;
    public final long durationUs;
    /** Start plus duration; unset (Long.MIN_VALUE + 1) if either is unset. */
    public final long endTimeUs;

    public CuesWithTiming(ImmutableList cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        endTimeUs = startTimeUs == -9223372036854775807L || durationUs == -9223372036854775807L
                ? -9223372036854775807L : startTimeUs + durationUs;
    }
}
