/*
 * Copies an already encoded GIF file into public Downloads storage and records it in the video
 * database as a completed, non-video entry. On API 29 and later it inserts a pending MediaStore
 * row, writes through its URI and then clears the pending flag. On older versions it writes a
 * plain file under the public Downloads directory. Any failure removes what was created and
 * rethrows.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import data.VideoDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public abstract class GifExporter {
    // Relative path of exported GIFs inside the public storage
    public static final String GIF_DIRECTORY =
            Environment.DIRECTORY_DOWNLOADS + "/VideoLoad/GIF";

    public static DownloadRecord saveAsGif(Context context, File sourceFile)
            throws IOException, InterruptedException {
        DownloadRecord item = new DownloadRecord();
        VideoDatabase database = new VideoDatabase(context, 7);
        long id;
        // Draws random ids until one is nonzero and absent from the database; masking with
        // Long.MAX_VALUE clears the sign bit, so ids are never negative.
        do {
            id = (UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
            item.id = id;
        } while (id == 0 || database.findById(id) != null);
        // The file name, also used as the page title, embeds the id, so names are unique whenever
        // ids are.
        item.pageTitle = item.fileName = "Highlights-" + item.id + ".gif";
        item.mimeType = "image/gif";
        item.otherFile = true;
        item.status = "completed";
        // Both sizes are set to the source length before copying, so the record reads as complete.
        item.downloadedBytes = item.totalBytes = sourceFile.length();
        Uri uri = null;
        File file = null;
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, item.fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, item.mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, GIF_DIRECTORY);
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy finishes and
                // the flag is cleared below.
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = context.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("Cannot create GIF");
                }
                item.contentUri = uri.toString();
            } else {
                File directory = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS),
                        "VideoLoad/GIF");
                // Older versions write to shared storage directly, so a directory that cannot be
                // created is reported as needing storage permission.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Storage permission required");
                }
                file = new File(directory, item.fileName);
                item.localPath = file.getAbsolutePath();
            }
            // Exactly one of uri and file is set by now, and that picks the output; the content
            // resolver may return a null stream, which is checked below.
            try (InputStream input = new FileInputStream(sourceFile);
                    OutputStream output = uri == null
                            ? new FileOutputStream(file)
                            : context.getContentResolver().openOutputStream(uri)) {
                if (output == null) {
                    throw new IOException("Cannot write GIF");
                }
                // The file is copied in 128 KB (131072-byte) chunks, with a cancellation check
                // before each write so an export can stop mid-copy.
                byte[] buffer = new byte[128 * 1024];
                int count;
                while ((count = input.read(buffer)) >= 0) {
                    FrameWriter.checkCancelled();
                    output.write(buffer, 0, count);
                }
            }
            FrameWriter.checkCancelled();
            if (Build.VERSION.SDK_INT >= 29 && uri != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                // An update touching 0 rows means the entry was not published, which counts as a
                // failure and triggers cleanup.
                if (context.getContentResolver().update(uri, values, null, null) == 0) {
                    throw new IOException("Cannot publish GIF");
                }
            }
            // The record is saved only after the data is fully written and published.
            database.save(item);
            return item;
        } catch (Throwable throwable) {
            if (uri != null) {
                context.getContentResolver().delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            throw throwable;
        }
    }
}
