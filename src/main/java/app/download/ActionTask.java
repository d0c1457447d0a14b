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
                boolean z = this.flag;
                MediaUtils.setGalleryVisibility(mainActivity, z);
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                boolean z2 = this.flag;
                // The toast wording comes from flag, not from the toggle: true shows "removed".
                mainActivity2.bookmarkStore.addFavorite(mainActivity2.webView.getTitle(), mainActivity2.currentPageUrl);
                mainActivity2.updateBookmarkIcon();
                Toast.makeText(mainActivity2, z2 ? R.string.favorite_removed : R.string.favorite_added, 0).show();
                return;
            default:
                l.AudioEventDispatcher dispatcher = (l.AudioEventDispatcher) this.target;
                boolean z3 = this.flag;
                j.AudioComponentListener listener = dispatcher.listener;
                j.PlayerEngineImpl player = listener.player;
                // The event is sent only on an actual change, so repeated values emit nothing.
                if (player.skipSilenceEnabled != z3) {
                    player.skipSilenceEnabled = z3;
                    player.listeners.sendEvent(23, new j.SkipSilenceChangedEvent(z3));
                    return;
                }
                return;
        }
    }

    public ActionTask(Object obj, boolean z, int i) {
        this.action = i;
        this.target = obj;
        this.flag = z;
    }
    public final int action;
    public final Object target;
    public final boolean flag;

}
