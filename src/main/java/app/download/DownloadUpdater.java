package app.download;

import com.lannetra.videoload.DownloadActivity;

import data.LoadResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Applies one loaded page to the activity, unless the list state changed after the load began.
 */
public final class DownloadUpdater implements Runnable {

    public final DownloadActivity activity;

    public final int sequence;
    public final boolean primary;
    public final boolean secondary;
    public final String key;
    public final LoadResult result;
    public final HashMap extras;

    public DownloadUpdater(DownloadActivity downloadActivity, int i, boolean z, boolean z2, String str, LoadResult loadResult, HashMap hashMap) {
        this.activity = downloadActivity;
        this.sequence = i;
        this.primary = z;
        this.secondary = z2;
        this.key = str;
        this.result = loadResult;
        this.extras = hashMap;
    }

    @Override
    public final void run() {
        DownloadActivity downloadActivity = this.activity;
        // Cleared before the staleness check, so a discarded result does not block later loads.
        downloadActivity.isLoadingMore = false;
        if (this.sequence != downloadActivity.loadGeneration || this.primary != downloadActivity.isDownloadedTab || this.secondary != downloadActivity.favoritesOnly || !this.key.equals(downloadActivity.searchQuery) || downloadActivity.isDeleting || downloadActivity.isDestroyed()) {
            return;
        }
        downloadActivity.downloadItems.addAll((ArrayList) this.result.items);
        downloadActivity.itemLabels.putAll(this.extras);
        // Never below 20: 35 items give 35, while 5 give 20.
        downloadActivity.pageSize = Math.max(20, downloadActivity.downloadItems.size());
        downloadActivity.hasMoreItems = this.result.hasMore;
        downloadActivity.listAdapter.updateItems(downloadActivity.downloadItems);
    }
}
