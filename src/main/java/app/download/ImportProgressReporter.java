package app.download;

import com.google.common.collect.ImmutableList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;

import com.cjcj.videoload.R;

/**
 * Shared fields mean different things per role: an import counter, a track builder, and a
 * throttled local-import status reporter.
 */
public final class ImportProgressReporter implements StatusCallback, s.TrackInfoFactory {
    public final Object owner;
    public final Object context;
    public final java.io.Serializable counter;


    public ImportProgressReporter(int[] counts, Activity activity, ProgressDialog indicator) {
        this.counter = counts;
        this.owner = activity;
        this.context = indicator;
    }

    public ImportProgressReporter(
            Object owner,
            Object context,
            java.io.Serializable counter) {
        this.owner = owner;
        this.context = context;
        this.counter = counter;
    }

    public void updateCount(int count) {
        int[] progressCount = (int[]) this.counter;
        Activity activity = (Activity) this.owner;
        ProgressDialog handler = (ProgressDialog) this.context;
        // The first slot holds the last reported count. An unchanged count posts nothing to the
        // UI.
        if (count == progressCount[0]) {
            return;
        }
        progressCount[0] = count;
        activity.runOnUiThread(new f.l_2(activity, handler, count, 2));
    }

    @Override
    public ImmutableList c(int i, c.TrackGroup w0, int[] ints) {
        s.TrackSelectionParameters t = (s.TrackSelectionParameters) this.owner;
        String text = (String) this.context;
        String otherText = (String) this.counter;
        ImmutableList.Builder d0 = ImmutableList.builder();
        for (int i0 = 0; i0 < w0.length; i0++) {
            d0.add(new s.TextTrackInfo(
                    i,
                    w0,
                    i0,
                    t,
                    ints[i0],
                    text,
                    otherText));
        }
        return d0.build();
    }

    @Override
    public void onStatus(String name, long bytes) {
        LocalImportTask l = (LocalImportTask) owner;
        Context c = (Context) context;
        int[] a = (int[]) counter;
        long time = SystemClock.elapsedRealtime();
        // Throttle progress updates to at most one every 250 ms.
        if (bytes > 0L && time - l.startTime < 250) {
            return;
        }
        l.startTime = time;
        // Bytes become whole MiB by integer division; 5,500,000 gives 5. The counters go in the
        // order a[0], a[2], a[1].
        final String m = c.getString(
                R.string.local_import_progress,
                a[0],
                a[2],
                a[1],
                name,
                bytes / 1024L / 1024L);
        l.activity.runOnUiThread(new audio.RunnableTask(l, m, 12));
    }
}
