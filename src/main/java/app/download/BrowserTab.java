package app.download;

import android.webkit.WebView;

import java.util.HashMap;

/**
 * One browser tab: its WebView, the links found on its page and its own scroll positions. The
 * activity copies these into its fields while the tab is the current one.
 */
public final class BrowserTab {
    public String url = "";
    public String title = "";
    public boolean titleLoaded;
    // Both are set when the tab is closed, so late WebView callbacks are dropped.
    public boolean ignored;
    public boolean closed;
    public boolean pageCheckPending;
    public WebView webView;
    public LinkRegistry detectedVideos;
    public final HashMap<String, Integer> scrollPositions = new HashMap<>();
}
