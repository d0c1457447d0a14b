/*
 * Holds one background task's state: the activity and callback given at construction, its worker
 * thread, a cancel flag, a progress dialog and a start time.
 */
package app.download;

import android.app.Activity;
import android.app.ProgressDialog;

public final class LocalImportTask {
    /**
     * Static, so one flag is shared by every instance.
     */
    public static final java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean();
    public final DownloadActionTask callback;
    public final Activity activity;
    public Thread worker;
    /**
     * Volatile, so a cancel set on one thread is seen by another.
     */
    public volatile boolean cancelled;
    public ProgressDialog progressDialog;
    public long startTime;

    public LocalImportTask(Activity activity, DownloadActionTask callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
