/*
 * A WebViewClient with two roles, chosen by which constructor is used. In scan mode 0, every
 * intercepted request URL goes to a StreamResolver. So do the URLs a page script pulls from video
 * and source elements and from resource timing entries, and a MediaTask is scheduled 5 seconds
 * after the page finishes. In tab mode 1, each request is recorded in the tab's LinkRegistry, and
 * the tab's url and title are kept up to date. For the active tab, the client also updates
 * MainActivity's address bar, history, scroll restoration, cache mode and pending site-load state.
 * The fields are typed Object and cast according to mode.
 */
package app.download;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import audio.RunnableTask;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

public final class BrowserWebClient extends WebViewClient {
    // 0: hidden page scanned for video URLs, 1: a visible browser tab
    public final int mode;
    /**
     * In scan mode, owner holds the WebView reference, target the resolver, helper the handler and
     * extra pendingUrlRef. Both references reach the MediaTask built in onPageFinished.
     */
    public final Object owner;
    public final Object target;
    public final Object helper;
    public final Serializable extra;

    public BrowserWebClient(StreamResolver resolver, Handler handler, AtomicReference pendingUrlRef, AtomicReference webViewRef) {
        mode = 0;
        target = resolver;
        helper = handler;
        extra = pendingUrlRef;
        owner = webViewRef;
    }

