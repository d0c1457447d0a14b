/*
 * Applies the result of a download-list load to DownloadActivity. It holds the tab, favorites
 * filter, query and load generation captured when the load began, and run() drops the result if
 * any of them changed or the activity is deleting, finishing or destroyed. A current result
 * replaces the activity's items, paging flag and file availability, then either rebuilds the
 * adapter or refreshes visible rows in place.
 */
package app.download;

import android.widget.ListView;

import com.lannetra.videoload.DownloadActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class RefreshListTask implements Runnable {
    public final DownloadActivity activity;
    public final boolean expectedDownloadedTab;
    public final boolean expectedFavoritesOnly;
    public final String expectedQuery;
    public final int expectedGeneration;
    public final boolean scrollToTop;
    public final ArrayList items;
    public final data.LoadResult pageInfo;
    public final HashMap fileAvailability;

    public RefreshListTask(
            DownloadActivity activity,
            boolean downloadedTab,
            boolean favoritesOnly,
            String query,
            int generation,
            boolean scrollToTop,
            ArrayList items,
            data.LoadResult pageInfo,
            HashMap fileAvailability) {
        this.activity = activity;
        this.expectedDownloadedTab = downloadedTab;
        this.expectedFavoritesOnly = favoritesOnly;
        this.expectedQuery = query;
        this.expectedGeneration = generation;
        this.scrollToTop = scrollToTop;
        this.items = items;
        this.pageInfo = pageInfo;
        this.fileAvailability = fileAvailability;
    }

    @Override
    public final void run() {
        DownloadActivity target = activity;
        // isLoading is cleared and any queued refresh is scheduled before the staleness check, so
        // even a discarded result ends the load.
        target.isLoading = false;
        if (target.isRefreshPending) {
            target.isRefreshPending = false;
            target.scheduleRefresh();
        }
        // expectedQuery is compared with equals, so it must not be null.
        if (expectedDownloadedTab != target.isDownloadedTab
                || expectedFavoritesOnly != target.favoritesOnly
                || !expectedQuery.equals(target.searchQuery)
                || expectedGeneration != target.loadGeneration
                || target.isDeleting
                || target.isFinishing()
                || target.isDestroyed()) {
            // Only a change of tab, favorites filter or query triggers a reload; a generation
            // mismatch, a deletion or a closing activity just drops the result.
            if (expectedDownloadedTab != target.isDownloadedTab
                    || expectedFavoritesOnly != target.favoritesOnly
                    || !expectedQuery.equals(target.searchQuery)) {
                target.scheduleRefresh();
            }
            return;
        }
        if (scrollToTop) {
            // scrollToTop also switches to the downloaded tab and resets pageSize to 20.
            target.isDownloadedTab = true;
            target.pageSize = 20;
            target.updateTabs();
        }
        target.downloadItems = items;
        target.hasMoreItems = pageInfo.hasMore;
        target.fileAvailability = fileAvailability;
        target.installEmptyView();
        final DownloadListAdapter pagedListAdapter = target.listAdapter;
        if (target.isDownloadedTab) {
            // The downloaded tab shows at most pageSize items: 50 items with pageSize 20 show 20,
            // and 5 items show 5.
            pagedListAdapter.updateItems(items.subList(0, Math.min(target.pageSize, items.size())));
        } else {
            ListView listView = target.listView;
            ArrayList oldItems = pagedListAdapter.items;
            // The lists count as unchanged only when their sizes match and their ids agree
            // position by position.
            boolean added = oldItems.size() == items.size();
            if (added) {
                // Same amount of stuff is probably same stuff - check ids.
                for (int index = 0; index < oldItems.size(); index++) {
                    if (((DownloadRecord) oldItems.get(index)).id != ((DownloadRecord) items.get(index)).id) {
                        added = false;
                        break;
                    }
                }
            }
            if (!added) {
                // New items - rebuild the list.
                pagedListAdapter.updateItems(items);
            } else {
                // Same entries - copy the new data in place.
                oldItems.clear();
                oldItems.addAll(items);
                // Rebind the visible rows.
                for (int index = 0; index < listView.getChildCount(); index++) {
                    // Child i maps to model index firstVisiblePosition + i, so 10 + 2 gives 12;
                    // indices outside the list are skipped.
                    int modelIndex = listView.getFirstVisiblePosition() + index;
                    if (modelIndex >= 0 && modelIndex < oldItems.size()) {
                        pagedListAdapter.getView(modelIndex, listView.getChildAt(index), listView);
                    }
                }
            }
        }
        target.updateActionButtons();
        if (scrollToTop) {
            // Scrolling to position 0 at the top padding happens after the adapter already holds
            // the new items.
            target.pagedListView.setSelectionFromTop(
                    0,
                    target.pagedListView.getPaddingTop());
        }
    }
}
