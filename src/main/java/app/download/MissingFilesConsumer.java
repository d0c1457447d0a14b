/*
 * Receives the MarkSelection from a missing-file check and either finishes deletion at once or
 * turns the open progress dialog into a question. When nothing is missing,
 * DeleteHelper.finishDeletion closes things out. Otherwise the dialog shows a count-aware
 * question, and both buttons get handlers that carry this result forward. If the activity is
 * finishing or destroyed, no UI is touched and the callback receives only result.start.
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

import java.util.ArrayList;
import java.util.function.Consumer;

public final class MissingFilesConsumer implements Consumer {
    public final DownloadActivity activity;
    public final ActionConsumer callback;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final boolean fileMode;
    public final TextView statusView;
    public final Handler handler;
    public final Context context;

    public MissingFilesConsumer(DownloadActivity activity, ActionConsumer callback, AlertDialog dialog, ProgressBar progressBar, boolean fileMode, TextView statusView, Handler handler, Context context) {
        this.activity = activity;
        this.callback = callback;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.fileMode = fileMode;
        this.statusView = statusView;
        this.handler = handler;
        this.context = context;
    }

    public final void accept(Object checkResult) {
        MarkSelection result = (MarkSelection)checkResult;
        // UI is updated only while the activity is alive; otherwise the callback still runs so the
        // caller is not left waiting.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            ArrayList missing = result.marks;
            if (missing.isEmpty()) {
                DeleteHelper.finishDeletion(dialog, activity, callback, result);
            } else {
                // The progress bar is hidden. The message is singular or plural depending on the
                // count.
                progressBar.setVisibility(View.GONE);
                // fileMode chooses file or source wording, and the count chooses the form: 1
                // missing gives the singular string, 3 give the plural one, and the count is also
                // passed as a format argument.
                int resId;
                if (fileMode) {
                    resId = missing.size() == 1
                            ? R.string.file_missing_delete_record_question
                            : R.string.files_missing_delete_records_question;
                } else {
                    resId = missing.size() == 1
                            ? R.string.source_missing_delete_record_question
                            : R.string.sources_missing_delete_records_question;
                }

                statusView.setText(activity.getString(resId, Integer.valueOf(missing.size())));

                // Both buttons, negative and positive, are shown and get new click handlers
                // that carry this result.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);

                // Setting listeners directly on the buttons replaces AlertDialog's automatic
                // dismiss, so the dialog stays open until the handlers close it.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new DialogClickHandler(dialog, activity, callback, result));

                // The positive handler receives everything needed to continue the deletion with
                // this same result.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new BatchDeleteConfirmListener(dialog, progressBar, result, statusView, activity, handler, context, fileMode, callback));
            }
        } else {
            callback.accept(result.start);
        }
    }
}
