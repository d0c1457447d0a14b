package app.browser;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.download.BrowserWebClient;
import app.download.ChromeClient;
import app.download.DownloadStarter;
import app.download.BrowserTab;
import app.download.LinkCountListener;
import app.download.LinkRegistry;
import app.download.ScrollChangeListener;
import app.download.ScrollRestoreTouchListener;
import app.download.VersatileHandler;

import com.lannetra.videoload.MainActivity;

import java.util.ArrayList;

/**
 * The open tabs of the browser. Each tab has its own WebView in the activity's WebView host; only
 * the current one is visible.
 */
public final class BrowseHistory {
    public final MainActivity activity;
    public final ArrayList<BrowserTab> entries = new ArrayList<>();
    public BrowserTab current;
    // resetPage and applyState move the per-tab state out of and into the activity.
    public final VersatileHandler switcher;

    public BrowseHistory(MainActivity activity) {
        this.activity = activity;
        this.switcher = new VersatileHandler(1, activity);
    }

    /**
     * Opens a tab right after parent (at the end for null) and makes it current.
     */
    public final BrowserTab openChildTab(BrowserTab parent) {
        BrowserTab tab = new BrowserTab();
        WebView webView = tab.webView = new WebView(activity);
        tab.detectedVideos = new LinkRegistry();
        tab.detectedVideos.listener = new LinkCountListener(activity, tab);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        webView.setWebViewClient(new BrowserWebClient(activity, tab, tab.detectedVideos, activity.defaultUserAgent));
        webView.setWebChromeClient(new ChromeClient(activity, tab, tab.detectedVideos));
        webView.setDownloadListener(new DownloadStarter(activity, tab, tab.detectedVideos, activity.defaultUserAgent));
        webView.setOnScrollChangeListener(new ScrollChangeListener(activity, tab, webView));
        webView.setOnTouchListener(new ScrollRestoreTouchListener(activity, tab));
        activity.webHost.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        entries.add(parent == null ? entries.size() : entries.indexOf(parent) + 1, tab);
        selectTab(tab);
        return tab;
    }

    public final void selectTab(BrowserTab tab) {
        if (current != null && current != tab) {
            switcher.resetPage(current);
            current.webView.setVisibility(View.GONE);
        }
        current = tab;
        tab.webView.setVisibility(View.VISIBLE);
        switcher.applyState(tab);
    }

    /**
     * Closing the current tab moves to the tab before it (after it for the first); closing the
     * last one leaves a new empty tab.
     */
    public final void closeTab(BrowserTab tab) {
        int index = entries.indexOf(tab);
        if (index < 0) return;
        if (entries.size() == 1) openChildTab(null);
        else if (tab == current) selectTab(entries.get(index > 0 ? index - 1 : 1));
        entries.remove(tab);
        tab.closed = true;
        tab.ignored = true;
        activity.webHost.removeView(tab.webView);
        tab.webView.destroy();
        activity.updateNavButtons();
    }

    public final boolean isActiveTab(BrowserTab tab) {
        return tab == current;
    }

    public final boolean contains(BrowserTab tab) {
        return entries.contains(tab);
    }
}
