/*
 * Implements Extractor by passing sniff, read, seek and init on to sampleQueue, which is built
 * with this adapter's own timestampTracker so seek can re-base timestamps. On init, sampleQueue
 * gets a VideoDatabase that wraps this adapter and the caller's output. On seek, each trackOutputs
 * entry is cast to H264TrackOutput and reset before sampleQueue moves.
 */
package app.download;

import java.util.ArrayList;
import java.util.Iterator;

import c.MediaParserException;
import c.PositionHolder;
import e1.f_2;
import e1.TsExtractor;
import f.TimestampAdjuster;
import app.stream.a0_2;
import app.stream.a_2;
import app.stream.d_2;
import app.stream.q_2;
import app.stream.t_2;
import app.stream.x_2;
import media.VideoDatabase;
import u0.SubtitleParserFactory;
import x.Extractor;
import x.MediaExtractorInput;
import x.ExtractorOutput;

/**
 * Wraps sampleQueue, feeding it an UnknownLengthWrapper and resetting per-chunk state on seek.
 */
public final class SampleStreamAdapter implements Extractor {
    public final TsExtractor sampleQueue;
    /**
     * Starts at Long.MAX_VALUE, and seek resets it to that same value before re-basing.
     */
    public final TimestampAdjuster timestampTracker = new TimestampAdjuster(Long.MAX_VALUE);
    public final ArrayList trackOutputs = new ArrayList();
    public final TsIndex tsIndex;

    public SampleStreamAdapter(TsIndex tsIndex) {
        this.tsIndex = tsIndex;
        this.sampleQueue = new TsExtractor(0, SubtitleParserFactory.UNSUPPORTED, this.timestampTracker, new f_2(tsIndex.hasRandomAccess ? 0 : 8, 0));
    }

    @Override
    public final void release() {
        this.sampleQueue.getClass();
    }

    @Override
    public final int read(MediaExtractorInput input, PositionHolder position) throws MediaParserException, a0_2, a_2, d_2, q_2, t_2, x_2 {
        // A new wrapper is made on each read call around the input passed in.
        UnknownLengthWrapper wrappedInput = new UnknownLengthWrapper(input);
        return this.sampleQueue.read(wrappedInput, position);
    }

    @Override
    public final void seek(long position, long timeUs) {
        Iterator iterator = this.trackOutputs.iterator();

        while (iterator.hasNext()) {
            H264TrackOutput h264TrackOutput = (H264TrackOutput) iterator.next();
            // Clears the NAL index and byte count and sets startCodeWindow to -1, so bytes read
            // before the seek are not joined with data after it.
            h264TrackOutput.nalIndex.clear();
            h264TrackOutput.totalBytes = 0L;
            h264TrackOutput.startCodeWindow = -1;
        }

        // sampleQueue gets a time of 0; the requested time goes into the tracker instead.
        this.sampleQueue.seek(position, 0L);
        TimestampAdjuster tracker = this.timestampTracker;
        tracker.reset(Long.MAX_VALUE);
        // Feeds startTimeUs plus the index time found for timeUs into the freshly reset tracker.
        // Example: startTimeUs 1,000,000 and an entry of 5,000,000 give 6,000,000.
        tracker.adjustSampleTimestamp(tsIndex.startTimeUs + tsIndex.timesUs[tsIndex.findIndex(timeUs)]);
    }

    @Override
    public final boolean sniff(MediaExtractorInput input) {
        return this.sampleQueue.sniff(input);
    }

    @Override
    public final void init(ExtractorOutput output) {
        VideoDatabase extractorOutput = new VideoDatabase(this, output);
        this.sampleQueue.init(extractorOutput);
    }
}
