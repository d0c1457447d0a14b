// App code (not a library stand-in): the app's small actions by kind, in the shrunk library's package.
// Kind 7 is the app's TS seek step on IndexedTsPlayer, kind 14 the analytics collector's release.
package d;

import app.download.IndexedTsPlayer;

public final class TsPlayerRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TsPlayerRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 7: {
                // Aims the frame check at the latest target (in µs) and holds the shown frame until a
                // frame at the target is drawn; then asks the engine to seek there.
                IndexedTsPlayer player = (IndexedTsPlayer) target;
                if (player.released || !player.seeking) {
                    return;
                }
                player.seekInProgress = true;
                player.pendingSeekPositionUs = player.seekTargetMs * 1000L;
                player.exoPlayer.setFrameHold(true);
                player.exoPlayer.seekTo(player.seekTargetMs);
                return;
            }
            default:
                ((k.AnalyticsCollector) target).player = null;
        }
    }
}
