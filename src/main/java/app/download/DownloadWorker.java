/*
 * Downloads playlist segments, possibly alongside other workers built on the same shared objects.
 * The AtomicInteger cursor hands each index to exactly one worker, and the cancel flag,
 * first-error slot and CountDownLatch are shared too. A worker stops when the list runs out, the
 * merge callback reports a pause, cancellation is set, or a segment fails.
 */
package app.download;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class DownloadWorker implements Runnable {
    public DownloadWorker(MergeCallback download, AtomicBoolean cancelled, AtomicInteger nextIndex, HlsPlaylistParser source, File directory, long[] sizes, DownloadRecord item, AtomicLong bytesDone, AtomicReference error, CountDownLatch latch) {
        this.download = download;
        this.cancelled = cancelled;
        this.nextIndex = nextIndex;
        this.source = source;
        this.directory = directory;
        this.sizes = sizes;
        this.item = item;
        this.bytesDone = bytesDone;
        this.error = error;
        this.latch = latch;
    }
    @Override
    public final void run() {
        MergeCallback mergeCallback = this.download;
        AtomicBoolean cancelled = this.cancelled;
        AtomicInteger nextIndex = this.nextIndex;
        List<StreamSource> sources = this.source.segments;
        File finalSegmentDir = this.directory;
        long[] sizes = this.sizes;
        DownloadRecord item = this.item;
        AtomicLong bytesDone = this.bytesDone;
        AtomicReference error = this.error;
        CountDownLatch latch = this.latch;
        try {
            while (!mergeCallback.isPaused() && !cancelled.get()) {
                // Once the cursor passes the end of the list every worker breaks, even though the
                // counter keeps rising past the size.
                int index = nextIndex.getAndIncrement();
                if (index >= sources.size()) {
                    break;
                }
                File segFile = MediaUtils.segmentFile(finalSegmentDir, index);
                // A segment that isSegmentComplete accepts against sizes[index] is not fetched
                // again.
                if (!MediaUtils.isSegmentComplete(segFile, sizes[index])) {
                    StreamSource seg = sources.get(index);
                    MediaUtils.downloadSegment(seg, segFile, item, mergeCallback, bytesDone);
                }
            }
        } catch (Exception e) {
            // Keep only the first error reported by any worker.
            while (!error.compareAndSet(null, e) && error.get() == null) {
            }
            // Setting cancelled makes the other workers leave their loops once their current
            // segment ends.
            cancelled.set(true);
        } finally {
            // countDown runs on every exit path, normal or failed, so a caller waiting on the
            // latch is released when all workers end.
            latch.countDown();
        }
    }
    public final AtomicBoolean cancelled;
    public final MergeCallback download;
    public final DownloadRecord item;
    public final File directory;
    public final long[] sizes;
    public final AtomicInteger nextIndex;
    public final HlsPlaylistParser source;
    public final AtomicLong bytesDone;
    public final AtomicReference error;
    public final CountDownLatch latch;
}
