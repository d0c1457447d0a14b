/*
 * Restores a saved vertical scroll position in a WebView when the task runs. It acts only while
 * the activity still expects a restore and its navigation count still equals the value captured
 * when the task was created, so a later navigation makes the task do nothing.
 */
package app.download;

import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

public final class ScrollRestoreTask implements Runnable {

    public final MainActivity activity;
    public final int expectedTab;
    public final WebView webView;
    public final int scrollY;
    public final boolean saveScroll;
    public final String scrollKey;

    public ScrollRestoreTask(MainActivity activity, int expectedTab, WebView webView, int scrollY,
                             boolean saveScroll, String scrollKey) {
        this.activity = activity;
        this.expectedTab = expectedTab;
        this.webView = webView;
        this.scrollY = scrollY;
        this.saveScroll = saveScroll;
        this.scrollKey = scrollKey;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (activity.scrollRestored && this.expectedTab == activity.navigationCount) {
            WebView webView = this.webView;
            int scrollY = this.scrollY;
            webView.scrollTo(0, scrollY);
            // WebView scroll is in device pixels while the page script uses CSS pixels, so the
            // offset is divided by the scale, floored at 0.1 to avoid dividing by zero; scrollY
            // 900 at scale 3.0 gives 300.
            int cssScrollY = Math.round(scrollY / Math.max(0.1F, webView.getScale()));
            // The script sets every common scrolling element, because pages differ in which one
            // actually scrolls.
            webView.evaluateJavascript(
                    "(()=>{const y=" + cssScrollY + ";window.scrollTo(0,y);if(document.scrollingElement)document.scrollingElement.scrollTop=y;if(document.documentElement)document.documentElement.scrollTop=y;if(document.body)document.body.scrollTop=y;})()",
                    null);
            // When saving, the flag is cleared so later tasks skip, and the position actually
            // reached is stored, which can be less than scrollY on a short page.
            if (this.saveScroll) {
                activity.scrollRestored = false;
                activity.scrollPositions.put(this.scrollKey, Integer.valueOf(webView.getScrollY()));
            }
        }
    }
}
