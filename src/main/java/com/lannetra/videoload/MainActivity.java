/*
 * Builds a browser screen in code: an address bar, a progress line, the web area, a bottom
 * toolbar, and a draggable detect button floating above them. Tabs are kept by BrowseHistory, and
 * favourites and history by VersatileHandler. At start the screen either opens a page handed in by
 * another screen, or covers itself with a splash while the official site loads uncached, with
 * timers posted on mainHandler. Page scans run scripts in the WebView whose JSON replies go to
 * callback objects. Numbered helpers such as ActionRunnable and MoreMenuClickListener call back
 * into this activity's public fields and methods, so those members are state shared with them.
 */
package com.lannetra.videoload;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.browser.BrowseHistory;
import app.download.ActionRunnable;
import app.download.ActivityTouchListener;
import app.download.BaseActivity;
import app.download.Bookmark;
import app.download.BrowserTabsDialog;
import app.download.ClickActionListener;
import app.download.CoupletLoader;
import app.download.DialogActionListener;
import app.download.DialogButtonListener;
import app.download.DismissListener;
import app.download.DownloadFileName;
import app.download.DownloadRecord;
import app.download.DragDetectListener;
import app.download.EditorActionListener;
import app.download.BrowserTab;
import app.download.LinkRegistry;
import app.download.MediaReceiver;
import app.download.MediaTask;
import app.download.MediaUtils;
import app.download.MoreMenuClickListener;
import app.download.NavigationCallback;
import app.download.PageInfoCallback;
import app.download.PageScanCallback;
import app.download.PageScriptRunnable;
import app.download.PendingDownload;
import app.download.RunnableClickListener;
import app.download.SoftKeyboardFocusListener;
import app.download.UiUtils;
import app.download.VersatileHandler;
import app.download.WindowInsetsListener;
import app.download.WindowUtils;
import audio.RunnableTask;
import com.cjcj.videoload.R;
import data.VideoDatabase;
import callback.ActivityHost;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

/**
 * The launcher screen: a web browser with tabs, favourites and history that finds the videos of
 * the page shown and hands them to DownloadService.
 */
public final class MainActivity extends BaseActivity {
    // The official site opened at start, the home page the browser falls back to, and the search
    // used for address-bar text that is not an address.
    public static final String SITE_URL = "https://videosite.example/";
    public static final String HOME_URL = "https://www.google.com/";
    /**
     * navigateFromAddressBar appends the typed text to this, URL-encoded.
     */
    public static final String SEARCH_URL = "https://www.google.com/search?q=";
    public static int NO_FLAGS, launchCount;

