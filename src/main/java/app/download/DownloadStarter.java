/*
 * Receives downloads started inside a WebView tab and sends each one of two ways. Video MIME
 * types, and URLs whose detected media type is not 4, go to the LinkRegistry together with the
 * tab's URL and title. Everything else becomes a PendingDownload handed to the activity's
 * downloadFile.
 */
package app.download;

import android.webkit.DownloadListener;

import com.lannetra.videoload.MainActivity;

import java.util.Locale;

/**
 * Routes a WebView download either to the link list or to a pending file download.
 */
public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;
    public final BrowserTab tab;
    public final LinkRegistry webView;
    public final String userAgentFallback;

    public DownloadStarter(MainActivity activity, BrowserTab tab, LinkRegistry webView, String userAgentFallback) {
        this.activity = activity;
        this.tab = tab;
        this.webView = webView;
        this.userAgentFallback = userAgentFallback;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        MainActivity browser = activity;
        BrowserTab current = tab;
        LinkRegistry sourceView = webView;
        String fallbackUserAgent = userAgentFallback;
        // Downloads from a tab that has been closed are dropped.
        if (current.closed) {
            return;
        }
        int type = MediaUtils.detectMediaType(url);
        // && binds tighter than ||, so a video MIME type alone is enough to take this branch,
        // whatever type the URL has.
        if (mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("video/")
                || type != 4) {
            sourceView.addEntry(url, current.url, current.title, fallbackUserAgent, true, "");
            return;
        }
        // Prefer the WebView's own User-Agent when it is given.
        String actualUserAgent = userAgent == null || userAgent.isEmpty() ? fallbackUserAgent : userAgent;
        PendingDownload pendingDownload = new PendingDownload(url, contentDisposition,
                mimeType, contentLength, actualUserAgent, current.url, current.title);
        browser.downloadFile(pendingDownload);
    }
}
