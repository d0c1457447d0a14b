/*
 * Wraps one download-service action for a record as a Runnable chosen by kind: kind 0 starts the
 * download at most once, kind 1 always starts it, and any other kind removes the task.
 */
package app.download;

import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.TaskState;

public final class DownloadServiceTask implements Runnable {

    public final int kind;
    public final DownloadService service;
    public final DownloadRecord item;
    public final TaskState state;

    public DownloadServiceTask(DownloadService service, DownloadRecord item,
                               TaskState state, int kind) {
        this.kind = kind;
        this.service = service;
        this.item = item;
        this.state = state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // compareAndSet lets only the first run flip started to true, so later or
                // concurrent runs of this task do nothing.
                if (this.state.started.compareAndSet(false, true)) this.service.runDownload(this.item, this.state);
                break;
            }
            case 1:
                this.service.runDownload(this.item, this.state);
                break;
            default:
                this.service.removeTask(this.item.id, this.item, this.state);
                break;
        }
    }
}
