package app.download;

import data.LoadResult;
import com.lannetra.videoload.DownloadActivity;

import java.util.ArrayList;
import java.util.HashMap;

// 后台加载下载列表，完成后回到界面线程刷新
public final class LoadDownloadsTask implements Runnable {
    public final int position;
    public final boolean useFilter;
    public final String query;
    public final boolean forceRefresh;
	public final DownloadActivity activity;
    public final DownloadRecord item;
    public LoadDownloadsTask(DownloadActivity activity, boolean useFilter, boolean forceRefresh, String query, DownloadRecord item, int position) {
        this.activity = activity;
		this.useFilter = useFilter;
        this.forceRefresh = forceRefresh;
		this.query = query;
        this.item = item;this.position=position;
	}
    /**
     * Runs off the UI thread. Both success and failure are handed back through runOnUiThread.
     */
    @Override public void run() {
        try {
            // 每页加载 20 条
            LoadResult result = activity.downloadRepository.loadPage(activity.showOtherFiles, useFilter, useFilter && forceRefresh, useFilter ? query : "", 20, item);
            HashMap fileAvailability = new HashMap();
		    // File availability is checked here on the worker thread, keyed by record id, and only
		    // for filtered loads.
		    if (useFilter) {
                ArrayList itemsIter =(ArrayList) result.items;
	            for (int i=0,size=itemsIter.size(); i<size;) {
			         DownloadRecord record=(DownloadRecord)itemsIter.get(i++);
			         fileAvailability.put(record.id, MediaUtils.isFileAvailable(activity, record));
			    }
		    }
		    activity.runOnUiThread(new DownloadUpdater(this.activity,position, useFilter, forceRefresh, query, result, fileAvailability));
        } catch (RuntimeException unused) {
            activity.runOnUiThread(new DownloadActionTask(activity, 12));
        }
	}
}
