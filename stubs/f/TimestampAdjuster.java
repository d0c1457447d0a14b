// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// TimestampAdjuster. A first sample time of Long.MAX_VALUE means no offset: sample times pass
// through unchanged.
package f;

public final class TimestampAdjuster {
    private long firstSampleTimestampUs;
    private long timestampOffsetUs;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        reset(firstSampleTimestampUs);
    }

    public synchronized void reset(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
        timestampOffsetUs = firstSampleTimestampUs == Long.MAX_VALUE ? 0 : -9223372036854775807L;
    }

    /** adjustSampleTimestamp: the first sample fixes the offset. */
    public synchronized long adjustSampleTimestamp(long timeUs) {
        if (timeUs == -9223372036854775807L) {
            return timeUs;
        }
        if (timestampOffsetUs == -9223372036854775807L) {
            timestampOffsetUs = firstSampleTimestampUs - timeUs;
        }
        return timeUs + timestampOffsetUs;
    }
}
