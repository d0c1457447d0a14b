/*
 * Runs one menu choice for a download item in DownloadActivity, picked by the action code. Every
 * branch first dismisses the popup at popups[0]; then it toggles favorite, exports, shares,
 * renames, deletes, opens the source site, runs a ClickListener with a DialogStyler, or shows item
 * info.
 */
package app.download;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

import app.stream.DialogStyler;

public final class PopupAction implements Runnable {
    public PopupAction(DownloadActivity activity, PopupWindow[] popups, DownloadRecord item, int action) {
        this.activity = activity;
        this.popups = popups;
        this.item = item;
        this.action = action;
    }

    @Override
    public final void run() {
        DownloadRecord item = this.item;
        PopupWindow[] popups = this.popups;
        DownloadActivity activity = this.activity;
        switch (this.action) {
            case 0:
                popups[0].dismiss();
                // XOR with true flips favorite; the toggled record is saved, the toast names the
                // new state and the list is reloaded.
                item.favorite ^= true;
                activity.downloadRepository.save(item);
                Toast.makeText(activity,
                        item.favorite ? R.string.marked_special_favorite : R.string.unmarked_special_favorite, Toast.LENGTH_SHORT)
                        .show();
                activity.reloadList();
                return;
            case 1:
                popups[0].dismiss();
                // Export receives a DownloadActionTask built with code 13 and false as its final
                // argument.
                ExportMarks.showExportDialog(activity, item, new DownloadActionTask(activity, 13), false);
                return;
            case 2:
                popups[0].dismiss();
                activity.shareItem(item);
                return;
            case 3: {
                popups[0].dismiss();
                // The rename field starts with the current file name, fully selected on focus so
                // typing replaces it; Save passes the field to DownloadDialogListener with action
                // 3, and Cancel only closes.
                TextView input = new EditText(activity);
                input.setText(item.fileName);
                input.setSelectAllOnFocus(true);
                // 20dp of side padding is converted to pixels, and the field spans the full width
                // (-1) with wrap-content height (-2).
                int padding = activity.dpToPx(20);
                FrameLayout layout = new FrameLayout(activity);
                layout.setPadding(padding, 0, padding, 0);
                layout.addView(input, new FrameLayout.LayoutParams(-1, -2));
                new AlertDialog.Builder(activity).setTitle(R.string.rename).setView(layout)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.save, new DownloadDialogListener(activity, item, input, 3)).show();
                return;
            }
            case 4:
                popups[0].dismiss();
                activity.showDeleteDialog(item);
                return;
            case 5:
                popups[0].dismiss();
                activity.openSourceSite(item);
                return;
            case 6:
                popups[0].dismiss();
                new ClickListener(2, new DialogStyler(activity)).onClick(null);
                return;
            // Any action value other than 0 to 6 shows the item info.
            default:
                popups[0].dismiss();
                WindowUtils.showItemInfo(activity, item);
                return;
        }
    }
    public final int action;
    public final DownloadRecord item;
    public final PopupWindow[] popups;
    public final DownloadActivity activity;

}
