package app.download;

/**
 * A link found by re-sniffing a download's page, with the user agent and cookies to fetch it.
 */
public final class StreamCandidate {
    public final String url;
    public final String userAgent;
    public final String cookies;

    public StreamCandidate(String url, String userAgent, String cookies) {
        this.url = url;
        this.userAgent = userAgent;
        this.cookies = cookies;
    }
}
