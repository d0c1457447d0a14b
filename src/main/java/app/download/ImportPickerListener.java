/*
 * Serves two dialog actions of a local import. Mode 0 cancels: it marks the owner cancelled and
 * interrupts its worker thread if one exists. Any other mode opens a system picker: a folder
 * picker when item 1 is chosen, and a multi-file picker otherwise.
 */
package app.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.cjcj.videoload.R;

public final class ImportPickerListener implements DialogInterface.OnClickListener {

    public final LocalImportTask owner;
    public final int mode;

    public ImportPickerListener(LocalImportTask owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                owner.cancelled = true;
                Thread worker = owner.worker;
                if (worker != null) {
                    worker.interrupt();
                }
                return;
            }
            default: {
                final boolean treeMode = which == 1;
                Activity activity = owner.activity;
                // By operator precedence, the type, the openable category and the
                // multiple-selection extra apply only to the ACTION_OPEN_DOCUMENT intent; the tree
                // intent gets just the flags below.
                Intent intent = treeMode ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE) : new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // The request code tells the result handler which picker answered; MediaScanTask
                // treats 7305 as a folder tree to walk.
                int code = treeMode ? 7305 : 7304;
                try {
                    activity.startActivityForResult(intent, code);
                } catch (ActivityNotFoundException error) {
                    Toast.makeText(activity, R.string.local_import_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
