/*
 * Collects media links found while browsing into a list of DownloadFileName entries and reports
 * the count to a listener. addEntry filters out empty, non-http(s) and twimg video links,
 * optionally YouTube links, and, unless browserMap is set, segment-style files; it merges twimg
 * variants under one root playlist and turns a repeated URL into an update. setCurrent records the
 * current page so that entries whose pageUrl matches it, whether existing or added later, take its
 * title as scriptTitle. After clear and after each new entry, the count is posted as a
 * CountUpdateRunnable to the listener's MainActivity UI thread.
 */
package app.download;

import android.net.Uri;

import app.util.CountUpdateRunnable;

import com.lannetra.videoload.MainActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LinkRegistry {
    /**
     * CopyOnWriteArrayList lets the for-each loops below walk a snapshot while other threads add,
     * clear or removeIf without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<DownloadFileName> entries = new CopyOnWriteArrayList<>();
    /**
     * Never null, since clear and setCurrent store empty strings instead, so
     * pageUrl.equals(currentUrl) needs no null check.
     */
    public volatile String currentUrl = "";
    public volatile String currentTitle = "";
    /**
     * When true, addEntry rejects a link whose url or pageUrl is a YouTube host as isYouTubeUrl
     * defines it.
     */
    public volatile boolean blockYouTube;
    /**
     * Copied into a local before each use, so a concurrent reset to null between the check and the
     * calls cannot cause a null dereference.
     */
    public volatile LinkCountListener listener;

    public static boolean isYouTubeUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            String host = Uri.parse(url.trim()).getHost();
            if (host == null) {
                return false;
            }
            String h = host.toLowerCase(Locale.US);
            return h.equals("youtu.be") || h.endsWith(".youtu.be")
                    || h.equals("youtube.com") || h.endsWith(".youtube.com")
                    || h.equals("youtube-nocookie.com") || h.endsWith(".youtube-nocookie.com")
                    || h.equals("googlevideo.com") || h.endsWith(".googlevideo.com");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops all entries and the current page, then reports the size read after clearing to the
     * listener.
     */
    public final void clear() {
        currentUrl = "";
        currentTitle = "";
        entries.clear();
        LinkCountListener countListener = listener;
        if (countListener != null) {
            int count = entries.size();
            MainActivity activity = (MainActivity) countListener.host;
            BrowserTab entry = (BrowserTab) countListener.entry;
            activity.runOnUiThread(new CountUpdateRunnable(activity, entry, count, 1));
        }
    }

    /**
     * Nulls become empty strings, and the title is trimmed while the URL is kept as given.
     */
    public final void setCurrent(String url, String title) {
        currentUrl = url == null ? "" : url;
        currentTitle = title == null ? "" : title.trim();
        for (DownloadFileName f : entries) {
            // An entry whose pageUrl equals the current URL gets the current title as its
            // scriptTitle.
            if (f.pageUrl.equals(currentUrl)) {
                f.scriptTitle = currentTitle;
            }
        }
    }

    /**
     * Overwrites the title of every entry, not only those of the current page; a null or blank
     * title changes nothing.
     */
    public final void setTitle(String title) {
        if (title == null || title.trim().isEmpty()) return;
        for (DownloadFileName f : entries) {
            f.title = title.trim();
        }
    }

    public final void addEntry(String url, String pageUrl, String title, String userAgent,
                  boolean browserMap, String posterUrl) {
        // Rejects empty URLs and twimg video URLs. With blockYouTube set, YouTube hosts are
        // rejected in either the url or the pageUrl.
        if (url == null || url.isEmpty()
                || MediaUtils.isTwimgVideoUrl(url)
                || (blockYouTube && (isYouTubeUrl(url) || isYouTubeUrl(pageUrl)))) return;
        // getScheme returns null for a scheme-less string, which fails both checks below and
        // rejects the link.
        String scheme = Uri.parse(url).getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
        // Unless browserMap is set, segment files are dropped by the extension of the URL's file
        // name; e.g. ".../Seg-12.M4S" lowercases to seg-12.m4s and is rejected.
        if (!browserMap) {
            if (MediaUtils.isTwimgVideoUrl(url)) return;
            String name = MediaUtils.extractFileNameFromUrl(url).toLowerCase(Locale.US);
            if (name.endsWith(".ts") || name.endsWith(".m2ts") || name.endsWith(".m4s")
                    || name.endsWith(".cmfv") || name.endsWith(".cmfa") || name.endsWith(".aac")) {
                return;
            }
        }
        // A detectMediaType result of 4 also excludes the link when browserMap is false.
        if (!browserMap && MediaUtils.detectMediaType(url) == 4) return;
        // twimg grouping by path prefix: a root playlist replaces any stored root playlist with
        // the same prefix, and any other link is dropped once such a root playlist is stored; an
        // empty prefix skips this step.
        String prefix = MediaUtils.twimgPathPrefix(url);
        if (!prefix.isEmpty()) {
            if (MediaUtils.isTwimgRootPlaylist(url)) {
                entries.removeIf(f -> prefix.equals(MediaUtils.twimgPathPrefix(f.sourceUrl))
                        && MediaUtils.isTwimgRootPlaylist(f.sourceUrl));
            } else {
                for (DownloadFileName f : entries) {
                    if (prefix.equals(MediaUtils.twimgPathPrefix(f.sourceUrl))
                            && MediaUtils.isTwimgRootPlaylist(f.sourceUrl)) {
                        return;
                    }
                }
            }
        }
        // A repeated URL only updates the entry: a non-blank title and posterUrl replace the
        // stored ones.
        for (DownloadFileName f : entries) {
            if (f.sourceUrl.equals(url)) {
                if (title != null && !title.trim().isEmpty()) {
                    f.title = title.trim();
                }
                if (posterUrl != null && !posterUrl.trim().isEmpty()) {
                    f.posterUrl = posterUrl.trim();
                }
                return;
            }
        }
        // A new entry stores a null pageUrl as an empty string and takes currentTitle as
        // scriptTitle when its page is the current one; posterUrl is trimmed but, unlike on the
        // update path, kept even when blank.
        DownloadFileName file = new DownloadFileName(url, pageUrl == null ? "" : pageUrl, title, userAgent);
        if (file.pageUrl.equals(currentUrl)) {
            file.scriptTitle = currentTitle;
        }
        if (posterUrl != null) {
            file.posterUrl = posterUrl.trim();
        }
        entries.add(file);
        LinkCountListener countListener = listener;
        if (countListener != null) {
            // Size is read after the add, so the third distinct link reports 3.
            int count = entries.size();
            MainActivity activity = (MainActivity) countListener.host;
            BrowserTab entry = (BrowserTab) countListener.entry;
            activity.runOnUiThread(new CountUpdateRunnable(activity, entry, count, 1));
        }
    }

    /**
     * Matches trimmed pageUrl. A null key gives an empty list.
     */
    public final ArrayList findByPageUrl(String pageUrl) {
        // Both the key and each stored pageUrl are trimmed, so " a " matches "a"; results keep
        // list order, and entries with a null pageUrl are skipped.
        ArrayList result = new ArrayList();
        if (pageUrl != null) {
            String key = pageUrl.trim();
            for (DownloadFileName f : entries) {
                if (f.pageUrl != null && key.equals(f.pageUrl.trim())) {
                    result.add(f);
                }
            }
        }
        return result;
    }
}
