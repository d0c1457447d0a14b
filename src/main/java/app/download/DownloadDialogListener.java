/*
 * Dispatches a dialog button click to one action chosen by the mode fixed at construction. The
 * actions are batch delete of listed downloads, delete-or-cancel of one record, delete of every
 * completed download in the current list, rename, passing a chosen GIF quality to a consumer,
 * applying a new name, or sharing a file. The three generic fields carry mode-specific objects
 * that onClick casts back. Each constructor call must pair the right object types with its mode,
 * or the casts throw ClassCastException.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DownloadService;

import java.util.ArrayList;
import java.util.Collections;

public final class DownloadDialogListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 5 falls through to the share
     * action.
     */
    public final int mode;
    /**
     * Per mode: DownloadActivity (0 to 3), ResultConsumer (4), Activity (5) or BaseActivity (any
     * other).
     */
    public final Object owner;
    /**
     * Per mode: list of ids (0), DownloadRecord (1), the delete-all AlertDialog (2), EditText (3),
     * int array holding the chosen index (4), new name String (5), String (any other).
     */
    public final Object item;
    /**
     * Per mode: DeleteOptionsPanel (0 to 2), DownloadRecord (3 and 5), GifQuality array (4), Uri
     * (any other).
     */
    public final Object checkHolder;

    public DownloadDialogListener(DownloadActivity activity, DownloadRecord item, app.deletion.DeleteOptionsPanel deleteOptions) {
        this.mode = 1;
        this.owner = activity;
        this.item = item;
        this.checkHolder = deleteOptions;
    }

    /**
     * Generic constructor for the other modes; its argument order is owner, checkHolder, item,
     * mode.
     */
    public DownloadDialogListener(Object owner, Object checkHolder, Object item, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.checkHolder = checkHolder;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                DownloadActivity activity = (DownloadActivity) owner;
                app.deletion.DeleteOptionsPanel options = (app.deletion.DeleteOptionsPanel) checkHolder;
                ArrayList<Long> ids = (ArrayList<Long>) item;
                activity.deleteItemsBatch(ids, options.checkBox.isChecked());
                break;
            case 1:
                DownloadActivity activity1 = (DownloadActivity) owner;
                DownloadRecord record = (DownloadRecord) this.item;
                CheckBox deleteFileCheck = ((app.deletion.DeleteOptionsPanel) this.checkHolder).checkBox;
                // A completed record goes through the same batch delete as mode 0, as a
                // one-element list. Any other status sends CANCEL_DOWNLOAD to DownloadService with
                // the id and the delete-source choice, then reloads the list.
                if ("completed".equals(record.status)) {
                    activity1.deleteItemsBatch(Collections.singletonList(record.id), deleteFileCheck.isChecked());
                } else {
                    boolean deleteSource = deleteFileCheck.isChecked();
                    activity1.startService(new Intent(activity1, DownloadService.class).setAction("com.lannetra.videoload.CANCEL_DOWNLOAD").putExtra("download_id", record.id).putExtra("delete_source", deleteSource));
                    activity1.reloadList();
                }
                break;
            case 2:
                DownloadActivity activity2 = (DownloadActivity) owner;
                app.deletion.DeleteOptionsPanel deleteAllOptions = (app.deletion.DeleteOptionsPanel) checkHolder;
                Dialog deleteAllDialog = (AlertDialog) this.item;
                boolean deleteFiles = deleteAllOptions.checkBox.isChecked();
                // The dialog is dismissed before the query runs, so it is closed even if the query
                // or the deletion throws.
                deleteAllDialog.dismiss();
                data.VideoDatabase repository = activity2.downloadRepository;
                boolean otherFile = activity2.showOtherFiles;
                java.util.ArrayList<Long> completedIds = new java.util.ArrayList<Long>();
                // Picks rows with completed=1 whose other_file flag matches the list being shown,
                // so only that view's completed downloads are deleted. An empty result still calls
                // deleteItemsBatch with an empty list. try-with-resources closes the cursor.
                try (Cursor cursor = repository.dbHelper.getReadableDatabase().rawQuery("SELECT id FROM downloads WHERE other_file=? AND completed=?", new String[]{otherFile ? "1" : "0", "1"})) {
                    while (cursor.moveToNext()) {
                        completedIds.add(cursor.getLong(0));
                    }
                }
                activity2.deleteItemsBatch(completedIds, deleteFiles);
                break;
            case 3:
                DownloadActivity activity3 = (DownloadActivity) owner;
                DownloadRecord renamedRecord = (DownloadRecord) checkHolder;
                EditText input = (EditText) item;
                // The toast reflects whether renameDownload returned true; the list reloads in
                // either case.
                Toast.makeText(activity3, MediaUtils.renameDownload(activity3, renamedRecord, input.getText().toString()) ? R.string.renamed : R.string.rename_failed, Toast.LENGTH_SHORT).show();
                activity3.reloadList();
                break;
            case 4:
                ((ResultConsumer) owner).accept(((GifQuality[]) checkHolder)[((int[]) item)[0]]);
                break;
            case 5:
                DeleteHelper.applyNewName((Activity) owner, (DownloadRecord) checkHolder, (String) item);
                break;
            default:
                DeleteHelper.shareFile((BaseActivity) owner, (Uri) checkHolder, (String) item);
        }
    }
}