    /**
     * Tab role. owner holds the activity, target holds the tab, helper holds its
     * recorder, and extra holds the user agent stored with every recorded link.
     */
    public BrowserWebClient(MainActivity activity, BrowserTab tab, LinkRegistry recorder, String userAgent) {
        mode = 1;
        owner = activity;
        target = tab;
        helper = recorder;
        extra = userAgent;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Scan mode queues every request URL with false. It then returns the default response, so
        // the WebView still loads the request itself.
        if (mode == 0) {
            ((StreamResolver) target).queueUrl(request.getUrl().toString(), false);
            return super.shouldInterceptRequest(view, request);
        }
        BrowserTab current = (BrowserTab) target;
        LinkRegistry recorder = (LinkRegistry) helper;
        // Ignored tabs record nothing. Every other request is stored together with the tab's
        // current url, title and the user agent.
        if (!current.ignored) recorder.addEntry(request.getUrl().toString(), current.url, current.title, (String) extra, false, "");
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap icon) {
        // Scan mode does nothing extra here.
        if (mode != 1) {
            super.onPageStarted(view, url, icon);
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        LinkRegistry recorder = (LinkRegistry) helper;
        if (current.ignored) return;
        // Tab state is reset for the new page, and recorded links are cleared so that links from
        // the previous page do not carry over.
        current.url = url == null ? "" : url;
        current.title = "";
        current.titleLoaded = false;
        recorder.clear();
        // Everything below applies only to the active tab.
        if (!activity.tabs.isActiveTab(current)) return;
        // The scroll offset of the page being left is saved under its URL. Nothing is saved during
        // history navigation or when the page is at the top (offset 0).
        if (!activity.navigatingHistory && !activity.currentPageUrl.isEmpty() && view.getScrollY() > 0) {
            activity.scrollPositions.put(activity.currentPageUrl, view.getScrollY());
        }
        // A scroll restore that is still pending from an earlier history load is cancelled.
        // Bumping navigationCount moves it past the id that was given to the ScrollRestoreTasks.
        if (activity.scrollRestored && !activity.navigatingHistory) {
            activity.scrollRestored = false;
            activity.navigationCount++;
        }
        // Marks that the forced reload has reached the network. onPageFinished and onReceivedError
        // check this flag before restoring the default cache mode.
        if (activity.forceReload) activity.reloadingFromNetwork = true;
        activity.currentPageUrl = url;
        // The address bar is left alone while the user is editing it, and about:blank is shown as
        // empty.
        if (!activity.addressEditing) activity.addressBar.setText("about:blank".equals(url) ? "" : url);
        activity.currentPageTitle = "";
        activity.pageCheckPending = false;
        recorder.clear();
        activity.updateNavButtons();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        if (mode != 1) return;
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        LinkRegistry recorder = (LinkRegistry) helper;
        if (current.ignored) return;
        // This callback also reports URL changes that arrive without onPageStarted. The tab is
        // only reset when sameUrl says the URL really differs.
        boolean changed = !MainActivity.sameUrl(current.url, url);
        if (changed) {
            current.url = url == null ? "" : url;
            current.title = "";
            current.titleLoaded = false;
            recorder.clear();
        }
        // onPageNavigate is called only for the active tab, and only when the URL differs from
        // currentPageUrl. After onPageStarted has already set that URL, the same load does not
        // trigger it a second time.
        if (activity.tabs.isActiveTab(current) && url != null && !MainActivity.sameUrl(activity.currentPageUrl, url)) activity.onPageNavigate(view, url);
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        if (mode == 0) {
            // The script mutes and starts each video. It collects the first source of each video
            // or source element that is not a blob: URL, adds every resource timing entry name,
            // and returns the list as JSON to the resolver. The same script runs again in
            // onPageFinished, which catches sources that appear later.
            view.evaluateJavascript("(() => {const v=Array.from(document.querySelectorAll('video'));v.forEach(e=>{e.muted=true;const p=e.play();if(p&&p.catch)p.catch(()=>{});});const u=Array.from(document.querySelectorAll('video,source')).map(e=>[e.currentSrc,e.src,e.getAttribute('src'),e.getAttribute('data-src'),e.getAttribute('data-original')].find(u=>u&&!u.startsWith('blob:'))).filter(u=>u&&!u.startsWith('blob:'));try{performance.getEntriesByType('resource').forEach(e=>u.push(e.name));}catch(e){}return JSON.stringify(u);})();",
                    new ResultCallback(0, (StreamResolver) target));
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        if (!activity.tabs.isActiveTab(current)) return;
        // This branch runs only when the self-update resource flag is on, a site load is pending
        // and the URL is on the site host. It cancels the cache timeout and runs RunnableTask 17
        // after 300 ms.
        if (activity.getResources().getBoolean(R.bool.distribution_self_update) && activity.distributionLoadPending && MainActivity.isSiteHost(activity, url)) {
            activity.mainHandler.removeCallbacks(activity.cacheTimeoutRunnable);
            view.postDelayed(new RunnableTask(this, view, 17), 300L);
        }
        super.onPageCommitVisible(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (mode == 0) {
            StreamResolver resolver = (StreamResolver) target;
            view.evaluateJavascript("(() => {const v=Array.from(document.querySelectorAll('video'));v.forEach(e=>{e.muted=true;const p=e.play();if(p&&p.catch)p.catch(()=>{});});const u=Array.from(document.querySelectorAll('video,source')).map(e=>[e.currentSrc,e.src,e.getAttribute('src'),e.getAttribute('data-src'),e.getAttribute('data-original')].find(u=>u&&!u.startsWith('blob:'))).filter(u=>u&&!u.startsWith('blob:'));try{performance.getEntriesByType('resource').forEach(e=>u.push(e.name));}catch(e){}return JSON.stringify(u);})();",
                    new ResultCallback(0, resolver));
            Handler handler = (Handler) helper;
            AtomicReference firstReference = (AtomicReference) extra;
            AtomicReference secondReference = (AtomicReference) owner;
            // The finish task runs 5000 ms after load, so late requests still reach queueUrl
            // before it.
            handler.postDelayed(new MediaTask(firstReference, secondReference, view, resolver, 1), 5000L);
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        LinkRegistry recorder = (LinkRegistry) helper;
        // Ignored tabs skip all of the finish handling.
        if (current.ignored) return;
        current.url = url == null ? "" : url;
        current.title = view.getTitle() == null ? "" : view.getTitle().trim();
        recorder.setTitle(current.title);
        // History is recorded for every tab that is not ignored, whether or not it is active.
        activity.bookmarkStore.addHistory(current.title, current.url);
        // A window flag makes sure the hook is installed only once per page. After that, any
        // pushState, replaceState or popstate that changes location.href clears the resource
        // timing buffer, so later entries belong to the new in-page URL.
        view.evaluateJavascript("(()=>{try{if(window.__jiangeSpaHistoryInstalled)return;window.__jiangeSpaHistoryInstalled=true;"
                + "const clear=()=>{try{if(window.performance){performance.clearResourceTimings();window.__jiangeResourceEpoch=performance.now();}}catch(e){}};"
                + "['pushState','replaceState'].forEach(name=>{const original=history[name];if(typeof original!=='function')return;"
                + "history[name]=function(){const before=location.href;const result=original.apply(this,arguments);if(location.href!==before)clear();return result;};});"
                + "window.addEventListener('popstate',clear,true);}catch(e){}})()", null);
        // Called here with false for every tab, and again below with navigatingHistory for the
        // active tab.
        MainActivity.injectScrollRestore(activity, view, false);
        // The rest of this method applies only to the active tab.
        if (!activity.tabs.isActiveTab(current)) return;
        activity.currentPageUrl = url;
        activity.currentPageTitle = view.getTitle() == null ? "" : view.getTitle().trim();
        recorder.setTitle(activity.currentPageTitle);
        if (!activity.addressEditing) activity.addressBar.setText("about:blank".equals(url) ? "" : url);
        activity.updateNavButtons();
        // For the document and, recursively, each frame it can read, the script sets volume 1 on
        // playing, unmuted media below 0.999. It also adds a capture-phase play listener, once per
        // document, that does the same on later plays. Frames it cannot read throw, and the catch
        // skips them.
        String volumeScript = "(()=>{const install=d=>{try{if(!d)return;"
            + "if(!d.__jiangeMediaVolume){d.__jiangeMediaVolume=true;"
            + "const full=e=>{const m=e&&e.target;if(m&&/^(VIDEO|AUDIO)$/.test(m.tagName)&&!m.muted&&m.volume<.999)m.volume=1;};"
            + "d.addEventListener('play',full,true);}"
            + "d.querySelectorAll('video,audio').forEach(m=>{if(!m.paused&&!m.muted&&m.volume<.999)m.volume=1;});"
            + "d.querySelectorAll('iframe,frame').forEach(f=>{try{install(f.contentDocument);}catch(e){}});}catch(e){}};install(document);})()";
        view.evaluateJavascript(volumeScript, null);
        activity.scheduleVideoScans(url);
        MainActivity.injectScrollRestore(activity, view, activity.navigatingHistory);
        // A history load with restoreScrollY at 0 or below has nothing to restore.
        if (activity.navigatingHistory) {
            final int targetY = activity.restoreScrollY;
            if (targetY <= 0) {
                activity.scrollRestored = false;
            } else {
                activity.scrollRestored = true;
                final int navigationId = ++activity.navigationCount;
                // Six ScrollRestoreTasks share the same new navigationId and run at 0 to 2600 ms.
                // Only the 2600 ms task is flagged as last.
                final int[] delays = {0, 120, 350, 800, 1500, 2600};
                for (int index = 0; index < delays.length; index++) {
                    final boolean last = index == delays.length - 1;
                    view.postDelayed(new ScrollRestoreTask(activity, navigationId, view, targetY, last, url), delays[index]);
                }
            }
            activity.navigatingHistory = false;
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // When the pending site load finishes, the timeout is cancelled and the default cache mode
        // is restored. On the site host, the app-version and app-download-url meta tags are read;
        // when a tag is missing its value is empty, giving {"version":"","download":""}.
        if (activity.distributionLoadPending) {
            activity.distributionLoadPending = false;
            activity.mainHandler.removeCallbacks(activity.cacheTimeoutRunnable);
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            if (activity.getResources().getBoolean(R.bool.distribution_self_update) && MainActivity.isSiteHost(activity, url)) {
                if (activity.getResources().getBoolean(R.bool.distribution_self_update)) {
                    String sourceScript = "(()=>JSON.stringify({version:(document.querySelector('meta[name=\"app-version\"]')||{}).content||'',"
                        + "download:(document.querySelector('meta[name=\"app-download-url\"]')||{}).content||''}))()";
                    view.evaluateJavascript(sourceScript, new VersionCheckCallback(activity, view));
                }
            }
        }
        // The forced reload has completed, so both flags are cleared and the cache mode of
        // activity.webView goes back to default.
        if (activity.forceReload && activity.reloadingFromNetwork) {
            activity.forceReload = false;
            activity.reloadingFromNetwork = false;
            activity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // A site-host URL whose fragment is exactly "contact" runs RunnableTask 16 after 350 ms.
        if (activity.getResources().getBoolean(R.bool.distribution_self_update)
            && MainActivity.isSiteHost(activity, url)
            && "contact".equals(Uri.parse(url).getFragment())) {
            view.postDelayed(new RunnableTask(url, view, 16), 350L);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (mode != 1) {
            super.onReceivedError(view, request, error);
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        if (!activity.tabs.isActiveTab(current)) return;
        // A main-frame failure during a forced network reload clears the same flags as
        // onPageFinished does, so the cache mode does not stay forced.
        if (request.isForMainFrame() && activity.reloadingFromNetwork && activity.forceReload && activity.reloadingFromNetwork) {
            activity.forceReload = false;
            activity.reloadingFromNetwork = false;
            activity.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // A failed history load cancels any pending scroll restore by bumping navigationCount, and
        // restores the default cache mode.
        if (request.isForMainFrame() && activity.navigatingHistory) {
            activity.navigatingHistory = false;
            activity.scrollRestored = false;
            activity.navigationCount++;
            view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        if (request.isForMainFrame() && activity.distributionLoadPending) activity.fallbackToDefaultHome("官网暂时无法访问，已进入普通浏览器");
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (mode != 1) {
            super.onReceivedHttpError(view, request, response);
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        if (!activity.tabs.isActiveTab(current)) return;
        // Only main-frame statuses of 400 or above trigger the fallback. For example, 404 falls
        // back, but a 3xx response does not.
        if (request.isForMainFrame() && activity.distributionLoadPending && response.getStatusCode() >= 400) activity.fallbackToDefaultHome("官网暂时无法访问，已进入普通浏览器");
        super.onReceivedHttpError(view, request, response);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (mode != 1) {
            super.onReceivedSslError(view, handler, error);
            return;
        }
        MainActivity activity = (MainActivity) owner;
        BrowserTab current = (BrowserTab) target;
        // Tab mode cancels every SSL error, which stops that load. The fallback page is shown only
        // for the active tab while a site load is pending.
        handler.cancel();
        if (activity.tabs.isActiveTab(current) && activity.distributionLoadPending) activity.fallbackToDefaultHome("官网安全连接失败，已进入普通浏览器");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Scan mode never overrides navigation, so the WebView follows every URL itself.
        if (mode == 0) return false;
        MainActivity activity = (MainActivity) owner;
        // Returning true stops the WebView from loading the URL. That happens when a dial intent
        // was handled or an external scheme was blocked.
        return MainActivity.handleDialIntent(activity, view, request.getUrl().toString(), request.hasGesture())
            || MainActivity.blockExternalScheme(activity, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (mode != 1) return super.shouldOverrideUrlLoading(view, url);
        MainActivity activity = (MainActivity) owner;
        // This String overload has no gesture information, so it is passed as true.
        return MainActivity.handleDialIntent(activity, view, url, true) || MainActivity.blockExternalScheme(activity, url);
    }
}
