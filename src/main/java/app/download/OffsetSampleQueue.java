package app.download;

import extractor.Allocator;
import extractor.DrmInitData;
import extractor.ForwardingSampleQueue;

import media.StreamHolder;

/** Shifts sample times back by the stream's start time. */
public final class OffsetSampleQueue extends ForwardingSampleQueue {
    public final StreamHolder owner;

    public OffsetSampleQueue(StreamHolder owner, Allocator allocator) {
        super(allocator);
        this.owner = owner;
    }

    @Override
    public void sampleMetadata(long timeUs, int flags, int size, int offset, DrmInitData drmInitData) {
        // For example, a start of 2,000,000 µs turns a sample at 2,500,000 µs into 500,000 µs.
        super.sampleMetadata(timeUs - owner.adapter.tsIndex.startTimeUs,
                flags, size, offset, drmInitData);
    }
}
