/*
 * Runs one of four jobs, picked by the kind given at construction, and casts the four untyped
 * fields to whatever that job needs. If a field's type does not match, run throws
 * ClassCastException. Kind 0 shows a cached thumbnail or queues a frame grab. Kind 1 collects
 * video URLs from a page, and kind 2 refreshes the title and history for a loaded page. Any other
 * kind builds a TS timestamp index, shares it through a bounded cache, and posts the outcome for
 * each holder waiting in the queue to the main handler.
 */
package app.download;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.MainActivity;

import tasks.CallbackTask;
import audio.RunnableTask;

import java.io.File;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;

public final class MediaTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object data;
    public final Object state;

    public MediaTask(Object owner, Object target, Object data, Object state, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.data = data;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DownloadActivity activity = (DownloadActivity) owner;
                ImageView view = (ImageView) target;
                Bitmap cached = (Bitmap) data;
                DownloadRecord record = (DownloadRecord) state;

                // A destroyed activity or a detached view means the row is gone, so nothing is
                // drawn.
                if (activity.isDestroyed() || !view.isAttachedToWindow()) return;

                // A cached bitmap fills the view edge to edge, which is why the padding is cleared
                // and the image cropped.
                if (cached != null) {
                    view.setPadding(0, 0, 0, 0);
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageBitmap(cached);
                } else if (!(record.contentUri + record.localPath).isEmpty()) {
                    ExecutorService executor = BackgroundExecutor.executor;
                    Context appContext = view.getContext().getApplicationContext();
                    view.post(new FrameThumbnailTask(view, record, appContext));
                }
                break;
            }
            case 1: {
                AtomicReference<?> active = (AtomicReference<?>) owner;
                AtomicReference<?> webViewRef = (AtomicReference<?>) target;
                WebView webView = (WebView) data;
                StreamResolver resolver = (StreamResolver) state;

                // This skips the run if a result has already been set or if the shared reference
                // now points to a different WebView, so a stale page cannot report.
                if (active.get() != null || webViewRef.get() != webView) return;

                // The script mutes and starts every video, then picks for each video or source the
                // first non-blob URL among its current, attribute and lazy-load sources. It adds
                // every resource-timing entry name and returns the list as a JSON string.
                String js = "(() => {const v=Array.from(document.querySelectorAll('video'));v.forEach(e=>{e.muted=true;const p=e.play();if(p&&p.catch)p.catch(()=>{});});const u=Array.from(document.querySelectorAll('video,source')).map(e=>[e.currentSrc,e.src,e.getAttribute('src'),e.getAttribute('data-src'),e.getAttribute('data-original')].find(u=>u&&!u.startsWith('blob:'))).filter(u=>u&&!u.startsWith('blob:'));try{performance.getEntriesByType('resource').forEach(e=>u.push(e.name));}catch(e){}return JSON.stringify(u);})();";
                // The JSON result goes to a ResultCallback built with kind 0 and this resolver.
                webView.evaluateJavascript(js, new ResultCallback(0, resolver));
                break;
            }
            case 2: {
                MainActivity activity = (MainActivity) owner;
                WebView webView = (WebView) target;
                String expectedUrl = (String) data;
                BrowserTab entry = (BrowserTab) state;

                // Both checks drop callbacks for a WebView that has been replaced or for a page
                // that has since moved to another URL.
                if (webView != activity.webView || activity.isDestroyed()) return;
                if (!MainActivity.sameUrl(webView.getUrl(), expectedUrl)) return;

                String title = webView.getTitle();
                // A null title becomes an empty string, so the tab, the video list and the history
                // entry below all get the same non-null, trimmed value.
                activity.currentPageTitle = title == null ? "" : title.trim();
                entry.title = activity.currentPageTitle;
                activity.detectedVideos.setTitle(activity.currentPageTitle);
                activity.bookmarkStore.addHistory(activity.currentPageTitle, expectedUrl);

                // The script adds a capture-phase play listener once per document, guarded by a
                // flag. It raises unmuted media below 0.999 volume to full volume and repeats this
                // in any frame it can reach, swallowing errors.
                webView.evaluateJavascript("(()=>{const install=d=>{try{if(!d)return;if(!d.__acmeMediaVolume){d.__acmeMediaVolume=true;const full=e=>{const m=e&&e.target;if(m&&/^(VIDEO|AUDIO)$/.test(m.tagName)&&!m.muted&&m.volume<.999)m.volume=1;};d.addEventListener('play',full,true);}d.querySelectorAll('video,audio').forEach(m=>{if(!m.paused&&!m.muted&&m.volume<.999)m.volume=1;});d.querySelectorAll('iframe,frame').forEach(f=>{try{install(f.contentDocument);}catch(e){}});}catch(e){}};install(document);})()", null);
                activity.scheduleVideoScans(expectedUrl);
                break;
            }
            default: {
                Context context = (Context) owner;
                Uri uri = (Uri) target;
                String cacheKey = (String) data;
                PendingQueue queue = (PendingQueue) state;
                TsIndex loaded = null;
                boolean failed = false;

                try {
                    // The playback cache is cleared before any new index is built.
                    PlaybackCache.clearCache(context);
                    // An empty queue means nobody is waiting, so no work is done. The finally
                    // block still removes the pending entry.
                    if (!queue.isEmpty()) {
                        String scheme = uri.getScheme();
                        // Only file and content URIs that open as regular files are indexed. Any
                        // other URI falls through with loaded null and failed false.
                        if ("file".equals(scheme) || "content".equals(scheme)) {
                            try (AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                                if (afd != null && OsConstants.S_ISREG(Os.fstat(afd.getFileDescriptor()).st_mode)) {
                                    StructStat before = Os.fstat(afd.getFileDescriptor());
                                    // A file URI uses File.lastModified, which is in milliseconds.
                                    // Other URIs use the fstat mtime, which is in seconds.
                                    long modified = "file".equals(scheme) ? new File(uri.getPath()).lastModified() : before.st_mtime;
                                    byte[] sample = new byte[940];
                                    InputStream in = null;
                                    try {
                                        in = afd.createInputStream();
                                        int read;
                                        int total = 0;
                                        // The loop fills the 940-byte sample, which is 5 × 188,
                                        // stopping early at end of stream.
                                        while (total < sample.length && (read = in.read(sample, total, sample.length - total)) > 0) {
                                            total += read;
                                        }
                                        // A short file makes run return here, but the finally
                                        // block still notifies every holder with a null index.
                                        if (total != sample.length) return;
                                        // each of the first five 188-byte TS packets needs the 0x47 sync byte and a payload or adaptation field
                                        boolean valid = true;
                                        for (int i = 0; i < 5; i++) {
                                            if ((sample[i * 188] & 0xFF) != 0x47 || (sample[i * 188 + 3] & 0x30) == 0) {
                                                valid = false;
                                                break;
                                            }
                                        }
                                        if (!valid) return;
                                        // The key ties the index to size, modification time and a
                                        // hash of the first 940 bytes, so a changed file misses
                                        // the cache.
                                        String indexKey = cacheKey + "\n" + before.st_size + "\n" + modified + "\n" + Arrays.hashCode(sample);
                                        synchronized (PlaybackCache.pendingLoads) {
                                            loaded = PlaybackCache.indexCache.get(indexKey);
                                        }
                                        // The queue is checked again because holders may have left
                                        // while the sample was being read.
                                        if (loaded == null && !queue.isEmpty()) {
                                            in = new PushbackInputStream(in, sample.length);
                                            ((PushbackInputStream) in).unread(sample);
                                            // The sample is pushed back so the parser reads the
                                            // stream from byte 0.
                                            loaded = TsIndex.parse((PushbackInputStream) in, new CancellableProgress(2, queue));
                                            // An index whose largest frame gap is over 240000 µs
                                            // (240 ms) is discarded. A gap of 250000 µs gives
                                            // null.
                                            if (loaded.maxFrameGapUs > 240000L) loaded = null;
                                            StructStat after = Os.fstat(afd.getFileDescriptor());
                                            // If the size or mtime changed during parsing, the
                                            // index may describe a mix of old and new data, so it
                                            // is dropped.
                                            if (after.st_size != before.st_size || after.st_mtime != before.st_mtime
                                                    || "file".equals(scheme) && new File(uri.getPath()).lastModified() != modified) loaded = null;
                                            if (loaded != null && !queue.isEmpty()) {
                                                synchronized (PlaybackCache.pendingLoads) {
                                                    PlaybackCache.indexCache.put(indexKey, loaded);
                                                    int used = 0;
                                                    // Each timestamp counts as 16 bytes, so the
                                                    // 1048576-byte limit allows about 65536 timestamps
                                                    // across all indexes.
                                                    for (TsIndex value : PlaybackCache.indexCache.values()) used += value.timesUs.length * 16;
                                                    // keep at most 8 indexes and about 1 MiB of timestamps, oldest first out
                                                    while (PlaybackCache.indexCache.size() > 8 || used > 1048576) {
                                                        String oldest = PlaybackCache.indexCache.keySet().iterator().next();
                                                        used -= PlaybackCache.indexCache.remove(oldest).timesUs.length * 16;
                                                    }
                                                }
                                            }
                                        }
                                    } finally {
                                        if (in != null) in.close();
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a cast or parse failure, sets failed so holders get
                    // the failure callback instead of an index.
                    failed = true;
                    Log.d("TsIndexLoader", "Original player retained: " + e.getClass().getSimpleName());
                } finally {
                    synchronized (PlaybackCache.pendingLoads) {
                        // The pending entry is removed only if it still maps to this queue,
                        // because a newer load for the same key may have replaced it.
                        if (PlaybackCache.pendingLoads.get(cacheKey) == queue) PlaybackCache.pendingLoads.remove(cacheKey);
                        for (ResourceHolder holder : queue.items) {
                            if (failed) {
                                PlaybackCache.mainHandler.post(new CallbackTask(9, holder));
                            } else {
                                // Each holder receives the index, or null if none was built or
                                // kept.
                                PlaybackCache.mainHandler.post(new RunnableTask(holder, loaded, 18));
                            }
                        }
                        // Clearing the queue after posting stops any holder from being notified
                        // twice.
                        queue.items.clear();
                    }
                }
                break;
            }
        }
    }
}
