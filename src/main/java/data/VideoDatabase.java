package data;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.CookieManager;

import app.download.DeleteHelper;
import app.download.DownloadDatabase;
import app.download.DownloadFileName;
import app.download.DownloadRecord;
import app.download.MediaUtils;

import com.lannetra.videoload.DownloadService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The downloads repository over the downloads table. Every instance of one application shares a
 * single DownloadDatabase, kept in DownloadDatabase.cache.
 */
public final class VideoDatabase {
    /** Background work of the browser's download manager. */
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public final Context context;
    public final DownloadDatabase dbHelper;

    public VideoDatabase(Context context, int kind) {
        this.context = context;
        Context application = context.getApplicationContext();
        synchronized (DownloadDatabase.cache) {
            DownloadDatabase helper = (DownloadDatabase) DownloadDatabase.cache.get(application);
            if (helper == null) {
                helper = new DownloadDatabase(application);
                DownloadDatabase.cache.put(application, helper);
            }
            this.dbHelper = helper;
        }
    }

    public DownloadRecord findById(long id) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT payload FROM downloads WHERE id=?", new String[]{String.valueOf(id)})) {
            return cursor.moveToFirst() ? fromPayload(cursor.getBlob(0)) : null;
        }
    }

    /** Inserts the record, or replaces the row with the same id. */
    public void save(DownloadRecord record) {
        dbHelper.getWritableDatabase().insertWithOnConflict("downloads", null,
                DownloadDatabase.toContentValues(record), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(Collection<Long> ids) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            for (Long id : ids) {
                database.delete("downloads", "id=?", new String[]{String.valueOf(id)});
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Every record with its segments, newest first. */
    public ArrayList<DownloadRecord> getAll() {
        ArrayList<DownloadRecord> records = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT payload FROM downloads ORDER BY created_at DESC, id DESC", null)) {
            while (cursor.moveToNext()) records.add(fromPayload(cursor.getBlob(0)));
        }
        return records;
    }

    /**
     * One page of the list, newest first, read from the summaries (records without segments).
     * With after == null it is the first page; otherwise the page continues after that record
     * (keyset on created_at, id). The query matches search_text case-insensitively.
     */
    public LoadResult loadPage(boolean otherFile, boolean completed, boolean favoritesOnly, String query,
                               int limit, DownloadRecord after) {
        StringBuilder sql = new StringBuilder("SELECT summary FROM downloads WHERE other_file=? AND completed=?");
        ArrayList<String> args = new ArrayList<>();
        args.add(otherFile ? "1" : "0");
        args.add(completed ? "1" : "0");
        if (favoritesOnly) sql.append(" AND favorite=1");
        String needle = query.trim().toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) {
            sql.append(" AND instr(search_text, ?) > 0");
            args.add(needle);
        }
        if (after != null) {
            sql.append(" AND (created_at<? OR (created_at=? AND id<?))");
            args.add(String.valueOf(after.createdAt));
            args.add(String.valueOf(after.createdAt));
            args.add(String.valueOf(after.id));
        }
        // One row more than the page tells whether another page follows.
        sql.append(" ORDER BY created_at DESC, id DESC LIMIT ?");
        args.add(String.valueOf(limit + 1));
        ArrayList<DownloadRecord> items = new ArrayList<>();
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                try {
                    items.add(DownloadRecord.fromJson(new JSONObject(cursor.getString(0))));
                } catch (Exception exception) {
                    throw new IllegalStateException("Cannot read download record", exception);
                }
            }
        }
        boolean hasMore = items.size() > limit;
        if (hasMore) items.remove(limit);
        return new LoadResult(items, hasMore);
    }

    public boolean hasItems(boolean otherFile, boolean completed) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM downloads WHERE other_file=? AND completed=? LIMIT 1",
                new String[]{otherFile ? "1" : "0", completed ? "1" : "0"})) {
            return cursor.moveToFirst();
        }
    }

    /** Hands a saved record to DownloadService, which queues or starts it. */
    public void startDownload(long id) {
        context.startForegroundService(new Intent(context, DownloadService.class).putExtra("download_id", id));
    }

    private static DownloadRecord fromPayload(byte[] payload) {
        try {
            return DownloadRecord.fromJson(new JSONObject(DeleteHelper.decompress(payload)));
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot read download record", exception);
        }
    }

    /** A file name from a URL's name and extension, "video.<ext>" when nothing usable is left. */
    public static String buildFileName(String name, String extension) {
        return MediaUtils.buildFileName(name, extension, MediaUtils.buildFileName("video", extension, "video.mp4"));
    }

    /** The name without the ".1" that hides a download from the gallery. */
    public static String normalizeName(String name) {
        return MediaUtils.stripPendingSuffix(name.trim());
    }

    /**
     * Probes a link found in a page: its size from a one-byte ranged request (the Content-Range
     * total, else the length of a full response) and its media type from the Content-Type. An
     * unreachable link keeps an unknown size. mimeType holds the page URL and referer the user
     * agent.
     */
    public static void saveItem(DownloadFileName item) {
        HttpURLConnection connection = null;
        try {
            connection = MediaUtils.openHttpConnection(new URL(item.sourceUrl), item.pageUrl, item.userAgent,
                    CookieManager.getInstance().getCookie(item.sourceUrl), "bytes=0-0");
            String range = connection.getHeaderField("Content-Range");
            long total = -1L;
            if (range != null && range.contains("/")) {
                try {
                    total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            if (total < 0 && connection.getResponseCode() == 200) total = connection.getContentLengthLong();
            item.totalBytes = total;
            item.setMediaType(MediaUtils.mimeToMediaType(connection.getContentType()));
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
        }
        item.hasKnownType = true;
    }

    /** name, or "base (2).ext", "base (3).ext"... until no record has that name. */
    public static String buildUniqueName(VideoDatabase database, String name) {
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        ArrayList<DownloadRecord> records = database.getAll();
        String candidate = name;
        for (int suffix = 2; ; suffix++) {
            boolean taken = false;
            for (DownloadRecord record : records) {
                if (normalizeName(record.fileName).equalsIgnoreCase(candidate)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) return candidate;
            candidate = base + " (" + suffix + ")" + extension;
        }
    }
}
