/*
 * Implements an IntConsumer whose behaviour is picked by the action code given at construction, so
 * one class serves two callbacks. Action 0 finishes a delete in DownloadActivity and refreshes its
 * list; any other code passes the received int on to the player held by the target.
 */
package app.download;

import android.content.Intent;

import com.lannetra.videoload.DownloadActivity;

import java.util.function.IntConsumer;

public final class ActionConsumer implements IntConsumer {
    public ActionConsumer(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void accept(int value) {
        switch (this.action) {
            case 0:
                DownloadActivity downloadActivity = (DownloadActivity) this.target;
                downloadActivity.isDeleting = false;
                downloadActivity.deleteDialog = null;
                // The delete state is cleared first, even when the activity is closing, so a
                // finished delete never leaves isDeleting set; the selection reset, list reload
                // and package-limited broadcast run only while the activity is alive.
                if (!downloadActivity.isFinishing() && !downloadActivity.isDestroyed()) {
                    downloadActivity.selectedIds.clear();
                    downloadActivity.isSelectionMode = false;
                    downloadActivity.pageSize = 20;
                    downloadActivity.updateActionButtons();
                    downloadActivity.reloadList();
                    downloadActivity.sendBroadcast(new Intent("com.lannetra.videoload.DOWNLOAD_UPDATED").setPackage(downloadActivity.getPackageName()));
                    return;
                }
                return;
            default:
                j.PlayerEngineImpl player = (j.PlayerEngineImpl) ((d1.DeviceIdRegistration) this.target).player;
                // The value is forwarded only while player.playerReleased is false.
                if (!player.playerReleased) {
                    player.sendRendererMessage(1, 19, value);
                    return;
                }
                return;
        }
    }
    public final int action;
    public final Object target;

}
