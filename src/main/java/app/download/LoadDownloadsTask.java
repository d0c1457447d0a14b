/*
 * Loads one page of up to 20 download records off the UI thread. For the downloaded tab it also
 * checks whether each record's file exists. It then posts a DownloadUpdater with the results and
 * the generation number to the UI thread. A RuntimeException posts DownloadActionTask code 12
 * instead.
 */
package app.download;

import data.LoadResult;
import com.lannetra.videoload.DownloadActivity;

import java.util.ArrayList;
import java.util.HashMap;

// 后台加载下载列表，完成后回到界面线程刷新
public final class LoadDownloadsTask implements Runnable {
    /**
     * Passed unchanged to DownloadUpdater together with the results of this load.
     */
    public final int generation;
    public final boolean downloadedTab;
    public final String query;
    public final boolean favoritesOnly;
	public final DownloadActivity activity;
    /**
     * Paging cursor handed straight to loadPage.
     */
    public final DownloadRecord after;
    public LoadDownloadsTask(DownloadActivity activity, boolean downloadedTab, boolean favoritesOnly, String query, DownloadRecord after, int generation) {
        this.activity = activity;
		this.downloadedTab = downloadedTab;
        this.favoritesOnly = favoritesOnly;
		this.query = query;
        this.after = after;this.generation=generation;
	}
    /**
     * Favorite and query filters apply only to the downloaded tab; otherwise they become false and
     * "" before loading.
     */
    @Override public void run() {
        try {
            // 每页加载 20 条
            LoadResult result = activity.downloadRepository.loadPage(activity.showOtherFiles, downloadedTab, downloadedTab && favoritesOnly, downloadedTab ? query : "", 20, after);
            // Keyed by record id. It stays empty for the other tab.
            HashMap fileAvailability = new HashMap();
		    if (downloadedTab) {
                ArrayList itemsIter =(ArrayList) result.items;
	            for (int i=0,size=itemsIter.size(); i<size;) {
			         DownloadRecord record=(DownloadRecord)itemsIter.get(i++);
			         fileAvailability.put(record.id, MediaUtils.isFileAvailable(activity, record));
			    }
		    }
		    activity.runOnUiThread(new DownloadUpdater(this.activity,generation, downloadedTab, favoritesOnly, query, result, fileAvailability));
        } catch (RuntimeException unused) {
            activity.runOnUiThread(new DownloadActionTask(activity, 12));
        }
	}
}
