/*
 * Deletes a list of download items through MediaUtils.deleteDownloads, reporting progress through
 * a ProgressTracker bound to the given views. It always finishes by posting a MarkSelection to the
 * completion callback on the given handler, including when the deletion throws.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannetra.videoload.DownloadActivity;

import java.util.List;
import java.util.function.Consumer;

import audio.RunnableTask;

public final class LoadRecordsTask implements Runnable {
    public final Context context;
    public final List items;
    public final boolean deleteFiles;
    public final boolean removeRecords;
    public final Handler handler;
    public final DownloadActivity activity;
    public final TextView statusView;
    public final ProgressBar progressBar;
    public final Consumer completionCallback;

    public LoadRecordsTask(Context context, List items, boolean deleteFiles, boolean removeRecords, Handler handler, DownloadActivity activity, TextView statusView, ProgressBar progressBar, Consumer completionCallback) {
        this.context = context;
        this.items = items;
        this.deleteFiles = deleteFiles;
        this.removeRecords = removeRecords;
        this.handler = handler;
        this.activity = activity;
        this.statusView = statusView;
        this.progressBar = progressBar;
        this.completionCallback = completionCallback;
    }

    public final void run() {
        Context ctx = context;
        List items = this.items;
        boolean deleteFiles = this.deleteFiles;
        boolean removeRecords = this.removeRecords;
        Handler handler = this.handler;
        DownloadActivity activity = this.activity;
        TextView msg = this.statusView;
        ProgressBar bar = this.progressBar;

        // A one-element array handed to ProgressTracker as a mutable counter it can update.
        long[] progress = new long[]{0L};
        
        MarkSelection r;
        try {
            r = MediaUtils.deleteDownloads(ctx, items, deleteFiles, removeRecords, new ProgressTracker(items, progress, handler, activity, msg, bar));
            
        } catch (Exception e) {
            r = new MarkSelection();
            r.end = items.size();
        }

        // Posted through the handler so the callback runs on that handler's thread; RunnableTask
        // kind 6 wraps the callback and the result.
        handler.post(new RunnableTask(completionCallback, r, 6));
    }
}
