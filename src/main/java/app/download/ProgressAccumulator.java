/*
 * Collects deletion progress reports into one MarkSelection shared across calls.
 */
package app.download;

import android.app.AlertDialog;

import com.lannetra.videoload.DownloadActivity;

import java.util.function.Consumer;

/** Adds the reported counts to the running total and finishes the deletion with it. */
public final class ProgressAccumulator implements Consumer {
    public final AlertDialog dialog;
    public final DownloadActivity activity;
    public final ActionConsumer callback;
    public final MarkSelection totals;

    public ProgressAccumulator(AlertDialog dialog, DownloadActivity activity, ActionConsumer callback, MarkSelection totals) {
        this.totals = totals;
        this.activity = activity;
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        // The value must be a MarkSelection. With totals 2/1 and a report of 3/0, the totals
        // become 5/1, and finishDeletion runs after every report, not only the last.
        MarkSelection progress = (MarkSelection) value;
        totals.start += progress.start;
        totals.end += progress.end;
        DeleteHelper.finishDeletion(
                dialog,
                activity,
                callback,
                totals);
    }
}
