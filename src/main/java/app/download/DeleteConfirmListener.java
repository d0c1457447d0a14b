/*
 * Runs on the confirm button of the delete dialog: it removes the mark at markIndex from the
 * owner's list, saves the list, stops mark playback and refreshes the owner's UI.
 */
package app.download;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cjcj.videoload.R;

/** Removes the selected mark after the user confirms deletion. */
public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final PlaybackMarks owner;
    public final int markIndex;
    public final AlertDialog dialog;

    public DeleteConfirmListener(int markIndex, AlertDialog dialog, PlaybackMarks owner) {
        this.owner = owner;
        this.markIndex = markIndex;
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface ignored, int which) {
        ChunkIndex index = owner.marks;
        // ArrayList removal by index shifts later marks down, so markIndex is only valid against
        // the list as it was when the dialog opened.
        index.entries.remove(markIndex);
        owner.saveMarks();
        owner.playingMarks = false;
        owner.showToast(R.string.mark_deleted);
        dialog.dismiss();
        owner.refreshUi();
        // showMarksDialog is called only while at least one mark remains.
        if (!index.entries.isEmpty()) {
            owner.showMarksDialog();
        }
    }
}
