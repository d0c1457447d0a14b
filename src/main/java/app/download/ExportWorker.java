/*
 * One of possibly several workers sharing a segment list. Each worker atomically takes the next
 * index from nextIndex, skips segments whose file is already complete and downloads the rest. A
 * worker stops when the session task or the shared cancelled flag is set, or when the indices run
 * out. The first exception is stored in error and sets cancelled for every worker. Each worker
 * counts down done when it leaves, so whoever waits on the latch learns when all of them have
 * stopped.
 */
package app.download;

import com.lannetra.videoload.MediaSegment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** Claims segments in turn and downloads each one that is not yet complete. */
public final class ExportWorker implements Runnable {
    public final DownloadProgressListener session;
    public final AtomicBoolean cancelled;
    public final AtomicInteger nextIndex;
    public final List<MediaSegment> items;
    public final File outputDir;
    public final DownloadRecord download;
    public final AtomicLong bytesWritten;
    public final AtomicReference<Exception> error;
    public final CountDownLatch done;

    public ExportWorker(DownloadProgressListener session, AtomicBoolean cancelled, AtomicInteger nextIndex, List<MediaSegment> items,
                 File outputDir, DownloadRecord download, AtomicLong bytesWritten, AtomicReference<Exception> error, CountDownLatch done) {
        this.session = session;
        this.cancelled = cancelled;
        this.nextIndex = nextIndex;
        this.items = items;
        this.outputDir = outputDir;
        this.download = download;
        this.bytesWritten = bytesWritten;
        this.error = error;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            while (!session.task.cancelled.get() && !cancelled.get()) {
                // getAndIncrement hands each index to exactly one worker; with three segments and
                // two workers, indices 0 to 2 are claimed once each, and the next claims, 3 and 4,
                // end both loops.
                int index = nextIndex.getAndIncrement();
                if (index >= items.size()) return;
                MediaSegment item = items.get(index);
                File file = DeleteHelper.segmentFile(outputDir, item.trackIndex, item.segmentIndex);
                // Segment files that are already complete are left in place, so a rerun fetches
                // only what is missing.
                if (DeleteHelper.isSegmentComplete(file, item.length)) continue;
                DeleteHelper.downloadSegment(item, file, download, session, bytesWritten);
            }
        } catch (Exception e) {
            // Keep only the first failure and stop the other workers.
            while (!error.compareAndSet(null, e)) if (error.get() != null) break;
            cancelled.set(true);
        } finally {
            // Counted down on every exit: normal end, cancellation and failure alike.
            done.countDown();
        }
    }
}
