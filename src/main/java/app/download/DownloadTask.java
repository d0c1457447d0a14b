/*
 * Runs one of three deferred actions chosen by kind, each casting target to a different owner and
 * reading position in its own way. Kind 0 finishes a failed list load on a DownloadActivity, kind
 * 1 sends an analytics event for one track of an InternalHandler, and any other kind pushes a
 * position to a player's listener queue. The InternalHandler constructor always builds kind 1,
 * while the general constructor accepts any kind.
 */
package app.download;

import android.os.Looper;
import android.widget.Toast;

import metrics.EventCallback;
import app.analytics.PlaybackSession;
import audio.RunnableTask;
import app.core.StateChecks;
import output.EventDispatcherSaver;
import app.exo.InternalHandler;
import app.exo.PositionEvent;
import app.util.HandlerWrapper;
import app.util.ListenerQueue;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

public final class DownloadTask implements Runnable {
    public final int kind;
    public final Object target;
    /**
     * Meaning depends on kind: a load generation for kind 0, an index into handler.tracks for kind
     * 1, and the value stored in the listener queue otherwise.
     */
    public final int position;

    /**
     * unused is ignored; this constructor always builds kind 1.
     */
    public DownloadTask(InternalHandler target, int position, boolean unused) {
        this.kind = 1;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean conditionFlag = false;
        int position = this.position;
        Object target = this.target;
        switch (kind) {
            case 0: {
                DownloadActivity activity = (DownloadActivity) target;
                // isLoading is cleared even when the activity is already finishing or destroyed;
                // only the UI work below is skipped then.
                activity.isLoading = false;
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    // A generation that no longer matches activity.loadGeneration shows no failure
                    // and calls scheduleRefresh instead; only the matching generation sets
                    // loadFailed, installs the empty view and shows the toast.
                    if (position != activity.loadGeneration) {
                        activity.scheduleRefresh();
                    } else {
                        activity.isRefreshPending = false;
                        activity.loadFailed = true;
                        activity.installEmptyView();
                        Toast.makeText(activity, R.string.download_list_load_failed, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 1: {
                InternalHandler handler = (InternalHandler) target;
                PlaybackSession session = handler.analyticsSession;
                // position must be a valid index into handler.tracks, or this throws before any
                // event is sent.
                int pid = handler.tracks[position].format.id;
                session.sendEvent(session.currentEventTime(), 1033, new EventCallback(3));
                break;
            }
            default: {
                ListenerQueue listeners = ((EventDispatcherSaver) target).playerHolder.player.listeners;
                PositionEvent listener = new PositionEvent(position, 1);
                boolean isOnPlaybackLooper = Looper.myLooper() == ((HandlerWrapper) listeners.handler).handler.getLooper();
                if (isOnPlaybackLooper) {
                    conditionFlag = true;
                }
                // checkState fails unless run executes on the looper of the queue's handler, so
                // this kind has to be run on that thread.
                StateChecks.checkState(conditionFlag);
                // pendingCount is raised before the RunnableTask is queued, and setValue stores
                // the new position only after the listener task has been posted.
                listeners.pendingCount++;
                listeners.post(new RunnableTask(listeners, listener, 1));
                Integer previous = (Integer) listeners.lastValue;
                listeners.setValue(position);
                break;
            }
        }
    }

    /**
     * Any kind other than 0 or 1 takes the default branch.
     */
    public DownloadTask(int position, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }
}
