/*
 * Copies merge progress into a download record and publishes it through the download service, and
 * answers pause polls from the task's stop flag.
 */
package app.download;

import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.TaskState;

public final class DownloadProgressListener implements MergeCallback {
    public final DownloadService service;
    public final TaskState task;
    public final DownloadRecord item;

    public DownloadProgressListener(DownloadService service, TaskState task, DownloadRecord item) {
        this.service = service;
        this.task = task;
        this.item = item;
    }

    @Override
    public void onProgress(long downloadedBytes, long totalBytes, long speedBytes) {
        DownloadService service = this.service;
        DownloadRecord item = this.item;
        item.downloadedBytes = downloadedBytes;
        item.totalBytes = totalBytes;
        item.speedBytes = speedBytes;
        // A positive speed means data is flowing, so the retry counter resets to 0; an update with
        // speed 0 leaves it unchanged.
        if (speedBytes > 0L) item.retryAttempt = 0;
        service.publishProgress(item);
    }

    @Override
    public boolean isPaused() {
        // Reads the task's stop flag on every poll, so a pause or cancel reaches HLS and DASH.
        return task.stopRequested.get();
    }
}
