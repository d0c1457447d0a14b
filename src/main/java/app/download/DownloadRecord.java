/*
 * Holds the state of one download as public mutable fields and converts it to and from a JSON
 * object that uses the field names as keys. fromJson reads each key with the org.json opt getters,
 * so an absent key falls back to a field-specific default, and toJson writes every field plus the
 * segment list back out. The segments list holds per-range progress, and getDownloadedTotal sums
 * it. toJson and getDownloadedTotal lock on the record; fromJson builds a fresh instance, so it
 * needs no lock.
 */
package app.download;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DownloadRecord {
    /**
     * Stays 0 until it is assigned; fromJson also yields 0 when the key is absent.
     */
    public long id;

    public String url = "";
    public String pageUrl = "";
    public String pageTitle = "";
    public String userAgent = "";
    public String cookies = "";
    /**
     * The file name and MIME defaults match the fallbacks fromJson uses for absent keys.
     */
    public String fileName = "video.mp4";
    public String mimeType = "video/mp4";

    /**
     * "queued" is both the initial status and the fromJson fallback.
     */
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
     * Defaults to -1 here and in fromJson, a value no real byte count of zero or more can take.
     */
    public long totalBytes = -1L;
    public long downloadedBytes = 0L;
    public long speedBytes = 0L;
    public long durationMs = 0L;
    public long playbackPositionMs = 0L;
    /**
     * Set when the record is built; fromJson keeps this "now" time only when the JSON has no
     * createdAt.
     */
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
    /**
     * Each ByteRange carries a start, an end and a position, stored in JSON under the keys start,
     * end and downloaded.
     */
    public final ArrayList<ByteRange> segments = new ArrayList<>();

    /**
     * optString with no default returns an empty string for an absent key, optLong and optInt
     * return 0 and optBoolean returns false, so a partial object still loads.
     */
    public static DownloadRecord fromJson(JSONObject json) {
        DownloadRecord r = new DownloadRecord();
        r.id = json.optLong("id");
        r.url = json.optString("url");
        r.pageUrl = json.optString("pageUrl");
        r.pageTitle = json.optString("pageTitle");
        r.userAgent = json.optString("userAgent");
        r.cookies = json.optString("cookies");
        r.fileName = json.optString("fileName", "video.mp4");
        r.mimeType = json.optString("mimeType", "video/mp4");
        r.status = json.optString("status", "queued");
        r.importSource = json.optString("importSource");
        r.referencedVideo = json.optBoolean("referencedVideo");
        r.contentUri = json.optString("contentUri");
        r.localPath = json.optString("localPath");
        r.thumbnailPath = json.optString("thumbnailPath");
        r.posterUrl = json.optString("posterUrl");
        r.error = json.optString("error");
        r.errorDetails = json.optString("errorDetails");
        // The -1 fallback keeps an absent size apart from a known size of 0.
        r.totalBytes = json.optLong("totalBytes", -1L);
        r.downloadedBytes = json.optLong("downloadedBytes");
        r.speedBytes = json.optLong("speedBytes");
        r.durationMs = json.optLong("durationMs");
        r.playbackPositionMs = json.optLong("playbackPositionMs");
        r.createdAt = json.optLong("createdAt", System.currentTimeMillis());
        r.errorAt = json.optLong("errorAt");
        r.threadCount = json.optInt("threadCount");
        r.retryAttempt = json.optInt("retryAttempt");
        r.retryStage = json.optInt("retryStage");
        r.refreshingLink = json.optBoolean("refreshingLink");
        r.posterAttempted = json.optBoolean("posterAttempted");
        r.thumbnailAttemptedDuringDownload = json.optBoolean("thumbnailAttemptedDuringDownload");
        // Stream type is also inferred from the URL's extension.
        r.hls = json.optBoolean("hls");
        r.hls = r.hls || r.url.toLowerCase(Locale.US).contains(".m3u8");
        r.dash = json.optBoolean("dash");
        r.dash = r.dash || r.url.toLowerCase(Locale.US).contains(".mpd");
        r.otherFile = json.optBoolean("otherFile");
        r.mergingHls = json.optBoolean("mergingHls");
        r.favorite = json.optBoolean("favorite");
        // When the key is absent or not an array, no segments are added, and elements that are not
        // objects are skipped.
        JSONArray array = json.optJSONArray("segments");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject segmentObj = array.optJSONObject(i);
                if (segmentObj != null) {
                    // The "downloaded" value fills the third constructor argument, which toJson
                    // writes back from position.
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
     * Synchronized so the fields and segments are read under the same lock that getDownloadedTotal
     * uses; JSONException is declared because JSONObject.put declares it.
     */
    public final synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", this.id);
        json.put("url", this.url);
        json.put("pageUrl", this.pageUrl);
        json.put("pageTitle", this.pageTitle);
        json.put("userAgent", this.userAgent);
        json.put("cookies", this.cookies);
        json.put("fileName", this.fileName);
        json.put("mimeType", this.mimeType);
        json.put("status", this.status);
        json.put("importSource", this.importSource);
        json.put("referencedVideo", this.referencedVideo);
        json.put("contentUri", this.contentUri);
        json.put("localPath", this.localPath);
        json.put("thumbnailPath", this.thumbnailPath);
        json.put("posterUrl", this.posterUrl);
        json.put("error", this.error);
        json.put("errorDetails", this.errorDetails);
        json.put("totalBytes", this.totalBytes);
        json.put("downloadedBytes", this.downloadedBytes);
        json.put("speedBytes", this.speedBytes);
        json.put("durationMs", this.durationMs);
        json.put("playbackPositionMs", this.playbackPositionMs);
        json.put("createdAt", this.createdAt);
        json.put("errorAt", this.errorAt);
        json.put("threadCount", this.threadCount);
        json.put("retryAttempt", this.retryAttempt);
        json.put("retryStage", this.retryStage);
        json.put("refreshingLink", this.refreshingLink);
        json.put("posterAttempted", this.posterAttempted);
        json.put("thumbnailAttemptedDuringDownload", this.thumbnailAttemptedDuringDownload);
        json.put("hls", this.hls);
        json.put("dash", this.dash);
        json.put("otherFile", this.otherFile);
        json.put("mergingHls", this.mergingHls);
        json.put("favorite", this.favorite);
        JSONArray segmentArray = new JSONArray();
        Iterator iterator = this.segments.iterator();
        while (iterator.hasNext()) {
            ByteRange range = (ByteRange)iterator.next();
            range.getClass();
            JSONObject rangeObj = new JSONObject();
            rangeObj.put("start", range.start);
            rangeObj.put("end", range.end);
            // Written under "downloaded" so that fromJson reads it back into the same constructor
            // slot.
            rangeObj.put("downloaded", range.position);
            segmentArray.put(rangeObj);
        }
        json.put("segments", segmentArray);
        return json;
    }

    /**
     * Adds the position of every segment, so an empty list gives 0; for example, segments with
     * positions 100 and 250 give 350. The downloadedBytes field is not used here.
     */
    public final synchronized long getDownloadedTotal() {
        ArrayList segments = this.segments;
        Iterator iterator = segments.iterator();
        long result = 0L;
        while (iterator.hasNext()) {
            ByteRange range = (ByteRange)iterator.next();
            result += range.position;

        }
        return result;
    }
}
