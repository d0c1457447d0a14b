package app.download;

import java.net.URL;

/**
 * Immutable holder of a primary and a fallback URL plus a size in bytes.
 */
public final class StreamUrls {
    public final URL fallbackUrl;
    public final long sizeBytes;
    public final URL primaryUrl;

    public StreamUrls(URL url, long j, URL url2) {
        this.primaryUrl = url;
        this.sizeBytes = j;
        this.fallbackUrl = url2;
    }
}
