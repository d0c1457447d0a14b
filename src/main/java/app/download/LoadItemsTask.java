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
    public final boolean forceReload;
    public final boolean allowFetch;
    public final String query;
    public final int page;
    public final int requestCode;

    public LoadItemsTask(DownloadActivity activity, boolean refresh, boolean forceReload, boolean allowFetch,
                         String query, int page, int requestCode) {
        this.activity = activity;
        this.refresh = refresh;
        this.forceReload = forceReload;
        this.allowFetch = allowFetch;
        this.query = query;
        this.page = page;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        final int page = this.page;
        DownloadActivity a = this.activity;
        boolean importSync = this.refresh;
        boolean reload = this.forceReload;
        int requestCode = this.requestCode;
        try {
            // The check runs only when refresh is set. With nothing left downloading, the list
            // changes to the downloaded tab.
            boolean importChanged = importSync ? (!a.downloadRepository.hasItems(a.showOtherFiles, false)) : false;
            // An empty downloading list forces a reload even when forceReload is false.
            boolean shouldReload = reload || importChanged;
            LoadResult result = a.downloadRepository.loadPage(a.showOtherFiles,
                    shouldReload, shouldReload && this.allowFetch, shouldReload ? this.query : "", page, null);
            ArrayList<DownloadRecord> items = result.items;
            HashMap<Long, Boolean> availability = new HashMap<>();
            // File availability is checked only on reload. Otherwise the map stays empty.
            if (shouldReload) {
                for (DownloadRecord item : items) {
                    availability.put(item.id, MediaUtils.isFileAvailable(a, item));
                }
            }
            // Passes the original forceReload flag and importChanged separately, not the combined
            // shouldReload.
            a.runOnUiThread(new RefreshListTask(a, reload, this.allowFetch, this.query, requestCode, importChanged, items, result, availability));
        } catch (RuntimeException e) {
            // Runtime failures hand requestCode to DownloadTask on the UI thread instead of a
            // result.
            a.runOnUiThread(new DownloadTask(requestCode, 0, a));
        }
    }
}
