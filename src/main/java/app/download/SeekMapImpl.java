/*
 * Answers seek and duration queries from one of two sources chosen by kind. Kind 0 reads a
 * StreamHolder's timestamp index and returns the time and byte position of the index entry found
 * for the requested time. Any other kind treats the source as a ChunkSource and estimates a byte
 * offset in proportion between its start and end offsets.
 */
package app.download;

import java.math.BigInteger;

import extractor.SeekMap;
import extractor.SeekPoint;
import extractor.SeekPoints;

import media.StreamHolder;

import ogg.ChunkSource;

import util.Util;

/**
 * Seek map backed either by an index table or by a position estimate between the payload bounds.
 */
public final class SeekMapImpl implements SeekMap {
    public final int kind;
    public final Object source;

    public SeekMapImpl(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public boolean isSeekable() {
        switch (kind) {
            case 0:
                return true;
            default:
                return true;
        }
    }

    @Override
    public SeekPoints getSeekPoints(long timeUs) {
        switch (kind) {
            case 0: {
                SampleStreamAdapter adapter = ((StreamHolder) source).adapter;
                // The index entry's own time is returned along with its position, so the seek can
                // land at a time other than timeUs.
                int index = adapter.tsIndex.findIndex(timeUs);
                SeekPoint point = new SeekPoint(adapter.tsIndex.timesUs[index], adapter.tsIndex.positions[index]);
                return new SeekPoints(point, point);
            }
            default: {
                ChunkSource chunk = (ChunkSource) source;
                // Interpolate the position linearly, then back off 30000 bytes so the seek lands before the target.
                long time = chunk.track.timescale * timeUs / 1000000L;
                // BigInteger keeps the product of time and byte span from overflowing; with start
                // 1000, end 101000, byteCount 1000 and time 500, the guess is 1000 + 500 × 100000
                // / 1000 = 51000, then 21000 after the back-off.
                long guess = chunk.startOffset
                        + BigInteger.valueOf(time)
                        .multiply(BigInteger.valueOf(chunk.endOffset - chunk.startOffset))
                        .divide(BigInteger.valueOf(chunk.byteCount))
                        .longValue();
                guess -= 30000;
                // Clamped, so an early target or a negative estimate becomes startOffset and the
                // offset always stays below endOffset.
                guess = Util.constrainValue(guess, chunk.startOffset, chunk.endOffset - 1);
                SeekPoint point = new SeekPoint(timeUs, guess);
                return new SeekPoints(point, point);
            }
        }
    }

    @Override
    public long getDurationUs() {
        switch (kind) {
            case 0:
                return ((StreamHolder) source).adapter.tsIndex.durationUs;
            default: {
                ChunkSource chunk = (ChunkSource) source;
                // byteCount is divided by the track timescale here to give microseconds;
                // multiplying by 1,000,000 first keeps precision in the integer division.
                return chunk.byteCount * 1000000L / chunk.track.timescale;
            }
        }
    }
}
