// App code (not a library stand-in): the app's small actions by kind, in the library's shrunk naming.
// Kind 7 is the app's TS seek step on IndexedTsPlayer, kind 14 the analytics collector's release.
package d;

import app.download.IndexedTsPlayer;

public final class a_2 implements Runnable {
    public final int a;
    public final Object b;

    public a_2(int kind, Object target) {
        a = kind;
        b = target;
    }

    @Override
    public void run() {
        switch (a) {
            case 7: {
                // Aims the frame check at the latest target (in µs) and holds the shown frame until a
                // frame at the target is drawn; then asks the engine to seek there.
                IndexedTsPlayer player = (IndexedTsPlayer) b;
                if (player.released || !player.seeking) {
                    return;
                }
                player.seekInProgress = true;
                player.pendingSeekPositionMs = player.seekTargetMs * 1000L;
                player.exoPlayer.setFrameHold(true);
                player.exoPlayer.seekTo(player.seekTargetMs);
                return;
            }
            default:
                ((k.AnalyticsCollector) b).player = null;
        }
    }
}
