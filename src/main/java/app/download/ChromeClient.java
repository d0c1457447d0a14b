/*
 * Connects one BrowserTab's WebView events to MainActivity: progress, titles, popup windows,
 * fullscreen video and window close. Each callback first checks the tab against the activity's tab
 * list, so a background or closed tab never changes the shared progress bar, page title or
 * fullscreen state. Titles also go to the LinkRegistry passed in as titleSink.
 */
package app.download;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lannetra.videoload.MainActivity;

public final class ChromeClient extends WebChromeClient {
    public ChromeClient(MainActivity activity, BrowserTab tab, LinkRegistry titleSink) {
        this.activity = activity;
        this.tab = tab;
        this.titleSink = titleSink;
    }

    @Override
    public final void onProgressChanged(WebView webView, int newProgress) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.tabs.isActiveTab(this.tab)) {
            mainActivity.progressBar.setProgress(newProgress);
            // The bar hides once loading reaches 100.
            mainActivity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public final void onReceivedTitle(WebView webView, String title) {
        BrowserTab tab = this.tab;
        if (!tab.closed) {
            // A null title is stored as an empty string and every title is trimmed, so this path
            // never stores null in tab.title.
            if (title == null) {
                title = "";
            }
            tab.title = title.trim();
            this.titleSink.setTitle(this.tab.title);
            if (this.activity.tabs.isActiveTab(this.tab)) {
                this.activity.currentPageTitle = this.tab.title;
            }
        }
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        BrowserTab tab = this.tab;
        // Only popups opened by a gesture become child tabs.
        // Returning false refuses the window.
        if (isUserGesture && !tab.closed && !this.activity.isFinishing()) {
            // The child tab's WebView is handed back through the transport in the message, and
            // sending the message lets WebView load the popup into that tab.
            BrowserTab childTab = this.activity.tabs.openChildTab(this.tab);
            ((WebView.WebViewTransport) message.obj).setWebView(childTab.webView);
            message.sendToTarget();
            return true;
        }
        return false;
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback customViewCallback) {
        MainActivity mainActivity = this.activity;
        if (mainActivity.tabs.isActiveTab(this.tab)) {
            // A second custom view while one is already shown is refused at once through
            // onCustomViewHidden.
            if (mainActivity.customView != null) {
                customViewCallback.onCustomViewHidden();
                return;
            }
            // checkAudioRoute runs only when pageCheckPending is not yet set, and the flag is set
            // before the call.
            if (!mainActivity.pageCheckPending) {
                mainActivity.pageCheckPending = true;
                MediaUtils.checkAudioRoute(mainActivity, null);
            }
            InputMethodManager inputMethodManager = (InputMethodManager) mainActivity.getSystemService("input_method");
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(mainActivity.webView.getWindowToken(), 0);
            }
            mainActivity.customView = view;
            mainActivity.customViewCallback = customViewCallback;
            // The requested orientation is kept in originalOrientation before the switch to sensor
            // landscape below.
            mainActivity.originalOrientation = mainActivity.getRequestedOrientation();
            view.setBackgroundColor(Color.BLACK);
            view.setElevation(mainActivity.dp(100));
            // Root padding is cleared and the view is added at MATCH_PARENT (-1) both ways, so the
            // video fills the root layout; the 100dp elevation lifts it above sibling views.
            mainActivity.rootLayout.setPadding(0, 0, 0, 0);
            mainActivity.rootLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
            mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            WindowUtils.applyFullscreen(mainActivity, true, false);
            return;
        }
        // A custom view from a tab that is not active is refused straight away.
        customViewCallback.onCustomViewHidden();
    }

    @Override
    public final void onHideCustomView() {
        MainActivity mainActivity = this.activity;
        if (mainActivity.tabs.isActiveTab(this.tab)) {
            mainActivity.exitFullscreenVideo();
        }
    }

    @Override
    public final void onCloseWindow(WebView webView) {
        // The closed check keeps a tab from being closed twice.
        if (!this.tab.closed) {
            this.activity.tabs.closeTab(this.tab);
        }
    }
    public final BrowserTab tab;
    public final MainActivity activity;
    public final LinkRegistry titleSink;
}
