/*
 * Opens a confirmation dialog for one mark. The cancel button has no listener, so it only closes
 * the dialog; the delete button passes the same index and the outer dialog to
 * DeleteConfirmListener, which does the removal.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;

import com.cjcj.videoload.R;

/** Asks for confirmation before removing a playback mark. */
public final class DeleteMarkClickListener implements View.OnClickListener {
    public final PlaybackMarks owner;
    public final int markIndex;
    /**
     * The dialog listing the marks; it is passed on so the confirm step can dismiss it.
     */
    public final AlertDialog dialog;

    public DeleteMarkClickListener(int markIndex, AlertDialog dialog, PlaybackMarks owner) {
        this.owner = owner;
        this.markIndex = markIndex;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(owner.activity)
                .setTitle(R.string.delete_mark_question)
                .setMessage(R.string.delete_mark_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, new DeleteConfirmListener(markIndex, dialog, owner))
                .show();
    }
}
