package app.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Ends an export on the UI thread: closes its progress dialog, shows the outcome and runs the
 * caller's follow-up. The new record is already saved, so it is not needed here.
 */
public final class ExportFinishedRunnable implements Runnable {
    public final Activity activity;
    public final ProgressDialog progress;
    public final Runnable onFinished;
    public final int messageId;
    public final Context context;

    public ExportFinishedRunnable(Activity activity, ProgressDialog progress, Runnable onFinished, boolean gifMode, DownloadRecord exported, int messageId, Context context) {
        this.activity = activity;
        this.progress = progress;
        this.onFinished = onFinished;
        this.messageId = messageId;
        this.context = context;
    }

    @Override
    public final void run() {
        // A dialog whose activity is gone is no longer attached to a window.
        if (!activity.isDestroyed()) {
            progress.dismiss();
        }
        // The application context outlives the activity, so the outcome is shown either way.
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
        onFinished.run();
    }
}
