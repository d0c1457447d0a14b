package com.lannetra.videoload;

import java.net.URL;

/**
 * One part of a DASH track. rangeStart and rangeEnd are inclusive byte offsets, both -1 when the
 * whole resource is the part.
 */
public final class MediaSegment {
    public final URL url;
    public final long rangeStart;
    public final long rangeEnd;
    // Bytes of the range, or -1 when the part has no range and its size is unknown.
    public final long length;
    public final int trackIndex;
    public final int segmentIndex;

    public MediaSegment(URL url, long rangeStart, long rangeEnd, int trackIndex, int segmentIndex) {
        this.url = url;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.length = rangeStart >= 0 && rangeEnd >= rangeStart ? rangeEnd - rangeStart + 1 : -1;
        this.trackIndex = trackIndex;
        this.segmentIndex = segmentIndex;
    }
}
