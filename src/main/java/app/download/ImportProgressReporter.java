/*
 * One class serving two callback roles, set by how its three generic fields are filled. For import
 * progress it uses a LocalImportTask, a Context and an int counter array to post throttled status
 * text to the UI thread. updateCount instead uses an Activity, a ProgressDialog and a one-element
 * int array to post count changes. As a track info factory it uses track selection parameters and
 * two strings to build one text track entry per format.
 */
package app.download;

import com.google.common.collect.ImmutableList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;

import com.cjcj.videoload.R;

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

    /**
     * Posts to the UI only when count differs from the value in progressCount[0], which then
     * stores the new count.
     */
    public void updateCount(int count) {
        int[] progressCount = (int[]) this.counter;
        Activity activity = (Activity) this.owner;
        ProgressDialog handler = (ProgressDialog) this.context;
        if (count == progressCount[0]) {
            return;
        }
        progressCount[0] = count;
        activity.runOnUiThread(new f.ProgressUpdateRunnable(activity, handler, count, 2));
    }

    /**
     * Builds one TextTrackInfo per track in trackGroup, each with that track's support flag.
     * formatSupports must have at least trackGroup.length entries.
     */
    @Override
    public ImmutableList c(int rendererIndex, c.TrackGroup trackGroup, int[] formatSupports) {
        s.TrackSelectionParameters parameters = (s.TrackSelectionParameters) this.owner;
        String text = (String) this.context;
        String otherText = (String) this.counter;
        ImmutableList.Builder trackInfos = ImmutableList.builder();
        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
            trackInfos.add(new s.TextTrackInfo(
                    rendererIndex,
                    trackGroup,
                    trackIndex,
                    parameters,
                    formatSupports[trackIndex],
                    text,
                    otherText));
        }
        return trackInfos.build();
    }

    @Override
    public void onStatus(String name, long bytes) {
        LocalImportTask importTask = (LocalImportTask) owner;
        Context ctx = (Context) context;
        int[] counts = (int[]) counter;
        long time = SystemClock.elapsedRealtime();
        // Throttle progress updates to at most one every 250 ms.
        if (bytes > 0L && time - importTask.startTime < 250) {
            return;
        }
        // startTime is reset on each update that passes, so it marks the last posted update. A
        // status with zero or negative bytes always passes, e.g. 0 bytes 100 ms after the last
        // post.
        importTask.startTime = time;
        // Bytes become whole MiB by integer division; 5,500,000 gives 5. The counters go in the
        // order counts[0], counts[2], counts[1].
        final String message = ctx.getString(
                R.string.local_import_progress,
                counts[0],
                counts[2],
                counts[1],
                name,
                bytes / 1024L / 1024L);
        // The message is built on the calling thread and only the display is posted to the UI
        // thread through the task's activity.
        importTask.activity.runOnUiThread(new audio.RunnableTask(importTask, message, 12));
    }
}
