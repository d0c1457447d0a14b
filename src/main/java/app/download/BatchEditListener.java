/*
 * Dispatches actions from the download screen by mode. Mode 0 takes a search string, stores it as
 * the query, resets the page size to 20, clears the selection, schedules a refresh and posts
 * DownloadActionTask mode 3 to the list view. Mode 1 takes the open AlertDialog and switches the
 * activity into selection mode on the downloaded tab. Any other mode asks for confirmation before
 * deleting all downloads. Modes other than 0 first check downloadRepository.hasItems and only show
 * a toast when it reports nothing.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import app.deletion.DeleteOptionsPanel;

import java.util.function.Consumer;

/** Handles the search query, batch edit and delete-all actions of DownloadActivity. */
public final class BatchEditListener implements Consumer {

   /**
    * Chooses the branch in accept: 0 is the search query, 1 is batch edit, and any other value is
    * delete all.
    */
   public final int mode;
   public final DownloadActivity activity;

   public BatchEditListener(DownloadActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
  }

  @Override
  public final void accept(Object value) {
      switch(this.mode) {
         case 0: {
            DownloadActivity activity = this.activity;
            // In mode 0 the value must be a String; in the other modes it must be an AlertDialog.
            // The wrong type throws ClassCastException.
            String query = (String) value;
            activity.searchQuery = query;
            activity.pageSize = 20;
            activity.selectedIds.clear();
            activity.scheduleRefresh();
            View pagedListView = activity.pagedListView;
            // The task is posted only when the list view exists; otherwise the refresh scheduled
            // above is the only follow-up.
            if (pagedListView != null) {
               pagedListView.post(new DownloadActionTask(activity, 3));
            }
            break;
         }
         case 1: {
            DownloadActivity activity = this.activity;
            AlertDialog dialog = (AlertDialog) value;

            // if there is no download list, a toast is displayed and no operation is performed.
            if (!activity.downloadRepository.hasItems(activity.showOtherFiles, true)) {
               Toast.makeText(activity, R.string.no_downloads_to_batch_edit, Toast.LENGTH_SHORT).show();
            } else {
               dialog.dismiss();
               // Dual selection and the favorites filter are cleared, so selection mode starts
               // from an empty single selection over the full list.
               activity.isDualMode = false;
               activity.dualSelectedIds.clear();
               activity.selectedIds.clear();
               activity.isSelectionMode = true;
               activity.favoritesOnly = false;
               
               // Force the download tab
               activity.isDownloadedTab = true;
               activity.includeLocal = false;
               activity.pageSize = 20;

               // Refresh the interface and reload data
               activity.updateActionButtons();
               activity.updateTabs();
               activity.reloadList();
               
               activity.pagedListView.post(new DownloadActionTask(activity, 8));
            }
            break;
         }
         default: {
            DownloadActivity activity = this.activity;
            AlertDialog dialog = (AlertDialog) value;
            if (!activity.downloadRepository.hasItems(activity.showOtherFiles, true)) {
               Toast.makeText(activity, R.string.no_downloads_to_delete, Toast.LENGTH_SHORT).show();
            } else {
               // The dialog that was passed in is not dismissed here. It is handed to
               // DownloadDialogListener mode 2 together with the panel, and the positive button
               // uses both.
               DeleteOptionsPanel deleteView = new DeleteOptionsPanel(activity, activity.showOtherFiles, "");
               (new AlertDialog.Builder(activity))
                  .setTitle(R.string.delete_all_downloads_question)
                  .setView(deleteView.contentView)
                  .setNegativeButton(R.string.cancel, null)
                  .setPositiveButton(R.string.delete_all, new DownloadDialogListener(activity, deleteView, dialog, 2)).show();
            }
         }
      }
  }
}
