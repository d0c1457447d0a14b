package app.download;

import java.net.URL;

/**
 * One variant of an HLS master playlist: its playlist URL, its BANDWIDTH and the URL of its audio
 * rendition, or null.
 */
public final class StreamUrls {
    public final URL audioUrl;
    public final long bandwidth;
    public final URL url;

    public StreamUrls(URL url, long bandwidth, URL audioUrl) {
        this.url = url;
        this.bandwidth = bandwidth;
        this.audioUrl = audioUrl;
    }
}
