package app.download;

import java.net.URL;

/**
 * Immutable holder of a primary and a fallback URL plus a size in bytes.
 */
public final class StreamUrls {
    public final URL fallbackUrl;
    public final long sizeBytes;
    public final URL primaryUrl;

    public StreamUrls(URL primaryUrl, long sizeBytes, URL fallbackUrl) {
        this.primaryUrl = primaryUrl;
        this.sizeBytes = sizeBytes;
        this.fallbackUrl = fallbackUrl;
    }
}
