package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.download.DualPlayerOverlay;

import audio.RunnableTask;

import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DualVideoPlayerActivity;
import com.lannetra.videoload.VideoPlayerActivity;

/**
 * One receiver class for several broadcasts; kind fixes the owner's type. 0: connectivity change,
 * the network type is read again (RunnableTask 3). 1: DOWNLOAD_UPDATED, the download list
 * refreshes. 2 and 3: audio becoming noisy, the dual player's panes or the player pause.
 */
public final class AudioNoisyReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public AudioNoisyReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                new RunnableTask(this, context, 3).run();
                return;
            case 1:
                // The service has answered a row's pause or resume, so its pending state goes.
                if (intent.getBooleanExtra("command_done", false)) {
                    ((DownloadActivity) owner).pausedStates.remove(intent.getLongExtra("download_id", -1L));
                }
                ((DownloadActivity) owner).scheduleRefresh();
                return;
            case 2:
                DualVideoPlayerActivity dual = (DualVideoPlayerActivity) owner;
                for (DualPlayerOverlay slot : new DualPlayerOverlay[]{dual.firstSlot, dual.secondSlot}) {
                    // stop() toggles, so it pauses only a pane that is playing.
                    if (slot != null && slot.active && slot.videoView.isPlaying()) slot.togglePlayback();
                }
                return;
            default:
                VideoPlayerActivity player = (VideoPlayerActivity) owner;
                if (player.prepared && player.videoView.isPlaying()) player.togglePlayback();
        }
    }
}
