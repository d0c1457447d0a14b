/*
 * Receives the JSON result of a page-scanning script from a WebView and feeds what it found to the
 * activity's detectedVideos. A result is used only if the same WebView is still current, the
 * activity is alive and the page URL has not changed. The page title is recorded only when the
 * script reports a match, and each source entry becomes a detected video tied to that page.
 */
package app.download;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PageScanCallback implements ValueCallback {
    public final MainActivity activity;
    public final WebView webView;
    public final String pageUrl;

    public PageScanCallback(MainActivity activity, WebView webView, String expectedUrl) {
        this.activity = activity;
        this.webView = webView;
        this.pageUrl = expectedUrl;
    }

    @Override
    public final void onReceiveValue(Object value) {
        MainActivity activity = this.activity;
        WebView webView = this.webView;
        String pageUrl = this.pageUrl;
        String result = (String) value;
        try {
            // Results that arrive after the WebView was replaced, the activity was destroyed or
            // the user navigated away are dropped, so sources are never attached to the wrong
            // page.
            if (webView == activity.webView && !activity.isDestroyed()) {
                String url = activity.webView.getUrl();
                if (url != null && url.equals(pageUrl)) {
                    // The script result arrives as a JSON-encoded string holding the actual JSON object.
                    Object decoded = new JSONTokener(result).nextValue();
                    if (decoded instanceof String) {
                        JSONObject payload = new JSONObject((String) decoded);
                        JSONObject context = payload.optJSONObject("context");
                        // The context is applied only if its own pageUrl matches; an unmatched
                        // page records an empty title.
                        if (context != null && pageUrl.equals(context.optString("pageUrl"))) {
                            activity.detectedVideos.setCurrent(pageUrl, context.optBoolean("matched") ? context.optString("title") : "");
                        }
                        // getJSONArray throws when sources is missing, which the catch below
                        // absorbs; setCurrent may already have run by then.
                        JSONArray sources = payload.getJSONArray("sources");
                        for (int index = 0; index < sources.length(); index++) {
                            JSONObject source = sources.optJSONObject(index);
                            // Null entries are skipped; missing fields read by optString fall back
                            // to an empty string.
                            if (source != null) {
                                activity.detectedVideos.addEntry(source.optString("url"), pageUrl, activity.currentPageTitle, activity.defaultUserAgent,
                                        source.optBoolean("confirmed"), source.optString("poster"));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
