package app.download;

import android.widget.AbsListView;

import com.lannetra.videoload.DownloadActivity;

public final class ListScrollListener implements AbsListView.OnScrollListener {
    public final DownloadActivity activity;

    public ListScrollListener(DownloadActivity downloadActivity) {
        this.activity = downloadActivity;
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScroll(AbsListView absListView, int i, int i2, int i3) {
        DownloadActivity downloadActivity = this.activity;
        if (i > 0 || downloadActivity.hasPendingState) {
            DownloadActivity.loadNextPageIfNeeded(downloadActivity);
        }
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public final void onScrollStateChanged(AbsListView absListView, int i) {
        // State 0 is idle; any other state counts as scrolling.
        boolean z = i != 0;
        DownloadActivity downloadActivity = this.activity;
        downloadActivity.hasPendingState = z;
        if (z) {
            DownloadActivity.loadNextPageIfNeeded(downloadActivity);
        }
    }
}
