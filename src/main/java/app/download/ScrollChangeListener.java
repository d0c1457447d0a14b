/*
 * Records the vertical scroll offset of a tab's page in the activity's scrollPositions map, keyed
 * by the page URL.
 */
package app.download;

import android.view.View;
import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

/**
 * Remembers the current page scroll position after user scrolling changes.
 */
public final class ScrollChangeListener implements View.OnScrollChangeListener {
    public final MainActivity activity;
    public final BrowserTab tab;
    public final WebView webView;

    public ScrollChangeListener(MainActivity activity, BrowserTab tab, WebView webView) {
        this.activity = activity;
        this.tab = tab;
        this.webView = webView;
    }

    @Override
    public void onScrollChange(View view, int x, int y, int oldX, int oldY) {
        // Nothing is recorded for a tab no longer in the activity's list, during history
        // navigation, or while scrollRestored is set, so those scroll events do not overwrite
        // saved positions.
        if (activity.tabs.contains(tab)
                && !activity.navigatingHistory
                && !activity.scrollRestored) {
            String currentUrl = webView.getUrl();
            // A null or empty URL has no key to store under.
            if (currentUrl != null && !currentUrl.isEmpty()) {
                activity.scrollPositions.put(currentUrl, y);
            }
        }
    }
}
