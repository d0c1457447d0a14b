package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One download entry. fromJson and toJson must use the same keys, so renaming a field means
 * changing both.
 */
public final class DownloadRecord {
    public long id;

    public String url = "";
    public String pageUrl = "";
    public String pageTitle = "";
    public String userAgent = "";
    public String cookies = "";
    public String fileName = "video.mp4";
    public String mimeType = "video/mp4";

    public String status = "queued";

    public String importSource = "";
    public boolean referencedVideo;
    public String contentUri = "";
    public String localPath = "";
    public String thumbnailPath = "";
    public String posterUrl = "";
    public String error = "";
    public String errorDetails = "";
    /**
     * -1 means the size is not known.
     */
    public long totalBytes = -1L;
    public long downloadedBytes = 0L;
    public long speedBytes = 0L;
    public long durationMs = 0L;
    public long playbackPositionMs = 0L;
    public long createdAt = System.currentTimeMillis();
    public long errorAt = 0L;

    public int threadCount = 0;
    public int retryAttempt = 0;
    public int retryStage = 0;

    public boolean refreshingLink = false;
    public boolean posterAttempted = false;
    public boolean thumbnailAttemptedDuringDownload = false;
    public boolean hls = false;
    public boolean dash = false;
    public boolean otherFile = false;
    public boolean mergingHls = false;
    public boolean favorite = false;
    public boolean selected;
    public final ArrayList<ByteRange> segments = new ArrayList<>();

    public static DownloadRecord fromJson(JSONObject obj) {
        DownloadRecord r = new DownloadRecord();
        // Missing keys fall back to 0, "" or false, except for the explicit defaults of fileName,
        // mimeType, status, totalBytes and createdAt.
        r.id = obj.optLong("id");
        r.url = obj.optString("url");
        r.pageUrl = obj.optString("pageUrl");
        r.pageTitle = obj.optString("pageTitle");
        r.userAgent = obj.optString("userAgent");
        r.cookies = obj.optString("cookies");
        r.fileName = obj.optString("fileName", "video.mp4");
        r.mimeType = obj.optString("mimeType", "video/mp4");
        r.status = obj.optString("status", "queued");
        r.importSource = obj.optString("importSource");
        r.referencedVideo = obj.optBoolean("referencedVideo");
        r.contentUri = obj.optString("contentUri");
        r.localPath = obj.optString("localPath");
        r.thumbnailPath = obj.optString("thumbnailPath");
        r.posterUrl = obj.optString("posterUrl");
        r.error = obj.optString("error");
        r.errorDetails = obj.optString("errorDetails");
        r.totalBytes = obj.optLong("totalBytes", -1L);
        r.downloadedBytes = obj.optLong("downloadedBytes");
        r.speedBytes = obj.optLong("speedBytes");
        r.durationMs = obj.optLong("durationMs");
        r.playbackPositionMs = obj.optLong("playbackPositionMs");
        // A record without createdAt gets the time it was loaded, so that value changes on each
        // load until it is saved.
        r.createdAt = obj.optLong("createdAt", System.currentTimeMillis());
        r.errorAt = obj.optLong("errorAt");
        r.threadCount = obj.optInt("threadCount");
        r.retryAttempt = obj.optInt("retryAttempt");
        r.retryStage = obj.optInt("retryStage");
        r.refreshingLink = obj.optBoolean("refreshingLink");
        r.posterAttempted = obj.optBoolean("posterAttempted");
        r.thumbnailAttemptedDuringDownload = obj.optBoolean("thumbnailAttemptedDuringDownload");
        // Stream type is also inferred from the URL's extension.
        r.hls = obj.optBoolean("hls");
        // The inference can only turn the flag on. A stored true stays true, and a URL containing
        // ".m3u8" in any case sets it.
        r.hls = r.hls || r.url.toLowerCase(Locale.US).contains(".m3u8");
        r.dash = obj.optBoolean("dash");
        // Same rule as hls, using ".mpd".
        r.dash = r.dash || r.url.toLowerCase(Locale.US).contains(".mpd");
        r.otherFile = obj.optBoolean("otherFile");
        r.mergingHls = obj.optBoolean("mergingHls");
        r.favorite = obj.optBoolean("favorite");
        JSONArray array = obj.optJSONArray("segments");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject segmentObj = array.optJSONObject(i);
                // Entries that are not objects are skipped, and missing start, end or downloaded
                // values read as 0.
                if (segmentObj != null) {
                    r.segments.add(new ByteRange(
                            segmentObj.optLong("start"),
                            segmentObj.optLong("end"),
                            segmentObj.optLong("downloaded")));
                }
            }
        }
        return r;
    }

    /**
     * Holds this record's lock while reading the fields and segments, the same lock
     * getDownloadedTotal takes.
     */
    public final synchronized JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", this.id);
        obj.put("url", this.url);
        obj.put("pageUrl", this.pageUrl);
        obj.put("pageTitle", this.pageTitle);
        obj.put("userAgent", this.userAgent);
        obj.put("cookies", this.cookies);
        obj.put("fileName", this.fileName);
        obj.put("mimeType", this.mimeType);
        obj.put("status", this.status);
        obj.put("importSource", this.importSource);
        obj.put("referencedVideo", this.referencedVideo);
        obj.put("contentUri", this.contentUri);
        obj.put("localPath", this.localPath);
        obj.put("thumbnailPath", this.thumbnailPath);
        obj.put("posterUrl", this.posterUrl);
        obj.put("error", this.error);
        obj.put("errorDetails", this.errorDetails);
        obj.put("totalBytes", this.totalBytes);
        obj.put("downloadedBytes", this.downloadedBytes);
        obj.put("speedBytes", this.speedBytes);
        obj.put("durationMs", this.durationMs);
        obj.put("playbackPositionMs", this.playbackPositionMs);
        obj.put("createdAt", this.createdAt);
        obj.put("errorAt", this.errorAt);
        obj.put("threadCount", this.threadCount);
        obj.put("retryAttempt", this.retryAttempt);
        obj.put("retryStage", this.retryStage);
        obj.put("refreshingLink", this.refreshingLink);
        obj.put("posterAttempted", this.posterAttempted);
        obj.put("thumbnailAttemptedDuringDownload", this.thumbnailAttemptedDuringDownload);
        obj.put("hls", this.hls);
        obj.put("dash", this.dash);
        obj.put("otherFile", this.otherFile);
        obj.put("mergingHls", this.mergingHls);
        obj.put("favorite", this.favorite);
        JSONArray segmentArray = new JSONArray();
        Iterator iterator = this.segments.iterator();
        while (iterator.hasNext()) {
            ByteRange range = (ByteRange)iterator.next();
            // A null entry in segments throws here.
            range.getClass();
            JSONObject rangeObj = new JSONObject();
            rangeObj.put("start", ((ByteRange)range).start);
            rangeObj.put("end", ((ByteRange)range).end);
            // The range's position is written under "downloaded", the key fromJson reads back into
            // position.
            rangeObj.put("downloaded", ((ByteRange)range).position);
            segmentArray.put(rangeObj);
        }
        obj.put("segments", segmentArray);
        return obj;
    }

    /**
     * Sums each range's position. Positions 100 and 250 give 350, and an empty list gives 0.
     * Neither totalBytes nor downloadedBytes is used.
     */
    public final synchronized long getDownloadedTotal() {
        ArrayList segments = this.segments;
        Iterator iterator = segments.iterator();
        long result = 0L;
        while (iterator.hasNext()) {
            ByteRange range = (ByteRange)iterator.next();
            result += ((ByteRange)range).position;
        }
        return result;
    }
}
