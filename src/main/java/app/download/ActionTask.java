package app.download;

import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

/**
 * Action selects the behaviour, and flag's meaning depends on the case.
 */
public final class ActionTask implements Runnable {
    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                MediaUtils.setGalleryVisibility(mainActivity, this.flag);
                return;
            case 1:
                MainActivity activity = (MainActivity) this.target;
                // The toast wording comes from flag, not from the toggle: true shows "removed".
                activity.bookmarkStore.addFavorite(activity.webView.getTitle(), activity.currentPageUrl);
                activity.updateBookmarkIcon();
                Toast.makeText(activity, this.flag ? R.string.favorite_removed : R.string.favorite_added, 0).show();
                return;
            default:
                l.s_2 dispatcher = (l.s_2) this.target;
                j.x_2 listener = dispatcher.b;
                j.c0_2 player = listener.a;
                // The event is sent only on an actual change, so repeated values emit nothing.
                if (player.X != this.flag) {
                    player.X = this.flag;
                    player.m.e(23, new j.w_2(this.flag));
                    return;
                }
                return;
        }
    }

    public ActionTask(Object target, boolean flag, int action) {
        this.action = action;
        this.target = target;
        this.flag = flag;
    }
    public final int action;
    public final Object target;
    public final boolean flag;

}
