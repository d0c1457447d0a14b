package app.download;

import com.lannetra.videoload.DownloadService;

public final class DownloadProgressListener implements MergeCallback {
    public final DownloadService service;
    public final DownloadTask cancelFlag;
    public final DownloadItem item;

    public DownloadProgressListener(DownloadService service, DownloadTask task, DownloadItem item) {
        this.service = service;
        this.cancelFlag = task;
        this.item = item;
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes, long speedBytes) {
        DownloadService service = this.service;
        DownloadItem item = this.item;
        item.downloadedBytes = downloadedBytes;
        item.totalBytes = totalBytes;
        item.speedBytes = speedBytes;
        // Any positive speed means the transfer is moving again, so the retry count resets.
        if (speedBytes > 0L) item.retryAttempt = 0;
        service.publishProgress(item);
    }

    @Override
    public boolean isPaused() {
        // Reads the task's shared pause flag on every poll.
        return cancelFlag.paused.get();
    }
}