    public WebView webView;
    public EditText addressBar;
    /**
     * True from focusAddressBar until dismissAddressInput; while it is set, onPageNavigate leaves
     * the text being typed in the address bar alone.
     */
    public boolean addressEditing;
    /**
     * Kept as one instance so focusAddressBar can remove a still-pending post before posting
     * again, which leaves at most one keyboard request queued.
     */
    public final Runnable showImeRunnable = new ActionRunnable(this, 0);
    public BrowseHistory tabs;
    public VersatileHandler bookmarkStore;
    /**
     * Both start empty rather than null: sameUrl and the favourite check get a string before any
     * page loads, and showDownloadableVideos falls back to the URL when the title is empty.
     */
    public String currentPageUrl = "";
    public String currentPageTitle = "";
    public LinkRegistry detectedVideos;
    // The user agent stored with every link found by a page scan.
    public String defaultUserAgent;
    /**
     * Saved vertical offsets keyed by page URL; navigateHistory looks up the target entry's URL
     * here.
     */
    public Map<String, Integer> scrollPositions;
    /**
     * navigateFromAddressBar sets forceReload when the entered address is the page already shown,
     * and navigateHistory sets navigatingHistory for each back or forward step.
     */
    public boolean scrollRestored, navigatingHistory, forceReload, reloadingFromNetwork;
    /**
     * The offset navigateHistory picked for the target page, or 0 when none was saved.
     */
    public int navigationCount, restoreScrollY;
    /**
     * distributionLoadPending is true only from the start-up load of the official site until
     * loadHomePage or navigateFromAddressBar clears it.
     */
    public boolean distributionLoadPending, pageCheckPending;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 10 s after the start-up load begins. loadHomePage and navigateFromAddressBar remove
     * it, so this one instance must be kept for removeCallbacks to match it.
     */
    public final Runnable cacheTimeoutRunnable = new ActionRunnable(this, 2);
    public ProgressBar progressBar;
    public FrameLayout rootLayout, webHost;
    public View customView, splash, downloadBadge;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public int originalOrientation;
    public VideoDatabase downloadManager;
    public String pendingQuery;
    public ImageButton backButton, forwardButton, favoriteButton, detectFab;
    public TextView tabsButton;
    /**
     * Index 0 handles download updates and index 1 handles audio becoming noisy, in the order of
     * the actions array in onCreate; onDestroy unregisters both.
     */
    public final MediaReceiver[] receivers = new MediaReceiver[2];

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        bookmarkStore = new VersatileHandler((ContextWrapper) this);
        downloadManager = new VideoDatabase(this, 7);
        defaultUserAgent = WebSettings.getDefaultUserAgent(this);
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(-1);
        // The root takes focus back from the address bar when editing ends.
        rootLayout.setFocusableInTouchMode(true);
        // Window insets are applied by the listener at the root, so the whole column is padded
        // clear of the system bars.
        rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this, 0));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        rootLayout.addView(content, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(16);
        bar.setPadding(dp(10), dp(6), dp(4), dp(6));
        content.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        addressBar = new EditText(this);
        addressBar.setSingleLine(true);
        addressBar.setTextSize(15);
        addressBar.setHint(R.string.website_url);
        addressBar.setSelectAllOnFocus(true);
        addressBar.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The keyboard's action key shows Go, and EditorActionListener handles it.
        addressBar.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard opens only through focusAddressBar, never on focus alone.
        addressBar.setShowSoftInputOnFocus(false);
        addressBar.setOnEditorActionListener(new EditorActionListener(this, 1));
        addressBar.setOnFocusChangeListener(new SoftKeyboardFocusListener(this));
        addressBar.setOnTouchListener(new ActivityTouchListener(this));
        bar.addView(addressBar, new LinearLayout.LayoutParams(0, -1, 1.0f));
        // The button beside the address bar goes through MoreMenuClickListener kind 0, like the
        // other toolbar actions use their own kinds.
        bar.addView(toolButton(R.drawable.ic_go, new MoreMenuClickListener(this, 0)), new LinearLayout.LayoutParams(dp(44), dp(44)));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setVisibility(8);
        content.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(3)));
        webHost = new FrameLayout(this);
        // A height of 0 with weight 1 lets the web area take whatever height the bar, progress
        // line and toolbar leave.
        content.addView(webHost, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(16);
        toolbar.setBackgroundColor(Color.rgb(248, 250, 252));
        content.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(52)));
        // One LayoutParams instance is shared by every toolbar cell; weight 1 with width 0 gives
        // each cell an equal share of the width.
        LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1.0f);
        toolbar.addView(backButton = toolButton(R.drawable.ic_back, new MoreMenuClickListener(this, 2)), cell);
        toolbar.addView(forwardButton = toolButton(R.drawable.ic_forward, new MoreMenuClickListener(this, 3)), cell);
        // Starts at "1" for the first tab; updateNavButtons rewrites it with the current tab
        // count.
        tabsButton = createLabel(15, Color.rgb(51, 65, 85), "1");
        tabsButton.setGravity(17);
        tabsButton.setContentDescription(getString(R.string.browser_tabs));
        tabsButton.setOnClickListener(view -> showTabsDialog(true));
        toolbar.addView(tabsButton, cell);
        toolbar.addView(favoriteButton = toolButton(R.drawable.ic_bookmark, view -> showTabsDialog(false)), cell);
        FrameLayout downloads = new FrameLayout(this);
        downloads.addView(toolButton(R.drawable.ic_downloads, new MoreMenuClickListener(this, 5)), new FrameLayout.LayoutParams(-1, -1));
        downloadBadge = new View(this);
        downloadBadge.setBackground(round(Color.rgb(239, 68, 68)));
        // The dot is centred on the downloads icon; the 16 dp left and bottom margins shift it 16
        // dp right and 16 dp up from that centre.
        FrameLayout.LayoutParams badge = new FrameLayout.LayoutParams(dp(8), dp(8), 17);
        badge.setMargins(dp(16), 0, 0, dp(16));
        downloads.addView(downloadBadge, badge);
        toolbar.addView(downloads, cell);
        toolbar.addView(toolButton(R.drawable.ic_more, new MoreMenuClickListener(this, 8)), cell);
        detectFab = new ImageButton(this);
        detectFab.setImageResource(R.drawable.ic_video);
        detectFab.setColorFilter(-1);
        // updateDetectFab later casts this background to GradientDrawable and recolours it, so the
        // background must stay a GradientDrawable.
        detectFab.setBackground(round(Color.rgb(148, 163, 184)));
        detectFab.setElevation(dp(6));
        detectFab.setOnTouchListener(new DragDetectListener(this, new float[4], new boolean[1], getSharedPreferences("floating_button", 0)));
        rootLayout.addView(detectFab, new FrameLayout.LayoutParams(dp(52), dp(52)));
        // Placed from the saved position once the root has been laid out.
        detectFab.post(new RunnableTask(this, detectFab, 14));
        setContentView(rootLayout);
        tabs = new BrowseHistory(this);
        // The code below loads pages into webView, so the first tab is opened before any load.
        tabs.openChildTab(null);
        // Runs after setContentView, when downloadBadge is already part of the screen.
        updateDownloadBadge();
        String[] actions = {"com.lannetra.videoload.DOWNLOAD_UPDATED", "android.media.AUDIO_BECOMING_NOISY"};
        // receivers[i] is paired with actions[i]. From API 33 a dynamic receiver must say whether
        // it is exported; with RECEIVER_NOT_EXPORTED, other apps' broadcasts are not delivered to
        // it, but system broadcasts still are.
        for (int i = 0; i < 2; i++) {
            receivers[i] = new MediaReceiver(this, i);
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(receivers[i], new IntentFilter(actions[i]), RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receivers[i], new IntentFilter(actions[i]));
            }
        }
        // Another screen may hand in a page to open; otherwise the official site loads behind the
        // splash, uncached so its version tag is current, and falls back to the home page when it
        // has not answered in time.
        String openUrl = getIntent().getStringExtra("open_url");
        if (openUrl != null && !openUrl.isEmpty()) {
            // A handed-in page skips the splash and both start-up timers, so
            // distributionLoadPending stays false.
            webView.loadUrl(openUrl);
            return;
        }
        showSplash();
        distributionLoadPending = true;
        // The cache stays off until fallbackToDefaultHome sets LOAD_DEFAULT again.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // loadHomePage and navigateFromAddressBar remove only this timeout; the 3 s ActionRunnable
        // below is a separate instance that neither of them removes.
        mainHandler.postDelayed(cacheTimeoutRunnable, 10000L);
        mainHandler.postDelayed(new ActionRunnable(this, 10), 3000L);
        webView.loadUrl(SITE_URL);
    }

    @Override
    public void onDestroy() {
        // Both receivers were registered in onCreate; unregistering one that was never registered
        // throws IllegalArgumentException.
        for (MediaReceiver receiver : receivers) unregisterReceiver(receiver);
        // A null token drops every pending post of mainHandler, including the start-up timers if
        // they have not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        // The views are detached from the host before the WebView of each tab is destroyed.
        webHost.removeAllViews();
        for (BrowserTab tab : tabs.entries) tab.webView.destroy();
        super.onDestroy();
    }

    public final ImageButton toolButton(int icon, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setColorFilter(Color.rgb(51, 65, 85));
        button.setBackgroundResource(android.R.drawable.list_selector_background);
        button.setOnClickListener(listener);
        return button;
    }

    public final GradientDrawable round(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * A full-screen cover with the app name and, when the bundled couplets load, one of them. A
     * tap enters the site; the links open the contact dialog or the plain browser.
     */
    public final void showSplash() {
        LinearLayout cover = new LinearLayout(this);
        cover.setOrientation(1);
        cover.setGravity(17);
        cover.setBackgroundColor(-1);
        // The 24 dp elevation draws the cover above the detect button, which has 6 dp, even though
        // both are children of the same root.
        cover.setElevation(dp(24));
        cover.setOnClickListener(new MoreMenuClickListener(this, 7));
        cover.addView(createLabel(30, Color.rgb(23, 32, 51), getString(R.string.app_name)));
        // If loading or picking a couplet fails in any way, the cover simply has no couplet. An
        // empty array also ends up in the catch, because nextInt(0) throws.
        try {
            String[] couplets = CoupletLoader.loadCouplets(this);
            TextView couplet = createLabel(18, Color.rgb(91, 102, 120), couplets[CoupletLoader.random.nextInt(couplets.length)]);
            couplet.setGravity(17);
            couplet.setPadding(0, dp(24), 0, dp(24));
            cover.addView(couplet);
        } catch (Exception unused) {
        }
        TextView contact = createLabel(15, -14326805, getString(R.string.contact_us));
        contact.setPadding(dp(16), dp(16), dp(16), dp(16));
        contact.setOnClickListener(new MoreMenuClickListener(this, 4));
        cover.addView(contact);
        TextView browser = createLabel(15, -14326805, getString(R.string.open_plain_browser));
        browser.setPadding(dp(16), dp(8), dp(16), dp(16));
        browser.setOnClickListener(new MoreMenuClickListener(this, 6));
        cover.addView(browser);
        // Kept in splash so that removeSplash can find the cover again.
        rootLayout.addView(splash = cover, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void removeSplash() {
        // A second call does nothing, because splash is cleared after the cover is removed.
        if (splash != null) {
            rootLayout.removeView(splash);
            splash = null;
        }
    }

    public final void loadHomePage() {
        // The flag and the 10 s timeout are cleared before the load, so that timeout cannot run
        // after the home page has been requested.
        distributionLoadPending = false;
        mainHandler.removeCallbacks(cacheTimeoutRunnable);
        webView.loadUrl(HOME_URL);
    }

    /**
     * Ends the start-up load of the official site and shows the plain browser instead.
     */
    public final void fallbackToDefaultHome(String message) {
        // Restores the normal cache mode the start-up load turned off, before the home page loads.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        removeSplash();
        showToast(message);
        loadHomePage();
    }

    public final void showContactDialog() {
        // The contact address is the site URL with a fragment; confirming removes the splash and
        // loads it in the current WebView.
        String url = SITE_URL + "#contact";
        Runnable open = () -> {
            removeSplash();
            webView.loadUrl(url);
        };
        new AlertDialog.Builder(this).setTitle(R.string.contact_us).setMessage(url)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.confirm, new DialogActionListener(3, open)).show();
    }

    public final void showTabsDialog(boolean tabsPage) {
        // A new dialog is built on each open. ActionRunnable 18 is its refresher, and
        // ActionRunnable 19 runs when it is dismissed.
        BrowserTabsDialog dialog = new BrowserTabsDialog(this, tabs, new ActivityHost(0, this), new ActionRunnable(this, 18));
        dialog.dialog.setOnDismissListener(new DismissListener(new ActionRunnable(this, 19)));
        if (tabsPage) dialog.showTabs();
        else dialog.showBookmarks();
        dialog.dialog.show();
    }

    public final void focusAddressBar() {
        addressEditing = true;
        // Only from here on may focus open the keyboard; before this, onCreate blocked it.
        addressBar.setShowSoftInputOnFocus(true);
        addressBar.requestFocus();
        addressBar.removeCallbacks(showImeRunnable);
        // The keyboard request is posted 100 ms later, after focus has moved; removing the earlier
        // post first keeps two quick calls from queueing two requests.
        addressBar.postDelayed(showImeRunnable, 100L);
    }

    public final void dismissAddressInput() {
        addressEditing = false;
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
        addressBar.clearFocus();
    }

    /**
     * Opens the typed address; text that is not an address is searched for. Entering the page
     * already shown reloads it from the network.
     */
    public final void navigateFromAddressBar() {
        String text = addressBar.getText().toString().trim();
        if (text.isEmpty()) return;
        String url = text.matches("(?i)(https?|about):.*") ? text
                : !text.contains(" ") && Patterns.WEB_URL.matcher(text).matches() ? "https://" + text
                : SEARCH_URL + Uri.encode(text);
        dismissAddressInput();
        removeSplash();
        // Typing an address ends the start-up load, just as loadHomePage does.
        distributionLoadPending = false;
        mainHandler.removeCallbacks(cacheTimeoutRunnable);
        // The comparison is exact, so the same page written with and without a trailing slash
        // counts as a different URL and is loaded, not reloaded.
        if (sameUrl(url, currentPageUrl)) {
            forceReload = true;
            // The reload bypasses the cache; forceReload marks that this happened.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.reload();
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * Back or forward from the cache, with the scroll position saved for the target URL restored
     * when it has loaded. NavigationCallback moves once the page's restore is cancelled.
     */
    public final void navigateHistory(boolean back) {
        WebBackForwardList list = webView.copyBackForwardList();
        // getItemAtIndex gives null outside the list, for example stepping back from the first
        // entry; restoreScrollY is then 0.
        WebHistoryItem item = list.getItemAtIndex(list.getCurrentIndex() + (back ? -1 : 1));
        Integer y = item == null ? null : scrollPositions.get(item.getUrl());
        restoreScrollY = y == null ? 0 : y;
        navigatingHistory = true;
        // The cache mode is set before the script runs. The actual step happens only in
        // NavigationCallback, once the page's pending restore has been cancelled.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.evaluateJavascript("if(window.__appCancelScrollRestore)window.__appCancelScrollRestore();", new NavigationCallback(this, webView, back));
    }

    public final void updateNavButtons() {
        // Back stays enabled while more than one tab is open, even when the page itself has no
        // history.
        boolean back = webView.canGoBack() || tabs.entries.size() > 1;
        boolean forward = webView.canGoForward();
        backButton.setEnabled(back);
        // Disabled buttons stay visible but dimmed to 35 % opacity.
        backButton.setAlpha(back ? 1.0f : 0.35f);
        forwardButton.setEnabled(forward);
        forwardButton.setAlpha(forward ? 1.0f : 0.35f);
        tabsButton.setText(String.valueOf(tabs.entries.size()));
        updateBookmarkIcon();
    }

    public final void updateBookmarkIcon() {
        favoriteButton.setImageResource(bookmarkStore.isFavorite(currentPageUrl) ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark);
    }

    public final void updateDownloadBadge() {
        // The dot is shown while the new_download flag in the settings preferences is true, and
        // hidden otherwise, which is also the case when the flag is missing.
        downloadBadge.setVisibility(getSharedPreferences("settings", 0).getBoolean("new_download", false) ? 0 : 8);
    }

    /**
     * The detect button turns blue once the page has links and tells their number.
     */
    public final void updateDetectFab(int count) {
        ((GradientDrawable) detectFab.getBackground()).setColor(count > 0 ? -14326805 : Color.rgb(148, 163, 184));
        // The link count is also given in the content description, so it can be read out as well
        // as seen.
        detectFab.setContentDescription(getString(R.string.detecting_videos) + " (" + count + ")");
    }

    /**
     * A script changed the URL without loading a page: the new route is followed and scanned.
     */
    public final void onPageNavigate(WebView view, String url) {
        currentPageUrl = url;
        if (!addressEditing) addressBar.setText(url);
        updateNavButtons();
        // The scan runs 500 ms later and is bound to the tab that was current when this method was
        // called, not to whichever tab is current when it runs.
        view.postDelayed(new MediaTask(this, view, url, tabs.current, 2), 500L);
    }

    public final void scheduleVideoScans(String url) {
        // Three separate runnables are posted, so the page is scanned three times: 0.6 s, 2 s and
        // 5 s after the call, each time for the URL captured here.
        for (long delay : new long[]{600L, 2000L, 5000L}) {
            webView.postDelayed(new PageScriptRunnable(this, webView, url, 0), delay);
        }
    }

    /**
     * Lists the page's video and source elements (confirmed) and the resources it loaded, with
     * the page-title context, as PageScanCallback reads them.
     */
    public final void scanPageVideos(String url) {
        // URLs are resolved against the page, and empty or blob: URLs are dropped. A Set keeps the
        // first entry for each URL, so a URL found both on a video element and among the loaded
        // resources stays confirmed, because the elements are scanned first. If the resource list
        // cannot be read, only the element pass is returned.
        webView.evaluateJavascript("(()=>{const s=[],seen=new Set();const add=(u,confirmed,poster)=>{try{if(!u||u.startsWith('blob:'))return;u=new URL(u,location.href).href;if(seen.has(u))return;seen.add(u);s.push({url:u,confirmed:confirmed,poster:poster||''});}catch(e){}};"
                + "document.querySelectorAll('video').forEach(v=>{[v.currentSrc,v.src,v.getAttribute('data-src')].forEach(u=>add(u,true,v.poster));v.querySelectorAll('source').forEach(e=>add(e.src,true,v.poster));});"
                + "try{performance.getEntriesByType('resource').forEach(e=>add(e.name,false,''));}catch(e){}"
                + "return JSON.stringify({context:" + MediaUtils.loadPageTitleScript(this) + ",sources:s});})()", new PageScanCallback(this, webView, url));
    }

    public final void showDownloadableVideos(ArrayList items) {
        // A one-slot array lets the row listeners, built before the dialog exists, reach the
        // dialog once show() has stored it.
        AlertDialog[] dialogs = new AlertDialog[1];
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(1);
        for (Object entry : items) {
            DownloadFileName item = (DownloadFileName) entry;
            // HLS and DASH items show their format instead of a size.
            String detail = item.isHls() ? "HLS" : item.isDash() ? "DASH" : MediaUtils.formatBytes(item.totalBytes);
            list.addView(listRow(item.fileName, detail, new DialogButtonListener(this, dialogs, item)));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        dialogs[0] = new AlertDialog.Builder(this).setTitle(currentPageTitle.isEmpty() ? currentPageUrl : currentPageTitle)
                .setView(scroll).setNegativeButton(R.string.cancel, null).show();
    }

    public static void showHistoryDialog(MainActivity activity) {
        AlertDialog[] dialogs = new AlertDialog[1];
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(1);
        for (Object entry : activity.bookmarkStore.getHistory()) {
            Bookmark bookmark = (Bookmark) entry;
            // Each row shows the title with the URL below it; DialogButtonListener kind 0 gets the
            // entry together with the dialog slot.
            list.addView(activity.listRow(bookmark.title, bookmark.url, new DialogButtonListener(activity, bookmark, dialogs, 0)));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        dialogs[0] = new AlertDialog.Builder(activity).setTitle(R.string.history).setView(scroll).setNegativeButton(R.string.close, null).show();
    }

    public final LinearLayout listRow(String title, String detail, View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(1);
        row.setPadding(dp(20), dp(8), dp(20), dp(8));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        // Both lines are single-line and cut with an ellipsis, so long titles and URLs keep every
        // row the same height.
        for (TextView label : new TextView[]{createLabel(16, Color.rgb(23, 32, 51), title), createLabel(12, Color.rgb(112, 122, 140), detail)}) {
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            row.addView(label);
        }
        row.setOnClickListener(listener);
        return row;
    }

    /**
     * The page script adds the page title, then PageInfoCallback records and starts the download.
     */
    public final void downloadVideo(DownloadFileName item) {
        // The URL of the page at the moment of the tap is passed along, so a later navigation does
        // not change what the record is saved with.
        webView.evaluateJavascript("JSON.stringify(" + MediaUtils.loadPageTitleScript(this) + ")", new PageInfoCallback(this, webView, item, webView.getUrl()));
    }

    /**
     * A plain file is recorded among the other files and started at once.
     */
    public final void downloadFile(PendingDownload file) {
        VideoDatabase records = downloadManager;
        DownloadRecord record = new DownloadRecord();
        // Ids come from the clock and are bumped until they are unused, so two files added in the
        // same millisecond get t and t+1.
        record.id = System.currentTimeMillis();
        while (records.findById(record.id) != null) record.id++;
        record.otherFile = true;
        record.url = file.url;
        record.pageUrl = file.pageUrl;
        record.pageTitle = file.pageTitle;
        record.userAgent = file.userAgent;
        // The WebView's cookies for the file URL are stored with the record, or an empty string
        // when there are none.
        record.cookies = Objects.toString(CookieManager.getInstance().getCookie(file.url), "");
        // The name is guessed from the URL, Content-Disposition and MIME type, then made unique
        // among the records.
        record.fileName = VideoDatabase.buildUniqueName(records, URLUtil.guessFileName(file.url, file.contentDisposition, file.mimeType));
        if (file.mimeType != null && !file.mimeType.isEmpty()) record.mimeType = file.mimeType;
        // A length of 0 or less is stored as -1, the value used for an unknown size.
        record.totalBytes = file.contentLength > 0 ? file.contentLength : -1L;
        records.save(record);
        // startDownload receives only the id, so the record is saved first.
        downloadManager.startDownload(record.id);
        Toast.makeText(this, R.string.added_to_download_list, 0).show();
    }

    public final void exitFullscreenVideo() {
        // Does nothing unless a page's full-screen video view is showing.
        if (customView == null) return;
        rootLayout.removeView(customView);
        customView = null;
        // The page is told its custom view is gone only after the view has left the layout; the
        // callback is then dropped so it is called only once.
        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        setRequestedOrientation(originalOrientation);
        // The browser's bars are light, as BaseActivity set them up.
        WindowUtils.applyFullscreen(this, false, true);
        // Insets are requested again because the bars come back and the root must pad itself
        // again.
        rootLayout.requestApplyInsets();
    }

    public final void showConfirmDialog(String title, String message, Runnable onConfirm) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, new DialogActionListener(3, onConfirm)).show();
    }

    public final void showToast(String message) {
        // 0 is Toast.LENGTH_SHORT here, and 1 in showMessage is Toast.LENGTH_LONG.
        Toast.makeText(this, message, 0).show();
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, 1).show();
    }

    // Play builds are the ones without the self update.
    public final boolean isPlayStoreBuild() {
        return !getResources().getBoolean(R.bool.distribution_self_update);
    }

    public final int dp(int value) {
        return UiUtils.dp(this, value);
    }

    public final TextView createLabel(int sp, int color, String text) {
        return UiUtils.createTextView(this, text, sp, color);
    }

    public final View createDivider() {
        View divider = new View(this);
        divider.setBackgroundColor(Color.rgb(232, 236, 241));
        // The divider is one pixel tall, not one dp, with 18 dp inset on both sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, 1);
        params.setMargins(dp(18), 0, dp(18), 0);
        divider.setLayoutParams(params);
        return divider;
    }

    /**
     * A menu row that closes the menu in dialogs[0] before running its action.
     */
    public final View createMenuItem(int icon, String label, Runnable action, AlertDialog[] dialogs) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setPadding(dp(18), dp(7), dp(18), dp(7));
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        image.setPadding(dp(3), dp(3), dp(3), dp(3));
        row.addView(image, new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView title = createLabel(16, Color.rgb(23, 32, 51), label);
        title.setGravity(16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1.0f);
        params.setMargins(dp(14), 0, 0, 0);
        row.addView(title, params);
        // ClickActionListener gets the same dialog slot array, so it can close the menu once the
        // dialog has been stored there.
        row.setOnClickListener(new ClickActionListener(dialogs, action, 3));
        return row;
    }

    public final View createArrowItem(String label, Runnable action) {
        // The value slot shows a right-pointing angle mark instead of a setting value.
        return createValueItem(label, "›", action);
    }

    /**
     * A settings row: the label, its value at the end, and an action unless it is null.
     */
    public final View createValueItem(String label, String value, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setPadding(dp(18), 0, dp(18), 0);
        TextView title = createLabel(16, Color.rgb(23, 32, 51), label);
        title.setGravity(16);
        row.addView(title, new LinearLayout.LayoutParams(0, dp(52), 1.0f));
        row.addView(createLabel(13, Color.rgb(112, 122, 140), value));
        // With a null action the row gets neither the pressed background nor a click listener.
        if (action != null) {
            row.setBackgroundResource(android.R.drawable.list_selector_background);
            row.setOnClickListener(new RunnableClickListener(action, 0));
        }
        return row;
    }

    public static boolean sameUrl(String first, String second) {
        // Objects.equals allows null on either side, and two nulls count as the same.
        return Objects.equals(first, second);
    }

    public static boolean isSiteHost(MainActivity activity, String url) {
        return UiUtils.isHomeSiteHost(url);
    }

    /**
     * tel: links open the dialer when the user tapped them and are never loaded.
     */
    public static boolean handleDialIntent(MainActivity activity, WebView view, String url, boolean gesture) {
        // The prefix test is case-sensitive. Returning true without a gesture still keeps the link
        // from loading, but opens nothing.
        if (!url.startsWith("tel:")) return false;
        if (gesture) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            } catch (ActivityNotFoundException unused) {
            }
        }
        return true;
    }

    /**
     * Links to other apps' schemes are not loaded.
     */
    public static boolean blockExternalScheme(MainActivity activity, String url) {
        String scheme = Uri.parse(url).getScheme();
        // A URL with no scheme, such as a relative path, yields null and is not blocked; mailto:x
        // has the scheme mailto and is blocked.
        return scheme != null && !scheme.matches("(?i)https?|about|data|blob|javascript");
    }

    /**
     * Turns off the page's own scroll restoration (ScrollRestoreTask restores the saved offset)
     * and installs __appCancelScrollRestore, which a touch and a history step call.
     */
    public static void injectScrollRestore(MainActivity activity, WebView view, boolean restore) {
        // The installed cancel function does nothing, so callers can always call it without
        // checking for it first.
        view.evaluateJavascript("(()=>{try{history.scrollRestoration='manual';}catch(e){}window.__appCancelScrollRestore=()=>{};})()", null);
    }

    /**
     * Compares dotted versions number by number: "1.10" is newer than "1.9". Missing parts count
     * as 0.
     */
    public static int compareVersions(String first, String second) {
        // Leading non-digits are stripped before splitting: for "v1.10" against "1.9" this gives
        // [1,10] against [1,9], and 10 > 9 returns 1. "1.2" against "1.2.0" returns 0. Parts too
        // large for a long make parseLong throw NumberFormatException.
        String[] a = first.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        String[] b = second.replaceAll("^[^0-9]+", "").split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0L;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0L;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }
}
