/*
 * Robolectric tests that run MainActivity from its launch and check what the user sees and what
 * the app stores or starts. Each test calls start(), which keeps the newest activity in a field
 * that every helper reads. The tests then act as the WebView: page() and shown() fire its load
 * callbacks in the order a real load would, and answer() returns JSON to the app's last script.
 * Dialogs are driven by finding views by their text, and results are read back from preferences,
 * the download database, toasts and the intents that were started. Work posted to the main looper
 * runs only when a test idles it.
 */
package com.lannetra.videoload;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import app.download.Bookmark;
import app.download.DownloadRecord;
import app.download.BookmarkListView;
import app.download.CoupletLoader;
import app.download.BrowserTab;
import app.download.UiUtils;
import com.cjcj.videoload.R;
import data.VideoDatabase;
import testsupport.LocalServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The browser from its start. Under Robolectric the WebView loads nothing, so the
 * tests play the page: they call the clients' callbacks as the WebView would and answer the app's
 * scripts with the JSON those scripts return.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity from the most recent start(). A second start() in a test replaces it, so
     * helpers such as web() then act on the new screen.
     */
    private MainActivity activity;
    /**
     * Only the link-detection test creates it. tearDown closes it whenever it was set.
     */
    private LocalServer server;

    @Before
    public void setUp() {
        // A static field outlives any single activity, so each test starts with it false and an
        // unlock from one test cannot carry into the next.
        UiUtils.unlocked = false;
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the server from a failed test is still closed.
        if (server != null) server.close();
    }

    // ---- the host's and the page's part ----

    private MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and its start-up work is already posted.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private MainActivity start() {
        // A launcher intent has no open_url extra, so the screen starts with its splash and the
        // site load that the splash tests check.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static void idle() {
        // Runs every main-looper task that is due now. Without this, callbacks the app posts after
        // a click or a page event would not have run before the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Moves the fake clock forward by millis and runs each delayed task that falls due, e.g.
        // idleFor(3000) lets the splash's delayed removal run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real time, not the looper clock: the work waited on runs on other threads, such as the
        // local server's replies, cookie clearing and gallery sync.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Sleeps 10 ms and then idles, so a result that a worker thread posts back to the main
            // thread is delivered before done is checked again. A test fails with "timed out"
            // after 10 seconds.
            Thread.sleep(10);
            idle();
        }
    }

    private ShadowWebView web() {
        // Reads activity.webView each time, because switching tabs swaps that view. The helpers
        // below always act on the current tab.
        return shadowOf(activity.webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /** The current tab's WebView shows url as a new history entry, as it reports a page load. */
    private void page(String url) {
        // The entry is pushed before the callbacks, so getUrl and canGoBack already show the new
        // page when the app reacts to onPageStarted.
        web().pushEntryToHistory(url);
        shown(url);
    }

    /** The WebView reports a load of url that is already in its history (back, forward). */
    private void shown(String url) {
        WebView view = activity.webView;
        // Started, progress 100, then finished: the same order a real load reports. The trailing
        // idle runs what the app posts in response.
        client().onPageStarted(view, url, null);
        chrome().onProgressChanged(view, 100);
        client().onPageFinished(view, url);
        idle();
    }

    /** Answers the last script the app ran with the JSON text its script returns. */
    @SuppressWarnings("unchecked")
    private void answer(String json) {
        // evaluateJavascript hands back a script's result as a JSON value. JSONObject.quote turns
        // the JSON text into a string literal, e.g. {"a":1} becomes "{\"a\":1}", while a null
        // argument becomes the bare literal null. Only the last script's callback is answered, so
        // this must come after the action that ran the script and before any other script runs.
        web().getLastEvaluatedJavascriptCallback().onReceiveValue(json == null ? "null" : JSONObject.quote(json));
        idle();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        Uri uri = Uri.parse(url);
        // A GET with a user gesture and empty headers. mainFrame alone tells the app whether the
        // request is for the page itself or for one of its resources.
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    // ---- the user's part ----

    private View toolbar(int index) {
        // The toolbar is found through the back button's parent and indexed by child position:
        // index 5 is the more button and index 4 a group whose first child opens the downloads.
        // Any change to the toolbar's child order breaks these lookups.
        return ((ViewGroup) activity.backButton.getParent()).getChildAt(index);
    }

    private void more() {
        // Opens the more menu. The idle lets the dialog show, so dialog() returns it afterwards.
        toolbar(5).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // The latest alert dialog shown anywhere. After a nested dialog closes, this is still the
        // nested one unless another dialog is shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static View find(View view, Predicate<View> match) {
        // Depth-first and preorder: a view is tested before its children, and the first match
        // wins. The result is null when nothing matches.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View find(Dialog dialog, Predicate<View> match) {
        // Searches from the decor view, so the title, custom content and buttons of the dialog are
        // all reached.
        return find(dialog.getWindow().getDecorView(), match);
    }

    private static View text(Dialog dialog, String text) {
        // contentEquals needs the whole text to match exactly, so a row labelled " News" would not
        // match "News".
        return find(dialog, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the row (or its nearest clickable parent) labelled text in the dialog. */
    private static void tap(Dialog dialog, String text) {
        View view = text(dialog, text);
        // The message is the text itself, so a failure names the row that was not found.
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Clicks the label's nearest ancestor that has a click listener. Rows often set the
        // listener on a container rather than on the TextView.
        view.performClick();
        idle();
    }

    private static void tap(String text) {
        tap(dialog(), text);
    }

    private void tap(int label) {
        tap(activity.getString(label));
    }

    /**
     * which is a button constant such as AlertDialog.BUTTON_POSITIVE, whose click handler the
     * dialog runs.
     */
    private static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same and meta state is 0. Going through
        // dispatchTouchEvent lets the view's own touch handling see the event, as a finger would.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private Intent nextActivity() {
        // Removes and returns the next started activity intent, or null when none was started. The
        // privacy tests use null to show that nothing opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is private. The file belongs to the application, so it holds the same values that
        // prefsBefore writes.
        return activity.getSharedPreferences(name, 0);
    }

    private static SharedPreferences prefsBefore(String name) {
        // Needs no activity, so tests can seed stored data before start() reads it.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    // ---- the address bar ----

    @Test
    public void typedAddressLoadsAndTheBarFollowsThePage() {
        start();
        activity.addressBar.setText("example.org/news");
        activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        String url = "https://example.org/news";
        assertEquals(url, web().getLastLoadedUrl());
        assertNull(activity.splash);
        WebView view = activity.webView;
        web().pushEntryToHistory(url);
        client().onPageStarted(view, url, null);
        // Progress below 100 keeps the bar visible. The title's surrounding spaces are trimmed
        // before it is stored.
        chrome().onProgressChanged(view, 40);
        assertEquals(url, activity.addressBar.getText().toString());
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(40, activity.progressBar.getProgress());
        chrome().onReceivedTitle(view, " News ");
        assertEquals("News", activity.currentPageTitle);
        chrome().onProgressChanged(view, 100);
        client().onPageFinished(view, url);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        // With a single history entry there is nowhere to go back to. After page() adds a second
        // entry, back is enabled and forward stays disabled.
        assertFalse(activity.backButton.isEnabled());
        page("https://example.org/sport");
        assertTrue(activity.backButton.isEnabled());
        assertFalse(activity.forwardButton.isEnabled());
        assertEquals("https://example.org/sport", activity.addressBar.getText().toString());
    }

    @Test
    public void textThatIsNoAddressIsSearchedAndTheShownPageReloadsFromTheNetwork() {
        start();
        page("https://example.org/");
        String[][] cases = {
                {"cats and dogs", MainActivity.SEARCH_URL + "cats%20and%20dogs"},
                {"cats", MainActivity.SEARCH_URL + "cats"},
                {"HTTP://Example.org/a", "HTTP://Example.org/a"},
                {"about:blank", "about:blank"},
                {"  news.example.com/x?y=1 ", "https://news.example.com/x?y=1"},
        };
        for (String[] c : cases) {
            activity.addressBar.setText(c[0]);
            activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals(c[0], c[1], web().getLastLoadedUrl());
        }
        // Submitting the URL already shown reloads it instead of loading it again. NO_CACHE holds
        // only until the next load is reported, after which forceReload is cleared and the mode is
        // back to LOAD_DEFAULT.
        activity.addressBar.setText("https://example.org/");
        activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(1, web().getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.getSettings().getCacheMode());
        shown("https://example.org/");
        assertFalse(activity.forceReload);
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.getSettings().getCacheMode());
    }

    // ---- back and forward ----

    @Test
    public void backAndForwardRestoreTheScrollPositionOfEachPage() {
        start();
        String first = "https://example.org/list";
        String second = "https://example.org/item";
        page(first);
        // Loading the second page stores the first page's scroll offset, 700, under the first
        // page's URL.
        activity.webView.scrollTo(0, 700);
        page(second);
        activity.webView.scrollTo(0, 0);
        assertEquals(Integer.valueOf(700), activity.scrollPositions.get(first));
        activity.backButton.performClick();
        // The back button runs a script before navigating; answering it with null lets the
        // navigation go on. History moves use LOAD_CACHE_ELSE_NETWORK, so the earlier page comes
        // from cache where it can.
        answer(null);
        assertEquals(first, activity.webView.getUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.webView.getSettings().getCacheMode());
        shown(first);
        // The offset is restored by delayed work, so 3000 ms of fake time pass before scrollY is
        // 700. By then scrollRestored is false again.
        idleFor(3000);
        assertEquals(700, activity.webView.getScrollY());
        assertFalse(activity.scrollRestored);
        assertTrue(activity.forwardButton.isEnabled());
        activity.forwardButton.performClick();
        answer(null);
        assertEquals(second, activity.webView.getUrl());
    }

    // ---- tabs ----

    @Test
    public void tabsOpenSwitchAndClose() {
        start();
        page("https://example.org/one");
        BrowserTab first = activity.tabs.current;
        activity.tabsButton.performClick();
        // The label is a full-width plus sign, two spaces and the string. A new tab loads
        // about:blank and opens the address bar for editing, and the tabs button shows the count,
        // "2".
        tap("＋  " + activity.getString(R.string.browser_new_tab));
        assertEquals(2, activity.tabs.entries.size());
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertTrue(activity.addressEditing);
        assertEquals("2", activity.tabsButton.getText().toString());
        page("https://example.org/two");
        // Back to the first tab from the tabs dialog.
        activity.tabsButton.performClick();
        tap("https://example.org/one");
        assertTrue(activity.tabs.isActiveTab(first));
        assertEquals("https://example.org/one", activity.addressBar.getText().toString());
        // A page opens a window on a tap: it becomes a child tab right after its parent.
        WebView parent = activity.webView;
        // The message carries the WebViewTransport. The app must put the new tab's WebView into it
        // for the page's new window to load there.
        Message message = Message.obtain(new Handler(getMainLooper()));
        message.obj = parent.new WebViewTransport();
        // A request made with a user gesture is accepted. The child tab goes to index 1, right
        // after its parent at index 0.
        assertTrue(chrome().onCreateWindow(parent, false, true, message));
        assertEquals(1, activity.tabs.entries.indexOf(activity.tabs.current));
        assertEquals(activity.webView, ((WebView.WebViewTransport) message.obj).getWebView());
        // The same request without a user gesture, asked of the parent's chrome client, is refused
        // with false.
        assertFalse(shadowOf(parent).getWebChromeClient().onCreateWindow(parent, false, false, Message.obtain()));
        // The child page closes its window.
        chrome().onCloseWindow(activity.webView);
        assertEquals(2, activity.tabs.entries.size());
        assertTrue(activity.tabs.isActiveTab(first));
        // The second tab is closed with its × in the dialog.
        activity.tabsButton.performClick();
        // The close button has no text of its own. It is found by a content description that ends
        // with its tab's URL.
        View close = find(dialog(), v -> String.valueOf(v.getContentDescription()).endsWith("https://example.org/two"));
        close.performClick();
        idle();
        assertEquals(Collections.singletonList(first), activity.tabs.entries);
        assertEquals("1", activity.tabsButton.getText().toString());
    }

    // ---- favourites ----

    @Test
    public void favouritesToggleListGroupedEditAndDelete() {
        start();
        page("https://a.example.co.uk/1");
        more();
        // Toggling updates both the store and the toolbar icon: the filled bookmark drawable marks
        // the page as a favourite, the plain one marks that it is not.
        tap(R.string.favorite);
        assertEquals(activity.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.bookmarkStore.isFavorite("https://a.example.co.uk/1"));
        assertEquals(R.drawable.ic_bookmark_filled, shadowOf(activity.favoriteButton.getDrawable()).getCreatedFromResId());
        more();
        tap(R.string.unfavorite);
        assertEquals(R.drawable.ic_bookmark, shadowOf(activity.favoriteButton.getDrawable()).getCreatedFromResId());
        more();
        tap(R.string.favorite);
        page("https://b.example.co.uk/2");
        more();
        tap(R.string.favorite);
        // The favourites page: both pages in one group of their registrable domain.
        activity.favoriteButton.performClick();
        idle();
        AlertDialog list = dialog();
        // Pages are grouped under their registrable domain. A group's rows stay hidden until its
        // header is tapped, so the URL appears only after the tap.
        assertNotNull(text(list, "example.co.uk"));
        assertNull(text(list, "https://a.example.co.uk/1"));
        tap("example.co.uk");
        assertNotNull(text(list, "https://a.example.co.uk/1"));
        // Edit the first one's name.
        find(list, v -> activity.getString(R.string.edit_bookmark).contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        idle();
        AlertDialog edit = dialog();
        ((EditText) find(edit, v -> v instanceof EditText)).setText("Second page");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Second page", activity.bookmarkStore.getFavorites().get(0).title);
        assertFalse(edit.isShowing());
        assertEquals(activity.getString(R.string.bookmark_updated), ShadowToast.getTextOfLatestToast());
        // The favourites page comes back with the new name; delete it from there.
        list = dialog();
        assertTrue(list.isShowing());
        tap("example.co.uk");
        assertNotNull(text(list, "Second page"));
        find(list, v -> activity.getString(R.string.delete_bookmark).contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        idle();
        // A delete asks for confirmation. The positive button removes the entry.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, activity.bookmarkStore.getFavorites().size());
        assertEquals("https://a.example.co.uk/1", activity.bookmarkStore.getFavorites().get(0).url);
        // The page shown is no favourite any more: the favourites page's toggle adds it again.
        find(list, v -> v instanceof android.widget.Button && activity.getString(R.string.favorite_current_page).contentEquals(((TextView) v).getText())).performClick();
        idle();
        assertTrue(activity.bookmarkStore.isFavorite(activity.currentPageUrl));
        assertEquals(activity.getString(R.string.favorite_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesAreGroupedByRegistrableDomainOfThePublicSuffixList() {
        start();
        String[] urls = {
                "https://m.shop.example.co.uk/a", "https://example.co.uk/b", "https://x.github.io/", "https://y.github.io/",
                "http://10.0.0.1/a", "http://10.0.0.1/b", "https://x.a.b.kawasaki.jp/", "https://y.a.b.kawasaki.jp/",
                "https://www.city.kawasaki.jp/", "https://news.city.kawasaki.jp/",
        };
        // Ten favourites, added in this order, build the list read below.
        for (String url : urls) activity.bookmarkStore.addFavorite("t", url);
        page("https://example.org/");
        activity.favoriteButton.performClick();
        idle();
        BookmarkListView list = (BookmarkListView) find(dialog(), v -> v instanceof BookmarkListView);
        List<String> groups = new ArrayList<>();
        List<String> single = new ArrayList<>();
        // A group row's first child is a TextView holding the domain. A single-entry row's first
        // child is a layout whose second child holds the URL.
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (row.getChildAt(0) instanceof TextView) groups.add(((TextView) row.getChildAt(0)).getText().toString());
            else single.add(((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).getText().toString());
        }
        // *.kawasaki.jp is a wildcard rule and !city.kawasaki.jp its exception.
        assertEquals(List.of("city.kawasaki.jp", "a.b.kawasaki.jp", "10.0.0.1", "example.co.uk"), groups);
        // github.io is itself a public suffix, so each github.io host is its own domain with one
        // bookmark, and each is listed as a single row, newest first.
        assertEquals(List.of("https://y.github.io/", "https://x.github.io/"), single);
    }

    // ---- history ----

    @Test
    public void visitedPagesAreListedInHistoryOpenedAndCleared() {
        start();
        page("https://example.org/a");
        page("https://example.org/b");
        more();
        tap(R.string.history);
        AlertDialog history = dialog();
        assertNotNull(text(history, "https://example.org/a"));
        // Opening an entry loads it in the current tab and closes the history dialog.
        tap("https://example.org/a");
        assertEquals("https://example.org/a", web().getLastLoadedUrl());
        assertFalse(history.isShowing());
        more();
        tap(R.string.settings);
        tap(R.string.clear_browsing_history);
        // After confirmation the store's history is emptied and the WebView's back list is cleared
        // as well.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.bookmarkStore.getHistory().isEmpty());
        assertTrue(web().wasClearHistoryCalled());
        assertEquals(activity.getString(R.string.browsing_history_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsTheNewest200OnceEachAndNotTheExcludedHost() throws Exception {
        JSONArray stored = new JSONArray();
        // Seeds 200 entries, 204 down to 5, newest first, with time equal to the number.
        for (int i = 204; i >= 5; i--) stored.put(new JSONObject().put("title", "p" + i).put("url", "https://example.org/" + i).put("time", i));
        prefsBefore("browser_data").edit().putString("history", stored.toString()).commit();
        start();
        // The new page 3 makes 201 entries, so the oldest, 5, is dropped. Revisiting 204 moves it
        // to the top without a second copy. The media.example page is not recorded at all. The
        // result is 204, 3, 203 and so on down to 6: 200 entries.
        page("https://example.org/3");
        page("https://example.org/204");
        page("https://media.example/video");
        List<Bookmark> history = activity.bookmarkStore.getHistory();
        assertEquals(200, history.size());
        assertEquals("https://example.org/204", history.get(0).url);
        assertEquals("https://example.org/3", history.get(1).url);
        assertEquals("https://example.org/203", history.get(2).url);
        assertEquals("https://example.org/6", history.get(199).url);
        assertEquals(1, history.stream().filter(b -> b.url.equals("https://example.org/204")).count());
    }

    // ---- links found on a page ----

    @Test
    public void linksFoundOnAPageAreListedAndOneIsDownloaded() throws Exception {
        server = new LocalServer();
        // The file is 1000 zero bytes served as video/mp4, whose size the list later shows as
        // "1000 B".
        server.file("/media/clip.mp4", new byte[1000], "video/mp4", true);
        String pageUrl = server.url("/watch");
        String video = server.url("/media/clip.mp4");
        String stream = server.url("/live/index.m3u8");
        start();
        page(pageUrl);
        // The page's own request for the video reaches the tab's registry and the button.
        client().shouldInterceptRequest(activity.webView, request(video, false));
        idle();
        assertEquals(1, activity.detectedVideos.findByPageUrl(pageUrl).size());
        assertTrue(String.valueOf(activity.detectFab.getContentDescription()).endsWith("(1)"));
        // A tap on the button scans the page, which also lists a playing stream.
        touch(activity.detectFab, MotionEvent.ACTION_DOWN, 700, 300);
        touch(activity.detectFab, MotionEvent.ACTION_UP, 700, 300);
        JSONObject context = new JSONObject().put("pageUrl", pageUrl).put("matched", true).put("title", "Clip title");
        JSONArray sources = new JSONArray().put(new JSONObject().put("url", stream).put("confirmed", true).put("poster", ""));
        // The scan reports an HLS stream, which joins the intercepted video: two entries for the
        // page.
        answer(new JSONObject().put("context", context).put("sources", sources).toString());
        assertEquals(2, activity.detectedVideos.findByPageUrl(pageUrl).size());
        idleFor(1500);
        // The list fills in sizes fetched from the local server on another thread, so the test
        // waits in real time until the clip's row is shown.
        waitFor(() -> text(dialog(), "clip.mp4") != null);
        AlertDialog list = dialog();
        assertNotNull(text(list, "1000 B"));
        assertNotNull(text(list, "HLS"));
        tap("clip.mp4");
        assertFalse(list.isShowing());
        // Choosing a link closes the list and runs a script for the page context. The title it
        // returns names the file, "My clip" plus the link's .mp4 extension.
        answer(new JSONObject().put("pageUrl", pageUrl).put("title", "My clip").put("matched", true).toString());
        ArrayList<DownloadRecord> records = new VideoDatabase(activity, 7).getAll();
        assertEquals(1, records.size());
        DownloadRecord record = records.get(0);
        assertEquals(video, record.url);
        assertEquals(pageUrl, record.pageUrl);
        assertEquals("My clip", record.pageTitle);
        assertEquals("My clip.mp4", record.fileName);
        assertEquals(1000, record.totalBytes);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The download service receives the new record's id, and the downloads screen is opened
        // next.
        assertEquals(record.id, service.getLongExtra("download_id", 0));
        assertEquals(DownloadActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void theFloatingButtonIsDraggedAndKeepsItsPlace() {
        start();
        idle();
        View fab = activity.detectFab;
        float x = fab.getX();
        float y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, 300, 300);
        touch(fab, MotionEvent.ACTION_MOVE, 200, 400);
        touch(fab, MotionEvent.ACTION_UP, 200, 400);
        // The button moves by the finger's offset: from (300,300) to (200,400) is −100 on x and
        // +100 on y. No dialog is shown, so a drag does not scan.
        assertEquals(x - 100, fab.getX(), 0.01);
        assertEquals(y + 100, fab.getY(), 0.01);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A slow drag, each move under 8 px, is a drag too and scans nothing.
        touch(fab, MotionEvent.ACTION_DOWN, 200, 400);
        // Three 5 px moves reach 15 px from the down point, and the gesture still ends as a drag.
        for (int i = 1; i <= 3; i++) touch(fab, MotionEvent.ACTION_MOVE, 200 + 5 * i, 400);
        touch(fab, MotionEvent.ACTION_UP, 215, 400);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Dragging past the edge stops at the root's border.
        touch(fab, MotionEvent.ACTION_DOWN, 0, 0);
        touch(fab, MotionEvent.ACTION_MOVE, 5000, -5000);
        touch(fab, MotionEvent.ACTION_UP, 5000, -5000);
        // An offset far past the edges is clamped inside the root: x at most the root width minus
        // the button width, y no less than 0.
        assertEquals(activity.rootLayout.getWidth() - fab.getWidth(), fab.getX(), 0.01);
        assertEquals(0, fab.getY(), 0.01);
        // A new start places the button where it was left.
        MainActivity again = start();
        idle();
        // The position saved in the floating_button preferences is read back by the new screen.
        assertEquals(again.rootLayout.getWidth() - again.detectFab.getWidth(), again.detectFab.getX(), 0.01);
        assertEquals(0, again.detectFab.getY(), 0.01);
        assertEquals(fab.getX(), prefs("floating_button").getFloat("x", -1), 0.01);
    }

    // ---- files a page offers ----

    @Test
    public void aFileAPageOffersIsRecordedAndStarted() {
        start();
        page("https://files.example/list");
        // A non-video file becomes a record marked otherFile. The name comes from the
        // Content-Disposition filename, and the page shown at the time, the user agent, the MIME
        // type and the size are kept with it.
        web().getDownloadListener().onDownloadStart("https://files.example/get?id=3", "UA/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        ArrayList<DownloadRecord> records = new VideoDatabase(activity, 7).getAll();
        assertEquals(1, records.size());
        DownloadRecord record = records.get(0);
        assertTrue(record.otherFile);
        assertEquals("report.pdf", record.fileName);
        assertEquals("application/pdf", record.mimeType);
        assertEquals(2048, record.totalBytes);
        assertEquals("https://files.example/list", record.pageUrl);
        assertEquals("UA/1", record.userAgent);
        assertEquals(record.id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getLongExtra("download_id", 0));
        assertEquals(activity.getString(R.string.added_to_download_list), ShadowToast.getTextOfLatestToast());
        // A video the WebView offers goes to the page's links instead.
        web().getDownloadListener().onDownloadStart("https://files.example/movie", "UA/1", null, "video/mp4", 10);
        assertEquals(1, activity.detectedVideos.findByPageUrl("https://files.example/list").size());
        assertEquals(1, new VideoDatabase(activity, 7).getAll().size());
    }

    // ---- privacy password ----

    @Test
    public void privacyPasswordIsSetAndGuardsTheDownloads() {
        prefsBefore("settings").edit().putBoolean("new_download", true).commit();
        start();
        // The seeded new_download flag shows the badge on the downloads button.
        assertEquals(View.VISIBLE, activity.downloadBadge.getVisibility());
        more();
        tap(R.string.privacy_password);
        AlertDialog settings = dialog();
        ((Switch) find(settings, v -> v instanceof Switch)).setChecked(true);
        EditText password = (EditText) find(settings, v -> v instanceof EditText);
        assertTrue(password.isEnabled());
        // A password that is only spaces is refused with a toast, and the dialog stays open.
        password.setText("  ");
        press(settings, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.set_password_first), ShadowToast.getTextOfLatestToast());
        password.setText("1234");
        press(settings, AlertDialog.BUTTON_POSITIVE);
        assertFalse(settings.isShowing());
        assertTrue(prefs("privacy_lock").getBoolean("enabled", false));
        // The downloads button asks for it.
        ((ViewGroup) toolbar(4)).getChildAt(0).performClick();
        idle();
        AlertDialog unlock = dialog();
        EditText input = (EditText) find(unlock, v -> v instanceof EditText);
        input.setText("0000");
        // A wrong password leaves the unlock dialog open and starts nothing. The right one opens
        // the downloads screen and hides the badge.
        press(unlock, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.incorrect_password), ShadowToast.getTextOfLatestToast());
        assertTrue(unlock.isShowing());
        assertNull(nextActivity());
        input.setText("1234");
        press(unlock, AlertDialog.BUTTON_POSITIVE);
        assertEquals(DownloadActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(View.GONE, activity.downloadBadge.getVisibility());
        // Unlocked for the rest of the session.
        more();
        // No password is asked now: the screen opens directly, with other_files set.
        tap(R.string.other_download_records);
        assertTrue(nextActivity().getBooleanExtra("other_files", false));
    }

    @Test
    public void aForgottenPasswordIsClearedByAKeywordOfAVisitedSite() {
        // The lock is seeded on before start, so the app begins locked.
        prefsBefore("privacy_lock").edit().putBoolean("enabled", true).putString("password", "secret").commit();
        start();
        page("https://www.videosite.example/home");
        page("https://www.somesite.org/page");
        more();
        tap(R.string.other_download_records);
        tap(R.string.forgot_password);
        AlertDialog recover = dialog();
        EditText keyword = (EditText) find(recover, v -> v instanceof EditText);
        // Each row pairs a keyword with the toast it must produce. Each refused keyword leaves the
        // recovery dialog open.
        Object[][] refused = {{"a-b", R.string.invalid_recovery_keyword}, {"Video", R.string.invalid_recovery_keyword},
                {"vdbaivest", R.string.invalid_recovery_keyword}, {"elsewhere", R.string.recovery_website_not_matched},
                {"videosite", R.string.recovery_website_not_matched}};
        for (Object[] c : refused) {
            keyword.setText((String) c[0]);
            press(recover, AlertDialog.BUTTON_POSITIVE);
            assertEquals((String) c[0], activity.getString((Integer) c[1]), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(recover.isShowing());
        keyword.setText("SomeSite");
        press(recover, AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs("privacy_lock").getBoolean("enabled", true));
        assertFalse(prefs("privacy_lock").contains("password"));
        // The confirmation's negative button still shows the disabled toast and opens the
        // other-file records.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.privacy_password_disabled), ShadowToast.getTextOfLatestToast());
        assertTrue(nextActivity().getBooleanExtra("other_files", false));
    }

    // ---- more menu ----

    @Test
    public void moreMenuCopiesTheLinkAndSetsTheLanguage() {
        start();
        page("https://example.org/a");
        more();
        // No upgrade entry is shown in the menu.
        assertNull(text(dialog(), activity.getString(R.string.upgrade_pro)));
        tap(R.string.copy_link);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
        assertEquals("https://example.org/a", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
        more();
        tap(R.string.language);
        // Item 1 stores the English tag, "en".
        shadowOf(dialog()).clickOnItem(1);
        idle();
        assertEquals("en", prefs("app_language").getString("language_tag", null));
        // Each Chinese entry: once the system has recreated the screen, the menu reads in its script.
        String[] settings = {"设置", "設定"};
        for (int i = 0; i < 2; i++) {
            more();
            tap(R.string.language);
            // Items 2 and 3 are the two Chinese entries. After the choice, a new start() builds
            // the screen as the system does after recreating it, and the menu's settings label is
            // then in that entry's script.
            shadowOf(dialog()).clickOnItem(2 + i);
            idle();
            start();
            more();
            assertNotNull(text(dialog(), settings[i]));
        }
    }

    // ---- settings ----

    @Test
    public void settingsClearCacheAndCookiesSetThreadsAndGallerySync() throws Exception {
        start();
        page("https://example.org/a");
        more();
        tap(R.string.settings);
        AlertDialog settings = dialog();
        // The settings show the version "1.0" and the default of 4 threads.
        assertNotNull(text(settings, "1.0"));
        assertNotNull(text(settings, activity.getString(R.string.thread_count, 4)));
        tap(R.string.download_threads);
        // Item 3 of the thread choices stores 8.
        shadowOf(dialog()).clickOnItem(3);
        idle();
        assertEquals(8, prefs("settings").getInt("download_threads", 0));
        assertEquals(activity.getString(R.string.thread_count_set, 8), ShadowToast.getTextOfLatestToast());
        tap(settings, activity.getString(R.string.clear_cache));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(web().wasClearCacheCalled());
        assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
        android.webkit.CookieManager.getInstance().setCookie("https://example.org", "k=v");
        tap(settings, activity.getString(R.string.clear_cookies));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Cookies are cleared on another thread, so the test waits in real time for the toast
        // before checking the cookie store.
        waitFor(() -> activity.getString(R.string.cookies_cleared).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(android.webkit.CookieManager.getInstance().getCookie("https://example.org"));
        Switch sync = (Switch) find(settings, v -> v instanceof Switch);
        sync.setChecked(true);
        assertTrue(prefs("settings").getBoolean("sync_gallery", false));
        // Sync stores its flag at once. The switch is disabled while the videos are copied and
        // enabled again when the copy is done.
        waitFor(sync::isEnabled);
        assertEquals(activity.getString(R.string.videos_synced_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    // ---- privacy policy ----

    @Test
    public void privacyPolicyShowsTheBundledTextOutsidePlayBuilds() throws Exception {
        // The zh-rTW qualifier selects the zh-TW paragraphs of the bundled policy, shown joined by
        // blank lines.
        RuntimeEnvironment.setQualifiers("zh-rTW");
        start();
        more();
        tap(R.string.settings);
        tap(R.string.play_privacy_policy);
        JSONArray tw = new JSONObject(new String(activity.getResources().openRawResource(R.raw.direct_privacy).readAllBytes(), "UTF-8")).getJSONArray("zh-TW");
        List<String> paragraphs = new ArrayList<>();
        for (int i = 0; i < tw.length(); i++) paragraphs.add(tw.getString(i));
        assertNotNull(text(dialog(), String.join("\n\n", paragraphs)));
        assertEquals(activity.getString(R.string.play_privacy_policy), shadowOf(dialog()).getTitle().toString());
    }

    // ---- start page and splash ----

    @Test
    public void theOfficialSiteOpensBehindTheSplashAndFallsBackAfterTheTimeout() {
        start();
        // The first load bypasses the cache while the splash shows the app name and one of
        // CoupletLoader.couplets.
        assertEquals(MainActivity.SITE_URL, web().getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.getSettings().getCacheMode());
        assertNotNull(activity.splash);
        assertNotNull(find(activity.splash, v -> v instanceof TextView && activity.getString(R.string.app_name).contentEquals(((TextView) v).getText())));
        assertNotNull(find(activity.splash, v -> v instanceof TextView && Arrays.asList(CoupletLoader.couplets).contains(((TextView) v).getText().toString())));
        // The splash goes after 3000 ms. The site is still pending 7000 ms later, so the app falls
        // back to HOME_URL with the default cache mode and a toast.
        idleFor(3000);
        assertNull(activity.splash);
        idleFor(7000);
        assertFalse(activity.distributionLoadPending);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.getSettings().getCacheMode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("官网"));
        // A page the user opens meanwhile, typed or from the history or the favourites, stays.
        String[] opened = {"https://example.org/typed", "https://example.org/h", "https://example.org/f"};
        // History and favourites are seeded so each run has an entry to open.
        prefsBefore("browser_data").edit().putString("history", "[{\"title\":\"h\",\"url\":\"" + opened[1] + "\",\"time\":1}]")
                .putString("favorites", "[{\"title\":\"f\",\"url\":\"" + opened[2] + "\",\"time\":1}]").commit();
        // Run 0 types an address, run 1 opens history, run 2 opens favourites, each after the
        // splash and before the fallback fires. After the full 10 s, the user's page is still the
        // last load.
        for (int i = 0; i < 3; i++) {
            start();
            idleFor(3000);
            if (i == 0) {
                activity.addressBar.setText(opened[0]);
                activity.addressBar.onEditorAction(EditorInfo.IME_ACTION_GO);
            } else if (i == 1) {
                more();
                tap(R.string.history);
                tap(opened[1]);
            } else {
                activity.favoriteButton.performClick();
                idle();
                tap(opened[2]);
            }
            idleFor(7000);
            assertEquals(opened[i], web().getLastLoadedUrl());
        }
    }

    @Test
    public void theSplashLinksOpenTheContactPageOrThePlainBrowser() {
        start();
        // Accepting the contact dialog removes the splash and loads the site with #contact.
        find(activity.splash, v -> v instanceof TextView && activity.getString(R.string.contact_us).contentEquals(((TextView) v).getText())).performClick();
        idle();
        assertEquals(activity.getString(R.string.contact_us), shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.splash);
        String contact = MainActivity.SITE_URL + "#contact";
        assertEquals(contact, web().getLastLoadedUrl());
        page(contact);
        // 400 ms after the page is shown, a script scrolls to the element with id contact.
        idleFor(400);
        assertTrue(web().getLastEvaluatedJavascript().contains("getElementById('contact')"));
        start();
        // The plain-browser link opens HOME_URL at once. With no site pending, no fallback toast
        // follows, even 10 s later.
        find(activity.splash, v -> v instanceof TextView && activity.getString(R.string.open_plain_browser).contentEquals(((TextView) v).getText())).performClick();
        assertNull(activity.splash);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        idleFor(10000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAMainFrameFailureOfTheSiteFallsBack() {
        start();
        WebView view = activity.webView;
        client().onPageStarted(view, MainActivity.SITE_URL, null);
        // A failing sub-resource such as the logo keeps the site pending. Only a main-frame error
        // makes the app fall back to HOME_URL.
        client().onReceivedHttpError(view, request(MainActivity.SITE_URL + "logo.png", false), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertTrue(activity.distributionLoadPending);
        client().onReceivedHttpError(view, request(MainActivity.SITE_URL, true), new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        assertFalse(activity.distributionLoadPending);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        // A certificate error is refused, and falls back while the site is pending.
        start();
        boolean[] cancelled = new boolean[1];
        // The handler records cancel(): the app refuses the certificate error and, with the site
        // pending, falls back too.
        client().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        assertEquals(MainActivity.HOME_URL, web().getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("官网"));
    }

    // ---- version check ----

    @Test
    public void aNewerVersionOnTheSitePageIsOfferedOnce() {
        // The installed version is 1.9: 1.10 is newer, number by number.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
        // Versions compare number by number: 10 > 9, so 1.10 is newer than 1.9, although 1.10 is
        // smaller as a decimal.
        start();
        WebView view = activity.webView;
        String site = MainActivity.SITE_URL + "#download";
        web().pushEntryToHistory(site);
        client().onPageStarted(view, site, null);
        client().onPageCommitVisible(view, site);
        // 300 ms after the page becomes visible, the app runs the version script, which reads the
        // app-version data.
        idleFor(300);
        assertTrue(web().getLastEvaluatedJavascript().contains("app-version"));
        answer("{\"version\":\"1.10\",\"download\":\"\"}");
        AlertDialog offer = dialog();
        assertEquals("发现新版本 1.10", shadowOf(offer).getTitle().toString());
        press(offer, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://home.example/", activity.addressBar.getText().toString());
        assertTrue(web().getLastEvaluatedJavascript().startsWith("history.replaceState"));
        // The finished page is checked again: the same version is not offered twice.
        client().onPageFinished(view, site);
        // The finished page asks again. The same version shows no second dialog, so the latest
        // dialog is still the offer.
        answer("{\"version\":\"1.10\",\"download\":\"\"}");
        assertEquals(offer, dialog());
        assertFalse(activity.distributionLoadPending);
        // The site counted as loaded, so no fallback load follows even after 10 s.
        idleFor(10000);
        assertEquals(MainActivity.SITE_URL, web().getLastLoadedUrl());
    }

    // ---- full-screen video and audio ----

    @Test
    public void fullScreenVideoTurnsLandscapeAndNoisyAudioPausesThePage() {
        start();
        page("https://example.org/video");
        AudioManager audio = (AudioManager) activity.getSystemService("audio");
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The custom view is added to rootLayout, and orientation 6 is sensor landscape. Music
        // volume drops from 5 to 0, and the notice view tagged playback_audio_notice explains
        // this.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(video, activity.customView);
        assertEquals(activity.rootLayout, video.getParent());
        assertEquals(6, activity.getRequestedOrientation());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        View content = activity.findViewById(android.R.id.content);
        assertEquals(activity.getString(R.string.initial_speaker_volume_notice), ((TextView) content.findViewWithTag("playback_audio_notice")).getText().toString());
        // A second video is refused while one is shown.
        boolean[] refused = new boolean[1];
        // While one view is shown, another is refused at once through its callback.
        chrome().onShowCustomView(new View(activity), () -> refused[0] = true);
        assertTrue(refused[0]);
        // A noisy-audio broadcast runs a pause script on the page and changes the notice.
        activity.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        idle();
        assertTrue(web().getLastEvaluatedJavascript().contains("m.pause()"));
        assertEquals(activity.getString(R.string.speaker_switch_notice), ((TextView) content.findViewWithTag("playback_audio_notice")).getText().toString());
        // Hiding removes the view, calls its callback, and resets the orientation to -1,
        // unspecified.
        chrome().onHideCustomView();
        assertNull(activity.customView);
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(-1, activity.getRequestedOrientation());
    }

    // ---- pages opened by other screens ----

    @Test
    public void anotherScreenOpensAPageWithoutTheSplash() {
        // An open_url extra loads that page directly, with no splash and no site pending.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_url", "https://example.org/source"));
        assertEquals("https://example.org/source", web().getLastLoadedUrl());
        assertNull(activity.splash);
        assertFalse(activity.distributionLoadPending);
        page("https://example.org/source");
        assertEquals("https://example.org/source", activity.addressBar.getText().toString());
        // Past the 10 s fallback time, the page opened by the other screen is still the last load.
        idleFor(11000);
        assertEquals("https://example.org/source", web().getLastLoadedUrl());
    }
}
