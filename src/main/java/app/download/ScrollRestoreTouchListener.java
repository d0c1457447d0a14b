/*
 * On each finger-down in a tab still in the activity's list, clears the activity's scrollRestored
 * flag, counting that as one more navigation. It also runs a page-side cancel function if the page
 * defines one.
 */
package app.download;

import android.view.MotionEvent;
import android.view.View;

import com.lannetra.videoload.MainActivity;

/**
 * Cancels a pending scroll restore once the user touches the page.
 */
public final class ScrollRestoreTouchListener implements View.OnTouchListener {
    public final MainActivity activity;
    public final BrowserTab tab;

    public ScrollRestoreTouchListener(MainActivity activity, BrowserTab tab) {
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (activity.tabs.contains(tab)
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (activity.scrollRestored) {
                activity.scrollRestored = false;
                activity.navigationCount++;
            }
            // Runs on every press in a listed tab, even when the flag was already clear.
            activity.webView.evaluateJavascript("if(window.__appCancelScrollRestore)window.__appCancelScrollRestore();", null);
        }
        // Returning false lets the WebView still receive the touch.
        return false;
    }
}
