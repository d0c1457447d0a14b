// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): CuesWithTiming.
package u0;

import com.google.common.collect.ImmutableList;

public final class CuesWithTiming {
    public final ImmutableList a;
    public final long b;
    public final long c;
    /** Start plus duration; unset (Long.MIN_VALUE + 1) if either is unset. */
    public final long d;

    public CuesWithTiming(ImmutableList cues, long startTimeUs, long durationUs) {
        a = cues;
        b = startTimeUs;
        c = durationUs;
        d = startTimeUs == -9223372036854775807L || durationUs == -9223372036854775807L
                ? -9223372036854775807L : startTimeUs + durationUs;
    }
}
