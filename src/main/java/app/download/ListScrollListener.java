/*
 * Drives paging of the download list. Scroll callbacks ask DownloadActivity.loadNextPageIfNeeded
 * for more rows, and the listener mirrors the scroll state into the activity's isScrolling flag.
 */
package app.download;

import android.widget.AbsListView;

import com.lannetra.videoload.DownloadActivity;

public final class ListScrollListener implements AbsListView.OnScrollListener {
    public final DownloadActivity activity;

    public ListScrollListener(DownloadActivity activity) {
        this.activity = activity;
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        DownloadActivity downloadActivity = this.activity;
        // An onScroll with the first row at the top and the list idle triggers no load.
        if (firstVisibleItem > 0 || downloadActivity.isScrolling) {
            DownloadActivity.loadNextPageIfNeeded(downloadActivity);
        }
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // State 0 is idle; every other state counts as scrolling and triggers a load check.
        boolean scrolling = scrollState != 0;
        DownloadActivity downloadActivity = this.activity;
        downloadActivity.isScrolling = scrolling;
        if (scrolling) {
            DownloadActivity.loadNextPageIfNeeded(downloadActivity);
        }
    }
}
