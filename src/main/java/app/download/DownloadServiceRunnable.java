/*
 * Runs one byte-range segment download for DownloadService and reports through objects shared by
 * all segments. These are an AtomicBoolean that flags failure, an AtomicReference holding the
 * first exception, and a CountDownLatch counted down once per runnable whether it succeeds or
 * fails. A thread waiting on the latch can then read the error.
 */
package app.download;

import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.TaskState;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloadServiceRunnable implements Runnable {
    public final DownloadService service;
    public final DownloadRecord item;
    public final ByteRange range;
    public final TaskState task;
    public final AtomicBoolean failed;
    public final AtomicReference error;
    public final CountDownLatch done;


    public DownloadServiceRunnable(
            DownloadService service,
            DownloadRecord item,
            ByteRange range,
            TaskState task,
            AtomicBoolean failed,
            AtomicReference<Exception> error,
            CountDownLatch done) {
        this.service = service;
        this.item = item;
        this.range = range;
        this.task = task;
        this.failed = failed;
        this.error = error;
        this.done = done;
    }

    @Override
    public void run() {
        DownloadService service = this.service;
        DownloadRecord item = this.item;
        ByteRange range = this.range;
        TaskState task = this.task;
        AtomicBoolean cancelled = this.failed;
        AtomicReference<Exception> error = this.error;
        CountDownLatch done = this.done;
        try {
            service.downloadSegment(item, range, task, cancelled);
        } catch (Exception e) {
            // Only the first exception is kept: compareAndSet stores e while none is set, and the
            // loop exits as soon as another thread's error is present.
            while (!error.compareAndSet(null, e)) {
                if (error.get() != null) {
                    break;
                }
            }
            cancelled.set(true);
        } finally {
            // Counting down in finally keeps the latch total exact even when the segment throws.
            done.countDown();
        }
    }
}
