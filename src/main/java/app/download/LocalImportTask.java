package app.download;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State of the local video import of one download screen: its progress dialog, the worker thread
 * and the cancel flag. callback runs on the UI thread once an import has ended.
 */
public final class LocalImportTask {
    // Only one import runs at a time, across screens.
    public static final AtomicBoolean running = new AtomicBoolean();

    public final Activity activity;
    public final Runnable callback;
    public ProgressDialog progressDialog;
    public volatile boolean cancelled;
    public Thread worker;
    // Time of the last progress message, used to throttle them.
    public long startTime;

    public LocalImportTask(Activity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }
}
