/*
 * Starts exports of a download's marked sections. showExportDialog either asks for a GIF quality
 * and routes the choice through DownloadDialogListener and ResultConsumer, or calls exportMarks
 * directly with COMPACT quality. exportMarks loads the marks saved under the download's id and
 * checks that marks exist and that the file is available. For GIFs on SDK 28 and below it also
 * checks storage permission. It then claims the shared exporting flag and runs
 * MarkedVideoExportRunnable on its own thread behind a progress dialog that cannot be cancelled.
 */
package app.download;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import com.cjcj.videoload.R;

import java.util.concurrent.atomic.AtomicBoolean;

/** Starts exports of marked video sections, optionally as a GIF. */
public abstract class ExportMarks {
    /**
     * Set to true here when an export starts; nothing in this class sets it back, and while it is
     * true every further exportMarks call only shows a toast.
     */
    public static final AtomicBoolean exporting = new AtomicBoolean();

    public static void showExportDialog(Activity activity, DownloadRecord download, Runnable onFinished, boolean allowGif) {
        if (allowGif) {
            ResultConsumer consumer = new ResultConsumer(activity, download, onFinished);
            GifQuality[] profiles = GifQuality.values();
            String[] labels = new String[profiles.length];
            for (int i = 0; i < profiles.length; i++) {
                labels[i] = activity.getString(profiles[i].labelRes);
            }
            // One-element array shared by the choice listener and the positive-button listener, so
            // the chosen profile index can be read when the button is pressed; it starts at 1 to
            // match the preselected item.
            int[] checked = new int[]{1};
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.gif_quality_title)
                    .setSingleChoiceItems(labels, 1,
                            new DialogActionListener(1, checked))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.export_gif,
                            new DownloadDialogListener(consumer, profiles, checked, 4))
                    .show();
        } else {
            exportMarks(activity, download, onFinished, false, GifQuality.COMPACT);
        }
    }

    public static void exportMarks(Activity activity, DownloadRecord download, Runnable onFinished, boolean gif, GifQuality quality) {
        // The dialogs and toasts below need an activity that is still alive.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Context context = activity.getApplicationContext();
        SharedPreferences marks = context.getSharedPreferences(
                "video_marks", Context.MODE_PRIVATE);
        // Marks are keyed by the download id as a string, with an empty string as the default when
        // none were saved.
        ChunkIndex index = ChunkIndex.parseRanges(marks.getString(Long.toString(download.id), ""));
        if (index.entries.isEmpty()) {
            Toast.makeText(activity, R.string.no_marks_to_export, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!MediaUtils.isFileAvailable(context, download)) {
            Toast.makeText(activity, R.string.cannot_play_video, Toast.LENGTH_SHORT).show();
            return;
        }
        // The check applies only to GIF export on API 28 and lower; the method returns after
        // requesting permission, so the user has to start the export again once it is granted.
        if (gif && Build.VERSION.SDK_INT <= 28
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.gif_storage_permission, Toast.LENGTH_SHORT).show();
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6701);
            return;
        }
        // Only one export may run at a time.
        if (!exporting.compareAndSet(false, true)) {
            Toast.makeText(activity, R.string.exporting_marks, Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is built before the thread but shown only after its cancel button has been
        // given a reference to that thread.
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setTitle(gif ? R.string.exporting_gif : R.string.exporting_marks);
        dialog.setMessage(gif ? activity.getString(R.string.export_gif_hint) + "\n\n"
                + activity.getString(quality.labelRes)
                : activity.getString(R.string.export_marks_hint));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        // Back presses and outside touches cannot dismiss it, which leaves the negative button as
        // the user's way to stop.
        dialog.setCancelable(false);
        Thread thread = new Thread(new MarkedVideoExportRunnable(context, download, gif,
                activity, dialog, index, quality, onFinished), "export-marked-video");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogActionListener(4, thread));
        dialog.show();
        // The thread starts only after the dialog is showing.
        thread.start();
    }
}
