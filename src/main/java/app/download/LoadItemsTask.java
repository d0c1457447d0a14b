package app.download;

import com.lannetra.videoload.DownloadActivity;

import data.LoadResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the download list off the UI thread and posts the result, or a failure task, back to the
 * UI thread.
 */
public final class LoadItemsTask implements Runnable {

    public final DownloadActivity activity;
    public final boolean refresh;
    public final boolean downloadedTab;
    public final boolean favoritesOnly;
    public final String query;
    public final int pageSize;
    public final int generation;

    public LoadItemsTask(DownloadActivity activity, boolean refresh, boolean downloadedTab, boolean favoritesOnly,
                         String query, int pageSize, int generation) {
        this.activity = activity;
        this.refresh = refresh;
        this.downloadedTab = downloadedTab;
        this.favoritesOnly = favoritesOnly;
        this.query = query;
        this.pageSize = pageSize;
        this.generation = generation;
    }

    @Override
    public final void run() {
        final int pageSize = this.pageSize;
        DownloadActivity a = this.activity;
        boolean importSync = this.refresh;
        boolean downloadedTab = this.downloadedTab;
        int generation = this.generation;
        try {
            // The check runs only when refresh is set. With nothing left downloading, the list
            // changes to the downloaded tab.
            boolean importChanged = importSync ? (!a.downloadRepository.hasItems(a.showOtherFiles, false)) : false;
            // An empty downloading list shows the downloaded records even when downloadedTab is
            // false.
            boolean showDownloaded = downloadedTab || importChanged;
            LoadResult result = a.downloadRepository.loadPage(a.showOtherFiles,
                    showDownloaded, showDownloaded && this.favoritesOnly, showDownloaded ? this.query : "", pageSize, null);
            ArrayList<DownloadRecord> items = result.items;
            HashMap<Long, Boolean> availability = new HashMap<>();
            // File availability is checked only when downloaded records load. Otherwise the map
            // stays empty.
            if (showDownloaded) {
                for (DownloadRecord item : items) {
                    availability.put(item.id, MediaUtils.isFileAvailable(a, item));
                }
            }
            // Passes the original downloadedTab flag and importChanged separately, not the combined
            // showDownloaded.
            a.runOnUiThread(new RefreshListTask(a, downloadedTab, this.favoritesOnly, this.query, generation, importChanged, items, result, availability));
        } catch (RuntimeException e) {
            // Runtime failures hand generation to DownloadTask on the UI thread instead of a
            // result.
            a.runOnUiThread(new DownloadTask(generation, 0, a));
        }
    }
}
