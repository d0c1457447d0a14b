/*
 * Continues stepping through web history after a script evaluation returns, acting only if the
 * activity still shows the same web view.
 */
package app.download;

import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

/**
 * A {@link ValueCallback} that continues a back or forward navigation once a
 * script evaluation on the web view has returned.
 */
public final class NavigationCallback implements ValueCallback {

    public final MainActivity activity;
    public final WebView webView;
    public final boolean back;

    public NavigationCallback(MainActivity activity, WebView webView, boolean back) {
        this.activity = activity;
        this.webView = webView;
        this.back = back;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity result = activity;
        // A replaced web view makes this result stale, so it is ignored.
        if (result.webView != webView) return;

        if (back && result.webView.canGoBack()) {
            result.webView.goBack();
        } else if (!back && result.webView.canGoForward()) {
            result.webView.goForward();
        } else {
            result.navigatingHistory = false;
            result.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }
}
