/*
 * Switches the downloads screen between its two tabs. Moving to the tab whose flag is false first
 * leaves multi-select and dual mode. It then updates tab state, reloads the list and posts
 * DownloadActionTask mode 11.
 */
package app.download;

import android.view.View;

import com.lannetra.videoload.DownloadActivity;

public final class ViewModeClickListener implements View.OnClickListener {
    public final DownloadActivity activity;
    public final boolean selectionMode;

    public ViewModeClickListener(DownloadActivity activity, boolean selectionMode) {
        this.activity = activity;
        this.selectionMode = selectionMode;
    }

    @Override
    public final void onClick(View v) {
        DownloadActivity activity = this.activity;
        boolean newMode = this.selectionMode;

        if (activity.isSelectionMode && !newMode) {
            activity.isSelectionMode = false;
            activity.selectedIds.clear();
            activity.updateActionButtons();
        }

        if (activity.isDualMode && !newMode) {
            activity.exitDualMode(false);
        }

        // A real tab change resets the page size to 20; tapping the current tab keeps the loaded
        // size.
        if (newMode != activity.isDownloadedTab) {
            activity.pageSize = 20;
        }

        // Local files are included only on the tab whose flag is false.
        activity.includeLocal = !newMode;
        activity.isDownloadedTab = newMode;
        activity.updateTabs();
        activity.reloadList();
        activity.pagedListView.post(new DownloadActionTask(activity, 11));
    }
}
