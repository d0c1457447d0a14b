/*
 * Runnable whose action code picks one of three jobs on a target object: setting gallery
 * visibility, adding the current page as a favorite, or pushing a skip-silence flag to the player.
 * The flag field carries the boolean that each job needs.
 */
package app.download;

import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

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
                activity.bookmarkStore.addFavorite(activity.webView.getTitle(), activity.currentPageUrl);
                activity.updateBookmarkIcon();
                // The toast text is chosen by flag, with true showing the removed message and
                // false the added one, while addFavorite runs in both cases.
                Toast.makeText(activity, this.flag ? R.string.favorite_removed : R.string.favorite_added, 0).show();
                return;
            default:
                l.AudioEventDispatcher dispatcher = (l.AudioEventDispatcher) this.target;
                j.AudioComponentListener listener = dispatcher.listener;
                j.PlayerEngineImpl player = listener.player;
                // Only a real change updates the player and sends event 23, so repeating the
                // current flag sends nothing.
                if (player.skipSilenceEnabled != this.flag) {
                    player.skipSilenceEnabled = this.flag;
                    player.listeners.sendEvent(23, new j.SkipSilenceChangedEvent(this.flag));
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
