/*
 * Takes the JSON string returned by a page script for a detected video and turns the item into a
 * queued download record. After checking that the same WebView still shows the item's page, it
 * updates the item's page URL and titles. It picks a name from the script title, the page title or
 * history. It then reuses the first unfinished record on the same page that matches by source URL,
 * title plus file name, or base name; otherwise it creates a new record. The record is saved
 * through one store and its download started through the download manager, and then a toast
 * appears and DownloadActivity opens.
 */
package app.download;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.MainActivity;

import data.VideoDatabase;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class PageInfoCallback implements ValueCallback {

    public final MainActivity activity;
    public final WebView webView;
    public final DownloadFileName item;
    public final String pageUrl;

    public PageInfoCallback(MainActivity activity, WebView webView, DownloadFileName item, String pageUrl) {
        this.activity = activity;
        this.webView = webView;
        this.item = item;
        this.pageUrl = pageUrl;
    }
    @Override
    public void onReceiveValue(Object value) {
        String info = (String) value;
        // The result is dropped if the activity's WebView was replaced, the activity is ending, or
        // the view's URL no longer matches item.pageUrl.
        if (webView != activity.webView || activity.isFinishing() || activity.isDestroyed() || !MainActivity.sameUrl(item.pageUrl, webView.getUrl())) {
            activity.showToast(activity.getString(R.string.page_changed_detect_again));
            return;
        }
        String webTitle = webView.getTitle();
        if (pageUrl != null && !pageUrl.equals(item.pageUrl)) {
            item.scriptTitle = "";
        }
        // Only a non-blank pageUrl replaces item.pageUrl, trimmed; likewise the WebView title
        // replaces item.title only when it is not blank.
        if (pageUrl != null && !pageUrl.trim().isEmpty()) {
            item.pageUrl = pageUrl.trim();
        }
        if (webTitle != null && !webTitle.trim().isEmpty()) {
            item.title = webTitle.trim();
        }
        // The script title is reset on every call, so below it is non-empty only when the JSON
        // names this pageUrl and reports matched true.
        item.scriptTitle = "";
        try {
            // The script result arrives as a JSON string whose content is itself JSON. nextValue
            // unwraps the string, then JSONObject parses it. Any parse error leaves item.scriptTitle
            // empty.
            JSONObject json = new JSONObject((String) new JSONTokener(info).nextValue());
            // A null pageUrl throws here and is swallowed by the catch, which also leaves the
            // script title empty.
            if (pageUrl.equals(json.optString("pageUrl")) && json.optBoolean("matched")) {
                item.scriptTitle = json.optString("title");
            }
        } catch (Exception ignored) {
        }
        VideoDatabase database = activity.downloadManager;
        // Records are read and saved through this second VideoDatabase, built from the download
        // manager's context, while downloads are started through the download manager itself.
        VideoDatabase recordStore = new VideoDatabase((MainActivity) database.context, 7);
        String fileName = VideoDatabase.buildFileName(item.fileName, item.getExtension());
        // Name priority: the script title (item.scriptTitle), then page title, then the title of
        // the first history bookmark with the same URL, else empty.
        String sourceName = item.scriptTitle.isEmpty() ? item.title : item.scriptTitle;
        // Example: when both item.scriptTitle and item.title are empty or blank, the loop takes
        // the title of the first history bookmark whose URL equals item.pageUrl exactly; with no
        // such bookmark, sourceName becomes "".
        if (sourceName == null || sourceName.trim().isEmpty()) {
            ArrayList<Bookmark> bookmarks = new VersatileHandler((android.content.ContextWrapper) database.context).getHistory();
            String bestTitle = "";
            for (Bookmark bookmark : bookmarks) {
                if (bookmark.url.equals(item.pageUrl)) {
                    bestTitle = bookmark.title;
                    break;
                }
            }
            sourceName = bestTitle;
        } else {
            sourceName = sourceName.trim();
        }
        String queueFileName = MediaUtils.buildFileName(sourceName, item.getExtension(), fileName);
        // The value -2 means no record has been reused or created yet.
        long newId = -2;
        ArrayList<DownloadRecord> downloads = recordStore.getAll();
        for (DownloadRecord existing : downloads) {
            boolean sameSource = existing.url.equals(item.sourceUrl);
            boolean sameTitle = false;
            boolean sameBaseName = false;
            // A record that is already queued can match only by its source URL, never by title or
            // base name.
            if (DownloadService.isQueued(existing.id)) {
                sameTitle = false;
                sameBaseName = false;
            } else if (existing.pageTitle != null && sourceName != null) {
                String existingTitle = existing.pageTitle.trim();
                String incomingTitle = sourceName.trim();
                if (!existingTitle.isEmpty() && existingTitle.equals(incomingTitle)) {
                    // A title match needs equal trimmed, non-empty titles. After that, either the
                    // normalized file names must be equal ignoring case, or, failing that, their
                    // base names must be.
                    if (existing.fileName != null && VideoDatabase.normalizeName(existing.fileName).equalsIgnoreCase(
                            VideoDatabase.normalizeName(fileName))) {
                        sameTitle = true;
                    } else if (existing.fileName != null && queueFileName != null) {
                        // Compare the names without their extensions
                        String existingBase = VideoDatabase.normalizeName(existing.fileName);
                        int existingDot = existingBase.lastIndexOf('.');
                        // A dot at index 0 is not treated as an extension separator, so a name
                        // such as ".mp4" is compared whole.
                        if (existingDot > 0) {
                            existingBase = existingBase.substring(0, existingDot);
                        }
                        String queuedBase = VideoDatabase.normalizeName(queueFileName);
                        int queuedDot = queuedBase.lastIndexOf('.');
                        sameBaseName = existingBase.equalsIgnoreCase(queuedDot > 0
                                ? queuedBase.substring(0, queuedDot) : queuedBase);
                    }
                }
            }
            // Only a record that is not otherFile, not completed and on the same trimmed page URL
            // can be reused, and only the first such record in getAll order, since the loop breaks
            // here.
            if (!existing.otherFile && !"completed".equals(existing.status) && existing.pageUrl != null && item.pageUrl != null && existing.pageUrl.trim().equals(item.pageUrl.trim()) && (sameSource || sameTitle || sameBaseName)) {
                existing.url = item.sourceUrl;
                existing.pageUrl = item.pageUrl;
                existing.pageTitle = sourceName;
                existing.userAgent = item.userAgent;
                existing.cookies = CookieManager.getInstance().getCookie(item.sourceUrl);
                if (existing.cookies == null) {
                    existing.cookies = "";
                }
                // A new non-empty poster URL replaces the old one and clears posterAttempted; an
                // empty one keeps the stored poster.
                if (!item.posterUrl.isEmpty() && !item.posterUrl.equals(existing.posterUrl)) {
                    existing.posterUrl = item.posterUrl;
                    existing.posterAttempted = false;
                }
                // Only a positive size overwrites totalBytes, so an item with zero or a negative
                // size keeps the stored value.
                if (item.totalBytes > 0) {
                    existing.totalBytes = item.totalBytes;
                }
                existing.hls = item.isHls();
                existing.dash = item.isDash();
                existing.error = "";
                recordStore.save(existing);
                // A record already in the service queue is saved with the new data but not started
                // again.
                if (!DownloadService.isQueued(existing.id)) {
                    database.startDownload(existing.id);
                }
                newId = existing.id;
                break;
            }
        }
        if (newId == -2) {
            DownloadRecord record = new DownloadRecord();
            // The id is the current time in milliseconds, raised by one until it is free in the
            // store; if baseId and baseId + 1 are taken, the record gets baseId + 2.
            long baseId = System.currentTimeMillis();
            long offset = 0;
            while (recordStore.findById(baseId + offset) != null) {
                offset++;
            }
            record.id = baseId + offset;
            record.url = item.sourceUrl;
            record.pageUrl = item.pageUrl;
            record.pageTitle = sourceName;
            record.userAgent = item.userAgent;
            record.cookies = CookieManager.getInstance().getCookie(item.sourceUrl);
            if (record.cookies == null) {
                record.cookies = "";
            }
            record.fileName = VideoDatabase.buildUniqueName(recordStore, queueFileName);
            record.posterUrl = item.posterUrl;
            String extension = item.getExtension();
            // video/mp4 is the default when the extension is null or not listed below. The switch
            // lowercases with Locale.US, so "MKV" gives video/x-matroska.
            record.mimeType = "video/mp4";
            if (extension != null) {
                switch (extension.toLowerCase(Locale.US)) {
                    case "webm":
                        record.mimeType = "video/webm";
                        break;
                    case "mpeg":
                    case "mpg":
                        record.mimeType = "video/mpeg";
                        break;
                    case "3gp":
                    case "3g2":
                        record.mimeType = "video/3gpp";
                        break;
                    case "avi":
                        record.mimeType = "video/x-msvideo";
                        break;
                    case "flv":
                        record.mimeType = "video/x-flv";
                        break;
                    case "mkv":
                        record.mimeType = "video/x-matroska";
                        break;
                    case "ts":
                    case "m2ts":
                        record.mimeType = "video/mp2t";
                        break;
                    case "mov":
                        record.mimeType = "video/quicktime";
                        break;
                    case "m4v":
                        record.mimeType = "video/x-m4v";
                        break;
                    default:
                        break;
                }
            }
            record.hls = item.isHls();
            record.dash = item.isDash();
            record.totalBytes = item.totalBytes;
            recordStore.save(record);
            database.startDownload(record.id);
            newId = record.id;
        }
        if (newId != -2) {
            Toast.makeText(activity, R.string.added_to_download_list, Toast.LENGTH_SHORT).show();
            activity.startActivity(new Intent(activity, DownloadActivity.class));
        }
    }
}
