/*
 * Runnable that applies one loaded page of download items to DownloadActivity, but only if the
 * activity's load generation, tab, favorites filter and search query still match the values
 * captured when the load began.
 */
package app.download;

import com.lannetra.videoload.DownloadActivity;

import data.LoadResult;

import java.util.HashMap;

public final class DownloadUpdater implements Runnable {

    public final DownloadActivity activity;

    public final int sequence;
    public final boolean downloadedTab;
    public final boolean favoritesOnly;
    public final String searchQuery;
    public final LoadResult result;
    public final HashMap fileAvailability;

    public DownloadUpdater(DownloadActivity activity, int sequence, boolean downloadedTab, boolean favoritesOnly, String searchQuery, LoadResult result, HashMap fileAvailability) {
        this.activity = activity;
        this.sequence = sequence;
        this.downloadedTab = downloadedTab;
        this.favoritesOnly = favoritesOnly;
        this.searchQuery = searchQuery;
        this.result = result;
        this.fileAvailability = fileAvailability;
    }

    @Override
    public final void run() {
        DownloadActivity downloadActivity = this.activity;
        // Cleared before the staleness check, so it is reset even when this result is dropped.
        downloadActivity.isLoadingMore = false;
        // A newer load, a switched tab or filter, a changed query, an active delete or a destroyed
        // activity makes this result stale, so nothing is applied.
        if (this.sequence != downloadActivity.loadGeneration || this.downloadedTab != downloadActivity.isDownloadedTab || this.favoritesOnly != downloadActivity.favoritesOnly || !this.searchQuery.equals(downloadActivity.searchQuery) || downloadActivity.isDeleting || downloadActivity.isDestroyed()) {
            return;
        }
        // Items are appended, so each page extends the list already shown.
        downloadActivity.downloadItems.addAll(this.result.items);
        downloadActivity.fileAvailability.putAll(this.fileAvailability);
        // Never below 20 and grows with the list, e.g. 45 loaded items give 45.
        downloadActivity.pageSize = Math.max(20, downloadActivity.downloadItems.size());
        downloadActivity.hasMoreItems = this.result.hasMore;
        downloadActivity.listAdapter.updateItems(downloadActivity.downloadItems);
    }
}
