/*
 * Carries the seven values of one offered download, fixed at construction, from the place the
 * WebView reported it to whatever starts the download.
 */
package app.download;

/**
 * A plain file a page offered for download, as the WebView reported it.
 */
public final class PendingDownload {
    public final String url;
    public final String contentDisposition;
    public final String mimeType;
    public final long contentLength;
    public final String userAgent;
    public final String pageUrl;
    public final String pageTitle;

    /**
     * Stores each argument as given, with no checks, so nulls and any length pass through.
     */
    public PendingDownload(String url, String contentDisposition, String mimeType, long contentLength, String userAgent, String pageUrl, String pageTitle) {
        this.url = url;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        this.userAgent = userAgent;
        this.pageUrl = pageUrl;
        this.pageTitle = pageTitle;
    }
}
