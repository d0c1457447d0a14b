/*
 * Runnable with three behaviours picked by mode. Mode 0 applies the gallery visibility setting,
 * broadcasts DOWNLOAD_UPDATED to this package, then posts a mode 1 copy to the UI thread, which
 * re-enables the switch and shows a message. Any other mode probes one candidate URL for a
 * StreamResolver, reading latch, result, user agent and record from the resolver's fields. It
 * publishes a StreamCandidate when the response fits the record. Probes may run in parallel; the
 * first match takes the result and counts the latch down.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.CompoundButton;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class GallerySyncOrProbeTask implements Runnable {
    public final int mode;
    public final Object target;
    /**
     * Gallery sync state in modes 0 and 1; in probe mode, true lets every 2xx non-HLS, non-DASH
     * response past the content-type filter.
     */
    public final boolean flag;
    public final Object extra;

    public GallerySyncOrProbeTask(MainActivity activity, boolean syncToGallery, CompoundButton switchView) {
        this.mode = 0;
        this.target = activity;
        this.flag = syncToGallery;
        this.extra = switchView;
    }

    /**
     * Argument order is target, extra, flag, mode; probe callers pass the resolver and the URL.
     */
    public GallerySyncOrProbeTask(Object target, Object extra, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.extra = extra;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                boolean syncToGallery = flag;
                CompoundButton switchView = (CompoundButton) extra;
                MediaUtils.setGalleryVisibility(activity, syncToGallery);
                activity.sendBroadcast(new Intent("com.lannetra.videoload.DOWNLOAD_UPDATED").setPackage(activity.getPackageName()));
                // The switch is re-enabled only after setGalleryVisibility and the broadcast have
                // returned.
                activity.runOnUiThread(new GallerySyncOrProbeTask(activity, switchView, syncToGallery, 1));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                CompoundButton switchView = (CompoundButton) extra;
                boolean syncToGallery = flag;
                switchView.setEnabled(true);
                activity.showMessage(activity.getString(syncToGallery ? R.string.videos_synced_to_gallery : R.string.videos_hidden_from_gallery));
                break;
            }
            default: {
                StreamResolver resolver = (StreamResolver) target;
                String url = (String) extra;
                // The resolver's six-argument constructor put the latch in secondary, the result
                // in fallback, the user agent in queue and the record in timeline.
                CountDownLatch latch = (CountDownLatch) resolver.secondary;
                AtomicReference result = (AtomicReference) resolver.fallback;
                String userAgent = (String) resolver.queue;
                DownloadRecord item = (DownloadRecord) resolver.timeline;
                HttpURLConnection connection = null;
                try {
                    // Probe the candidate URL with a one-byte range request.
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each time out after 10 seconds, and a timeout lands in the
                    // ignored catch.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setInstanceFollowRedirects(true);
                    // Asking for byte 0 only keeps the probe small. A server that honours it
                    // replies with a Content-Range whose part after the slash is the full size,
                    // read below.
                    connection.setRequestProperty("Range", "bytes=0-0");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setRequestProperty("Referer", item.pageUrl);
                    // Cookies come from the WebView CookieManager for this URL and are sent only
                    // when non-empty; a null cookie is stored as "" in the candidate.
                    String cookie = CookieManager.getInstance().getCookie(url);
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    connection.connect();
                    int code = connection.getResponseCode();
                    // A non-2xx code or any exception leaves result unchanged, and this task then
                    // never counts the latch down.
                    if (code >= 200 && code < 300) {
                        StreamCandidate candidate;
                        // The HLS branch needs an HLS record, type 2 and isHlsPlaylist against the
                        // record URL. The DASH branch likewise needs type 3 and isDashManifest. A
                        // URL failing a branch's first two tests falls to the next.
                        if (item.hls && MediaUtils.detectMediaType(Uri.parse(url).toString()) == 2) {
                            if (DeleteHelper.isHlsPlaylist(url, item.url)) {
                                candidate = new StreamCandidate(url, userAgent, cookie == null ? "" : cookie);
                                do {
                                    // compareAndSet succeeds only from null, so just the first
                                    // matching probe publishes and counts down. If another probe
                                    // already set result, the loop ends without counting down.
                                    if (result.compareAndSet(null, candidate)) {
                                        latch.countDown();
                                        break;
                                    }
                                } while (result.get() == null);
                            }
                        } else if (item.dash && MediaUtils.detectMediaType(url) == 3) {
                            if (DeleteHelper.isDashManifest(url, item.url)) {
                                candidate = new StreamCandidate(url, userAgent, cookie == null ? "" : cookie);
                                do {
                                    if (result.compareAndSet(null, candidate)) {
                                        latch.countDown();
                                        break;
                                    }
                                } while (result.get() == null);
                            }
                        } else {
                            String contentType = connection.getContentType();
                            // A response is dropped only when flag is false, a content type is
                            // present and not video/, and both the MIME and the URL checks give
                            // type 4.
                            if (flag || contentType == null || contentType.toLowerCase(Locale.US).startsWith("video/") || MediaUtils.mimeToMediaType(contentType) != 4 || MediaUtils.detectMediaType(url) != 4) {
                                long totalBytes = -1;

                                String contentRange = connection.getHeaderField("Content-Range");
                                if (contentRange != null && contentRange.contains("/")) {
                                    try {
                                        // Example: "bytes 0-0/1048576" gives 1048576; an
                                        // unparseable tail such as "*" keeps -1.
                                        totalBytes = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1));
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (totalBytes < 0) {
                                    // Without a usable Content-Range, the Content-Length header is
                                    // used; getContentLengthLong gives -1 when it is absent.
                                    totalBytes = connection.getContentLengthLong();
                                }
                                // The name comes from Content-Disposition, or from the URL when
                                // that gives null.
                                String name = DeleteHelper.extractDispositionName(connection.getHeaderField("Content-Disposition"));
                                if (name == null) {
                                    name = DeleteHelper.guessNameFromUrl(url);
                                }
                                // Both names get the same treatment: \ / : * ? " < > | become _,
                                // edges are trimmed, and a " (n)" just before the last extension
                                // is dropped. So "clip (2).mp4" becomes "clip.mp4" and matches the
                                // record's "clip.mp4", ignoring case.
                                String responseFileName = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|]", "_").trim().replaceFirst(" \\([0-9]+\\)(?=\\.[^.]+$)", "");
                                String expectedFileName = item.fileName == null ? "" : item.fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim().replaceFirst(" \\([0-9]+\\)(?=\\.[^.]+$)", "");
                                boolean fileNameMatch = responseFileName.equalsIgnoreCase(expectedFileName);
                                // The size test needs both sizes positive and equal; a name match
                                // or a size match is enough.
                                boolean sizeMatch = item.totalBytes > 0 && totalBytes > 0 && item.totalBytes == totalBytes;
                                if (fileNameMatch || sizeMatch) {
                                    candidate = new StreamCandidate(url, userAgent, cookie == null ? "" : cookie);
                                    do {
                                        if (result.compareAndSet(null, candidate)) {
                                            latch.countDown();
                                            break;
                                        }
                                    } while (result.get() == null);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) {
                        // Runs on every path, including exceptions, so each probe releases its
                        // connection.
                        connection.disconnect();
                    }
                }
            }
        }
    }
}
