/*
 * Starts deleting a batch of marked downloads once the user confirms in a dialog. On click it
 * swaps the dialog's buttons for a progress bar and a status line, then runs the work on a new
 * background thread. That thread gets the marks, the deleteFiles flag, the handler and the
 * progress views, plus a ProgressAccumulator that holds the dialog, activity, completion callback
 * and batch.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

public final class BatchDeleteConfirmListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final MarkSelection batch;
    public final TextView statusView;
    public final DownloadActivity activity;
    public final Handler handler;
    public final Context context;
    public final boolean deleteFiles;
    public final ActionConsumer completionCallback;

    public BatchDeleteConfirmListener(AlertDialog dialog, ProgressBar progressBar, MarkSelection batch, TextView statusView, DownloadActivity activity, Handler handler, Context context, boolean deleteFiles, ActionConsumer completionCallback) {
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.batch = batch;
        this.statusView = statusView;
        this.activity = activity;
        this.handler = handler;
        this.context = context;
        this.deleteFiles = deleteFiles;
        this.completionCallback = completionCallback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View click) {
        // Hiding the positive and negative buttons prevents a second confirm or a cancel while
        // deletion runs.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        this.progressBar.setVisibility(View.VISIBLE);
        // The bar's range is the number of marked items, so with 12 marks it runs from 0 to 12 and
        // starts at 0.
        this.progressBar.setMax(this.batch.marks.size());
        this.progressBar.setProgress(0);
        // The status text starts at zero done out of the full count, before the worker thread
        // reports any progress.
        this.statusView.setText(this.activity.getString(R.string.deleting_items_progress, new Object[] { 0, Integer.valueOf(this.batch.marks.size()) }));
        // The accumulator is given the dialog and the completion callback, so the running task can
        // reach them without this listener.
        ProgressAccumulator task = new ProgressAccumulator(this.dialog, this.activity, this.completionCallback, this.batch);
        // The work runs off the UI thread on a thread named delete-download-batch; the handler
        // passed in lets it post updates back to the progress bar and status view.
        new Thread(new LoadRecordsTask(this.context, this.batch.marks, this.deleteFiles, false, this.handler, this.activity, this.statusView, this.progressBar, task), "delete-download-batch").start();
    }
}
