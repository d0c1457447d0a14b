/*
 * Deferred page-scan step for MainActivity. Each run checks that its WebView is still the active
 * one and that the activity is alive before scanning the page for videos. Action 0 also requires
 * the page URL to be unchanged, and it injects a media-volume script.
 */
package app.download;

import android.webkit.WebView;

import com.lannetra.videoload.MainActivity;

public final class PageScriptRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final WebView webView;
    public final String url;

    public PageScriptRunnable(MainActivity activity, WebView webView, String url, int action) {
        this.action = action;
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                // Stale posts are dropped. A tab switch, a destroyed activity, or a URL that no
                // longer matches by MainActivity.sameUrl makes the run a no-op.
                if (this.webView == this.activity.webView && !this.activity.isDestroyed() && MainActivity.sameUrl(this.url, this.activity.webView.getUrl())) {
                    this.activity.scanPageVideos(this.url);
                    // The script sets unmuted audio and video below full volume to 1, both for
                    // playing elements now and on later play events. It recurses into frames whose
                    // documents are reachable. A marker property stops the play listener from
                    // being added twice to the same document, and errors such as cross-origin
                    // frame access are swallowed.
                    this.activity.webView.evaluateJavascript("(()=>{const install=d=>{try{if(!d)return;if(!d.__acmeMediaVolume){d.__acmeMediaVolume=true;const full=e=>{const m=e&&e.target;if(m&&/^(VIDEO|AUDIO)$/.test(m.tagName)&&!m.muted&&m.volume<.999)m.volume=1;};d.addEventListener('play',full,true);}d.querySelectorAll('video,audio').forEach(m=>{if(!m.paused&&!m.muted&&m.volume<.999)m.volume=1;});d.querySelectorAll('iframe,frame').forEach(f=>{try{install(f.contentDocument);}catch(e){}});}catch(e){}};install(document);})()", null);
                    return;
                }
                return;
            case 1:
                if (this.webView == this.activity.webView && !this.activity.isDestroyed()) {
                    this.activity.scanPageVideos(this.url);
                    return;
                }
                return;
            default:
                if (this.webView == this.activity.webView && !this.activity.isDestroyed()) {
                    this.activity.scanPageVideos(this.url);
                    return;
                }
                return;
        }
    }
}
