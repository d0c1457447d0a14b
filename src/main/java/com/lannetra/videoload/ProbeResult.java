package com.lannetra.videoload;

/**
 * What the one-byte probe of a direct download found out.
 */
public final class ProbeResult {
    // -1 when the server gave no size.
    public final long totalBytes;
    public final boolean rangeSupported;

    public ProbeResult(long totalBytes, boolean rangeSupported) {
        this.totalBytes = totalBytes;
        this.rangeSupported = rangeSupported;
    }
}
