/*
 * Runs one of two UI callbacks chosen by kind, with the generic fields holding different values
 * for each. Kind 0 updates a delete-progress label and bar on a DownloadActivity, and kind 1
 * forwards an item event to host.owner.eventListener. Each constructor fixes its kind, and the
 * second one stores its int parameter named kind in count, which becomes the last argument of
 * onItemEvent.
 */
package app.download;

import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.exo.PlaybackHost;
import app.source.Item;
import app.source.ItemHolder;
import app.source.ItemList;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

import java.util.List;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Per kind: arg is the TextView or a Pair of Integer and Item, items the pending List or an
     * ItemList, and bar the ProgressBar or an ItemHolder.
     */
    public final Object arg;
    public final int count;
    public final Object items;
    public final Object bar;

    public TaskRunnable(DownloadActivity activity, TextView label, int done, List pending, ProgressBar progress) {
        kind = 0;
        this.owner = activity;
        this.arg = label;
        this.count = done;
        this.items = pending;
        this.bar = progress;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DownloadActivity activity = (DownloadActivity) owner;
                TextView label = (TextView) arg;
                int done = count;
                List pending = (List) items;
                ProgressBar progress = (ProgressBar) bar;
                // A posted runnable can run after the activity has started to close, so its views
                // are left untouched then.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // E.g. done 3 with 10 pending items formats deleting_items_progress with 3 and
                    // 10 and moves the bar to 3.
                    label.setText(activity.getString(R.string.deleting_items_progress, done, pending.size()));
                    progress.setProgress(done);
                }
                break;
            }
            case 1: {
                PlaybackHost host = (PlaybackHost) owner;
                Pair pending = (Pair) arg;
                ItemList itemList = (ItemList) items;
                ItemHolder holder = (ItemHolder) bar;
                // pending.first is unboxed as an Integer and pending.second cast to Item; a Pair
                // holding other types throws ClassCastException.
                host.owner.eventListener.onItemEvent((Integer) pending.first, (Item) pending.second, itemList, holder, count);
                break;
            }
        }
    }

    public TaskRunnable(PlaybackHost owner, Pair arg, ItemList items, ItemHolder bar, int kind) {
        this.kind = 1;
        this.owner = owner;
        this.arg = arg;
        this.items = items;
        this.bar = bar;
        this.count = kind;
    }
}
