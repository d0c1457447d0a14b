/*
 * Serves two unrelated callbacks through untyped fields whose meaning depends on the caller.
 * scanUri treats the fields as an import task, a Context, a set of seen storage keys and an int
 * array of counters, and imports one URI unless it was already seen or the task is cancelled.
 * accept treats the same fields as load-event arguments and passes them to onLoadError on the
 * given session object.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;

public final class UriScanTask implements f.ListenerSetEvent {

    public final Object scanState;
    public final Object context;
    public final Object seenUris;
    public final Serializable counts;
    public final boolean recursive;

    public UriScanTask(Object scanState, Object context, Object seenUris, Serializable counts, boolean recursive) {
        this.scanState = scanState;
        this.context = context;
        this.seenUris = seenUris;
        this.counts = counts;
        this.recursive = recursive;
    }

    public void scanUri(Uri uri) {
        try {
            LocalImportTask task = (LocalImportTask) this.scanState;
            Context context = (Context) this.context;
            HashSet seen = (HashSet) this.seenUris;
            // counts[0] holds imported URIs, counts[1] failures and counts[2] skipped duplicates;
            // the shared array is updated in place.
            int[] counts = (int[]) this.counts;
            boolean permissionsPersisted = this.recursive;
            // Cancellation is checked before any work; InterruptedException is a checked
            // exception, so it leaves through sneakyThrow without being declared.
            if (task.cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }

            // Duplicates are found by storage key, not by URI, so two URIs that give the same key
            // are counted once.
            String key = MediaUtils.storageKey(context, uri);
            if (seen.contains(key)) {
                counts[2]++;
                return;
            }

            try {
                // Folders are walked by the caller, so the URI is one file. It is referenced in
                // place only when the flag is set and it lies inside the download folder; any
                // other file is copied.
                WindowUtils.importUri(context, uri, permissionsPersisted && MediaUtils.isInAppDownloadFolder(key),
                        new ImportProgressReporter(task, context, counts));
                // The key is added only after a successful import, so a failed URI is not recorded
                // as seen.
                seen.add(key);
                counts[0]++;
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                // An error that happens after cancellation is reported as an interruption, not
                // counted as a failure.
                if (task.cancelled) {
                    throw new InterruptedException();
                }
                counts[1]++;
            }
        } catch (Throwable thrown) {
            // Every Throwable, including InterruptedException, is rethrown unchanged, so the
            // RuntimeException return is never produced.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void accept(Object session) {
        m.MediaSourceEventDispatcher request = (m.MediaSourceEventDispatcher) this.scanState;
        q.LoadEventInfo application = (q.LoadEventInfo) this.context;
        q.MediaLoadData reason = (q.MediaLoadData) this.seenUris;
        // For this path counts must hold an IOException, and recursive is passed as the last
        // argument.
        IOException error = (IOException) this.counts;
        ((q.MediaSourceEventListener) session).onLoadError(request.windowIndex, request.mediaPeriodId, application, reason, error, recursive);
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so any Throwable passes through without being
        // wrapped.
        throw (T) thrown;
    }
}
