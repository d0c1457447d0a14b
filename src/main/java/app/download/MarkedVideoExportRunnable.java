/*
 * Exports the marked segments of a downloaded video on a background thread, either as a trimmed
 * MP4 or as a GIF, into a fresh cache folder. It then imports the result as a new download record.
 * Progress reaches the ProgressDialog through ImportProgressReporter. The outcome is posted to the
 * UI thread as ExportFinishedRunnable, carrying a success, cancelled or failed message.
 * ExportMarks.exporting is cleared on every exit path.
 */
package app.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.media.DashLog;
import com.cjcj.videoload.R;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MarkedVideoExportRunnable implements Runnable {
    public final Activity activity;
    public final Context context;
    public final boolean gifMode;
    public final DownloadRecord item;
    public final ChunkIndex marks;
    public final Runnable onFinished;
    public final ProgressDialog progress;
    public final GifQuality source;

    public MarkedVideoExportRunnable(Context context, DownloadRecord item, boolean gifMode, Activity activity, ProgressDialog progress, ChunkIndex marks, GifQuality gifQuality, Runnable onFinished) {
        this.context = context;
        this.item = item;
        this.gifMode = gifMode;
        this.activity = activity;
        this.progress = progress;
        this.marks = marks;
        this.source = gifQuality;
        this.onFinished = onFinished;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Activity activity = this.activity;
        ProgressDialog progress = this.progress;
        GifQuality source = this.source;
        AtomicBoolean exporting = ExportMarks.exporting;
        Context context = this.context;
        // A random folder name per run keeps exports from sharing or reusing temporary files.
        File exportDir = new File(context.getCacheDir(), "export-" + UUID.randomUUID());
        DownloadRecord item = this.item;
        // Example: "clip.mp4.1" becomes "clip.mp4", and "a/b.ts" becomes "a_b.ts", then
        // "a_b.ts.mp4".
        String baseName = item.fileName.replaceFirst("\\.1$", "").replaceAll("[\\\\/]", "_");
        String videoName = !baseName.toLowerCase(Locale.ROOT).endsWith(".mp4") ? baseName.concat(".mp4") : baseName;
        boolean gifMode = this.gifMode;
        // The video output name is a fixed prefix joined to videoName.
        File exportFile = new File(exportDir, gifMode ? "highlights.gif" : "\u7cbe\u9009\u7247\u6bb5".concat(videoName));
        DownloadRecord exported = null;
        int messageId;
        try {
            // mkdirs() returns false if the folder cannot be created or already exists; both cases
            // are reported as a storage failure.
            if (!exportDir.mkdirs()) {
                throw new IOException("Storage unavailable");
            }
            // The reporter starts from a one-element array holding -1, which it shares across
            // progress calls.
            ImportProgressReporter callback = new ImportProgressReporter(new int[]{-1}, activity, progress);
            if (gifMode) {
                LanguageUtils.exportGif(context, item, this.marks, exportFile, source, callback);
            } else {
                MediaUtils.writeTrimmedVideo(context, item, this.marks, exportFile, callback);
            }
            FrameWriter.checkCancelled();
            // The import runs before the finally block deletes exportFile.
            exported = gifMode ? GifExporter.saveAsGif(context, exportFile) : WindowUtils.importUri(context, Uri.fromFile(exportFile), false, new DashLog(15));
            messageId = R.string.export_marks_success;
        } catch (InterruptedException e) {
            messageId = R.string.export_marks_cancelled;
        } catch (Exception e) {
            Log.w("MarkedVideoExport", "Export failed", e);
            messageId = R.string.export_marks_failed;
        } finally {
            // Temporary files are always removed and the running flag released
            exportFile.delete();
            exportDir.delete();
            exporting.set(false);
        }
        // exported is null unless both the encode and the import succeeded.
        activity.runOnUiThread(new ExportFinishedRunnable(activity, progress, this.onFinished, gifMode, exported, messageId, context));
    }
}
