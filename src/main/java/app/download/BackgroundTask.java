/*
 * Runs one of six unrelated jobs, chosen by mode, and reads owner, payload and callback with casts
 * that depend on that mode. Modes 0 to 2 work on activity UI: closing a local import, checking the
 * videos detected on the current page, and updating a favorite. When mode 1 finds a plain video
 * whose type is not yet known, it hands the whole list to mode 3 on the download manager's
 * executor, and mode 3 posts its result back to the main looper. Modes 4 and 5 pass period data
 * into player objects. Any other mode releases an AudioTrack and drops one reference on a shared
 * executor.
 */
package app.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import audio.ExecutorHolder;
import c.TimelinePeriod;
import data.VideoDatabase;
import f.ListenerSet;
import j.PlayerEngineImpl;
import k.AnalyticsCollector;
import media.PeriodList;
import player.PlaybackHolder;
import player.PlayerHolder;
import q.PeriodId;
import source.MediaSourceCallback;
import audio.ConfigurableTask;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class BackgroundTask implements Runnable {
    // Selects which of the bundled jobs run() performs.
    public final int mode;
    /**
     * The meaning and type of these three fields change with mode. If a task is built with a mode
     * that does not match its arguments, run() fails with a ClassCastException.
     */
    public final Object owner;
    public final Object payload;
    public final Object callback;

    public BackgroundTask(final Object owner, final Object payload, final Object callback, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Only modes 0 to 5 have their own branch. Every other value falls through to the
        // AudioTrack release in default.
        switch (this.mode) {
            case 0: {
                final LocalImportTask localImportTask = (LocalImportTask) this.owner;
                final Context context = (Context) this.payload;
                final int[] array = (int[]) this.callback;
                // The dialog field is set to null after dismissing, so a later check on the same
                // task finds nothing to dismiss.
                if (localImportTask.progressDialog != null) {
                    localImportTask.progressDialog.dismiss();
                    localImportTask.progressDialog = null;
                }
                // The three counts fill the format arguments in the order array[0], array[2],
                // array[1]. With {5, 2, 1}, the string receives 5, 1, 2. The cancelled flag
                // chooses which summary string is used.
                Toast.makeText(context, context.getString(localImportTask.cancelled ? R.string.local_import_cancel_summary : R.string.local_import_batch_summary, new Object[] { array[0], array[2], array[1]
                }), Toast.LENGTH_LONG).show();
                // The import callback runs only while the activity is still alive. A finishing or
                // destroyed activity gets the toast but not the callback.
                if (!localImportTask.activity.isDestroyed() && !localImportTask.activity.isFinishing()) {
                    localImportTask.callback.run();
                }
                return;
            }
            case 1: {
                final MainActivity mainActivity = (MainActivity) this.owner;
                final ProgressDialog progressDialog = (ProgressDialog) this.payload;
                final WebView webView = (WebView) this.callback;
                // Nothing is done once the activity is closing or the dialog is no longer showing.
                if (mainActivity.isFinishing() || mainActivity.isDestroyed() || !progressDialog.isShowing()) {
                    return;
                }
                progressDialog.dismiss();
                // The dialog is always dismissed. If the activity's WebView has changed since the
                // task was posted, the task stops there and the scan result is dropped.
                if (webView != mainActivity.webView) {
                    return;
                }
                final String url = mainActivity.webView.getUrl();
                String pageUrl;
                // A null or whitespace-only URL falls back to currentPageUrl. For example, "  "
                // trims to empty, so the stored page URL is used.
                if (url != null && !url.trim().isEmpty()) {
                    pageUrl = url.trim();
                }
                else {
                    pageUrl = mainActivity.currentPageUrl;
                }
                final ArrayList videos = mainActivity.detectedVideos.findByPageUrl(pageUrl);
                if (!videos.isEmpty()) {
                    final int size = videos.size();
                    // HLS and DASH entries are marked known with totalBytes -1 and need no size
                    // read. The first plain entry without a known type stops the loop, so
                    // showDownloadableVideos runs here only when every entry is a stream or
                    // already known.
                    for (int i = 0; i < size; ++i) {
                        final DownloadFileName video = (DownloadFileName) videos.get(i);
                        if (!video.isHls() && !video.isDash()) {
                            if (video.hasKnownType) {
                                continue;
                            }
                            final ProgressDialog sizeDialog = new ProgressDialog(mainActivity);
                            sizeDialog.setMessage(mainActivity.getString(R.string.reading_file_size));
                            sizeDialog.setCancelable(true);
                            sizeDialog.show();
                            final VideoDatabase downloadManager = mainActivity.downloadManager;
                            final DownloadSizeCallback downloadSizeCallback = new DownloadSizeCallback(mainActivity, sizeDialog, videos);
                            // The whole list is handed to mode 3, not just this one entry, and
                            // mode 3 walks every item again. The return leaves the rest of the
                            // work to downloadSizeCallback.
                            downloadManager.executor.execute(new BackgroundTask(downloadManager, videos, downloadSizeCallback, 3));
                            return;
                        }
                        else {
                            video.totalBytes = -1L;
                            video.hasKnownType = true;
                        }
                    }
                    mainActivity.showDownloadableVideos(videos);
                }
                else {
                    // An empty result shows an informational dialog instead of the video list.
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.no_downloadable_video_found).setMessage(R.string.no_downloadable_video_message).setPositiveButton(R.string.got_it, null).show();
                }
                return;
            }
            case 2: {
                final MainActivity mainActivity = (MainActivity) this.owner;
                final String url = (String) this.payload;
                final ConfigurableTask configurableTask = (ConfigurableTask) this.callback;
                // Read before addFavorite, so an existing favorite produces the removed message.
                final boolean favorite = mainActivity.bookmarkStore.isFavorite(url);
                mainActivity.bookmarkStore.addFavorite(mainActivity.webView.getTitle(), url);
                mainActivity.updateBookmarkIcon();
                mainActivity.showToast(mainActivity.getString(favorite ? R.string.favorite_removed : R.string.favorite_added));
                configurableTask.run();
                return;
            }
            case 3: {
                final ArrayList list = (ArrayList) this.payload;
                final DownloadSizeCallback sizeCallback = (DownloadSizeCallback) this.callback;
                // This loop runs on the download manager's executor, as scheduled by mode 1. Plain
                // entries go to VideoDatabase.saveItem, and stream entries get the same -1 marking
                // that mode 1 applies.
                int j = 0;
                for (int count = list.size(); j < count; ++j) {
                    final DownloadFileName video = (DownloadFileName) list.get(j);
                    if (!video.isHls() && !video.isDash()) {
                        VideoDatabase.saveItem(video);
                    }
                    else {
                        video.totalBytes = -1L;
                        video.hasKnownType = true;
                    }
                }
                // The callback is posted to the main looper instead of being run here, because
                // this code runs on the executor thread.
                new Handler(Looper.getMainLooper()).post(new ConfigurableTask(10, sizeCallback));
                return;
            }
            case 4: {
                final PlaybackHolder playbackHolder = (PlaybackHolder) this.owner;
                final PeriodList periodList = (PeriodList) this.payload;
                final PeriodId mediaPeriodHolder = (PeriodId) this.callback;
                final AnalyticsCollector session = playbackHolder.session;
                final ImmutableList items = periodList.getItems();
                final StreamResolver resolver = session.mediaPeriodQueueTracker;
                final PlayerEngineImpl player = session.player;
                // The queue is replaced with a copy of the new items. fallback and secondary are
                // only overwritten when the list is non-empty, so an empty list keeps their
                // previous values.
                resolver.queue = ImmutableList.copyOf(items);
                if (!items.isEmpty()) {
                    resolver.fallback = items.get(0);
                    resolver.secondary = mediaPeriodHolder;
                }
                // primary is looked up from the new queue only when it is not already set.
                // rebuildPeriods runs after the queue update, so it sees the new items.
                if (resolver.primary == null) {
                    resolver.primary = StreamResolver.findCurrentPeriod(player, (ImmutableList) resolver.queue, (PeriodId) resolver.fallback, (TimelinePeriod) resolver.timeline);
                }
                resolver.rebuildPeriods(player.getCurrentTimeline());
                return;
            }
            case 5: {
                final PlayerHolder playerHolder = (PlayerHolder) this.owner;
                final Pair pair = (Pair) this.payload;
                final MediaSourceCallback mediaSourceCallback = (MediaSourceCallback) this.callback;
                // The pair carries an Integer in first and a PeriodId in second. Both are
                // forwarded together with the callback.
                playerHolder.host.sourceHandler.onPeriodReady((Integer) pair.first, (PeriodId) pair.second, mediaSourceCallback);
                return;
            }
            default: {
                final AudioTrack audioTrack = (AudioTrack) this.owner;
                final Handler handler = (Handler) this.payload;
                final ListenerSet listener = (ListenerSet) this.callback;
                // flush and release sit inside try, so the listener post and the reference count
                // step in finally still run if either call throws.
                try {
                    audioTrack.flush();
                    audioTrack.release();
                }
                finally {
                    // The listener task is posted only while the handler's looper thread is alive,
                    // so a dead thread is never posted to.
                    if (handler.getLooper().getThread().isAlive()) {
                        handler.post(new ConfigurableTask(16, listener));
                    }
                    // The shared release executor is shut down once the last pending release finishes.
                    synchronized (ExecutorHolder.sharedLock) {
                        // Each release takes one off refCount under sharedLock. With two releases
                        // pending, the first leaves 1 and the second reaches 0, which shuts down
                        // the executor and clears the field.
                        if (--ExecutorHolder.refCount == 0) {
                            final ExecutorService sharedExecutor = ExecutorHolder.sharedExecutor;
                            sharedExecutor.shutdown();
                            ExecutorHolder.sharedExecutor = null;
                        }
                    }
                }
                return;
            }
        }
    }
}
