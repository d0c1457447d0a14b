/*
 * Stores download records in one SQLite table, one row per record, built by toContentValues:
 * indexed filter columns sit beside a compressed full JSON payload and an uncompressed summary.
 * When the database is first created, onCreate builds the table and its two indexes. It then
 * copies every record from the legacy "items" JSON array in SharedPreferences through the same
 * toContentValues path. Write-ahead logging is turned on in the constructor.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local persistence and migration for download records. */
public final class DownloadDatabase extends SQLiteOpenHelper {
    public final Context context;

    public DownloadDatabase(Context context) {
        super(context, "downloads-v2.db", null, 1);
        this.context = context;
        setWriteAheadLoggingEnabled(true);
    }

    public static ContentValues toContentValues(DownloadRecord value) {
        ContentValues row = new ContentValues();
        row.put("id", value.id);
        row.put("other_file", value.otherFile ? 1 : 0);
        // Only the exact status string "completed" maps to 1; any other status, including null,
        // maps to 0.
        row.put("completed", "completed".equals(value.status) ? 1 : 0);
        row.put("favorite", value.favorite ? 1 : 0);
        row.put("created_at", value.createdAt);
        // Lowercased with Locale.ROOT so the stored search text does not depend on the device
        // locale.
        row.put("search_text", (value.fileName + ' ' + value.pageTitle).toLowerCase(Locale.ROOT));
        try {
            JSONObject payload = value.toJson();
            // The payload is compressed before "segments" is removed from the same JSON object, so
            // payload keeps the full record while summary leaves the segments out.
            row.put("payload", DeleteHelper.compress(payload.toString()));
            payload.remove("segments");
            row.put("summary", payload.toString());
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot save download record", exception);
        }
        return row;
    }

    public static final HashMap cache = new HashMap<>();

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE downloads (id INTEGER PRIMARY KEY, other_file INTEGER NOT NULL, completed INTEGER NOT NULL, favorite INTEGER NOT NULL, created_at INTEGER NOT NULL, search_text TEXT NOT NULL, payload BLOB NOT NULL, summary TEXT NOT NULL)");
        // Both indexes start with other_file and completed and end with created_at and id in
        // descending order; the second also has favorite before created_at.
        database.execSQL("CREATE INDEX download_page ON downloads(other_file, completed, created_at DESC, id DESC)");
        database.execSQL("CREATE INDEX download_favorites ON downloads(other_file, completed, favorite, created_at DESC, id DESC)");
        try {
            JSONArray existing = new JSONArray(context.getSharedPreferences("downloads",
                    Context.MODE_PRIVATE).getString("items", "[]"));
            for (int index = 0; index < existing.length(); index++) {
                // CONFLICT_REPLACE lets a later legacy entry with a duplicate id overwrite an
                // earlier one instead of failing the migration.
                long id = database.insertWithOnConflict("downloads", null,
                        toContentValues(DownloadRecord.fromJson(existing.getJSONObject(index))),
                        SQLiteDatabase.CONFLICT_REPLACE);
                if (id == -1) throw new SQLiteException("Cannot migrate download record");
            }
        } catch (Exception exception) {
            // Throwing aborts database creation, so the legacy SharedPreferences JSON stays intact for a retry.
            throw new IllegalStateException("Download library migration failed; original data retained", exception);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The helper is opened with version 1, so any other stored version ends in this exception
        // rather than a schema change.
        throw new IllegalStateException("Unsupported download database upgrade");
    }
}
