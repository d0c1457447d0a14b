/*
 * Hands the URL of each WebView download start to the stream resolver's queue with the flag set;
 * the user agent, disposition, MIME type and length are ignored.
 */
package app.download;

import android.webkit.DownloadListener;

public final class DownloadStartListener implements DownloadListener {
    public final StreamResolver sniffer;

    public DownloadStartListener(StreamResolver sniffer) {
        this.sniffer = sniffer;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        sniffer.queueUrl(url, true);
    }
}
