package app.download;

import android.content.Intent;

import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.TaskState;

/**
 * Applies a start, toggle or cancel command to a download of the service.
 */
public final class DownloadCommandTask implements Runnable {

    public final DownloadService service;
    public final int startId;
    public final long downloadId;
    public final Intent intent;

    public DownloadCommandTask(DownloadService service, int startId, long downloadId, Intent intent) {
        this.service = service;
        this.startId = startId;
        this.downloadId = downloadId;
        this.intent = intent;
    }
    @Override
    public void run() {
        DownloadService outer = service;
        int startId = this.startId;
        long downloadId = this.downloadId;
        Intent intent = this.intent;
        // Recorded so that stopSelf below uses the newest start id.
        outer.lastStartId = startId;
        String action = intent.getAction();
        // If the extra is absent, source files are deleted.
        boolean deleteSource = intent.getBooleanExtra("delete_source", true);
        TaskState task = outer.activeTasks.get(downloadId);
        // A cancel always takes this branch. A toggle takes it only while a task is active;
        // otherwise it falls through to the start path.
        if ("com.lannetra.videoload.CANCEL_DOWNLOAD".equals(action) || ("com.lannetra.videoload.TOGGLE_DOWNLOAD".equals(action) && task != null)) {
            // A cancel with no active task deletes the stored record's files directly.
            if (task == null) {
                DownloadRecord record = outer.store.findById(downloadId);
                if (record != null) outer.deleteDownloadFiles(record, deleteSource);
            } else {
                task.restartQueued = false;
                if ("com.lannetra.videoload.CANCEL_DOWNLOAD".equals(action)) {
                    task.deleteFiles = deleteSource;
                }
                // Only a cancel sets cancelled. A toggle stops the task but leaves the record
                // resumable.
                task.cancelled.set("com.lannetra.videoload.CANCEL_DOWNLOAD".equals(action));
                task.stopRequested.set(true);
                DownloadService.activeIds.add(downloadId);
                DownloadRecord record = outer.store.findById(downloadId);
                if (record != null) outer.pauseDownload(record);
                // Only a task whose worker never started is removed here, claimed as the worker
                // would claim it; a running worker removes its task when it ends.
                if (task.started.compareAndSet(false, true)) {
                    if (task.future != null) task.future.cancel(false);
                    outer.removeTask(downloadId, record, task);
                }
            }
            outer.broadcastUpdate();
        } else {
            // A toggle that arrives while a stop is already pending marks the task to be queued
            // again once the stop has removed it.
            if (task != null && task.stopRequested.get()) {
                task.restartQueued = true;
                DownloadService.activeIds.remove(downloadId);
            } else {
                if (task == null) {
                    // startQueued may create the task, so it is looked up again before
                    // START_DOWNLOAD_NOW resumes it.
                    outer.startQueued(downloadId);
                    task = outer.activeTasks.get(downloadId);
                }
                if ("com.lannetra.videoload.START_DOWNLOAD_NOW".equals(action) && task != null) {
                    outer.resumeQueued(downloadId, task);
                }
            }
        }
        outer.sendBroadcast(new Intent("com.lannetra.videoload.DOWNLOAD_UPDATED").setPackage(outer.getPackageName()).putExtra("download_id", downloadId).putExtra("command_done", true));
        // The service stops only when no tasks remain. stopSelf(startId) has no effect if a newer
        // start command has arrived.
        if (outer.activeTasks.isEmpty()) {
            outer.stopForeground(true);
            outer.stopSelf(startId);
        }
    }
}
