/*
 * Builds a WebView for a download record's page and attaches a StreamResolver to it. The same
 * resolver goes to both the web client and the download listener, and it also gets the shared
 * executor, active id set, pending-URL reference and latch. The WebView is published through
 * webViewRef, so code holding that reference can reach the view.
 */
package app.download;

import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannetra.videoload.DownloadService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public final class SniffTask implements Runnable {

    public final AtomicReference webViewRef;
    public final ExecutorService executor;
    public final DownloadService service;
    public final DownloadRecord item;
    public final AtomicReference pendingUrlRef;
    public final Set activeIds;
    public final CountDownLatch latch;
    public final Handler handler;

    public SniffTask(DownloadService service, DownloadRecord item, AtomicReference webViewRef, ExecutorService executor, ConcurrentHashMap.KeySetView activeIds, AtomicReference pendingUrlRef, CountDownLatch latch, Handler handler) {
        this.service = service;
        this.item = item;
        this.webViewRef = webViewRef;
        this.executor = executor;
        this.activeIds = activeIds;
        this.pendingUrlRef = pendingUrlRef;
        this.latch = latch;
        this.handler = handler;
    }
    @Override
    public void run() {
        DownloadService outer = service;
        DownloadRecord item = this.item;
        AtomicReference webViewRef = this.webViewRef;
        ExecutorService executor = this.executor;
        Set activeIds = this.activeIds;
        AtomicReference pendingUrlRef = this.pendingUrlRef;
        CountDownLatch latch = this.latch;
        Handler handler = this.handler;
        try {
            CookieManager.getInstance().setAcceptCookie(true);
            // A WebView has to be created and used on a single Looper thread, normally the main
            // thread, so run must execute on such a thread.
            final WebView webView = new WebView(outer.getApplicationContext());
            // The view is stored before any setting is applied, so webViewRef already holds it
            // even if a later step throws.
            webViewRef.set(webView);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.getSettings().setBlockNetworkImage(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // A non-empty user agent of the record wins. Otherwise the WebView default with "
            // VideoLoad/1.0" appended is used. The resolver gets the same string.
            final String userAgent = item.userAgent != null && !item.userAgent.isEmpty() ? item.userAgent : webView.getSettings().getUserAgentString() + " VideoLoad/1.0";
            webView.getSettings().setUserAgentString(userAgent);
            final StreamResolver sniffController = new StreamResolver(item, userAgent, executor, activeIds, pendingUrlRef, latch);
            final WebViewClient client = new BrowserWebClient(sniffController, handler, pendingUrlRef, webViewRef);
            webView.setWebViewClient(client);
            webView.setDownloadListener(new DownloadStartListener(sniffController));
            // Loading starts only after the client and the download listener are attached, so
            // events from this load go to the resolver.
            webView.loadUrl(item.pageUrl);
        } catch (Exception e) {
            // If any setup step fails, the latch is counted down once here; it is the same latch
            // the resolver would have received.
            latch.countDown();
        }
    }
}
