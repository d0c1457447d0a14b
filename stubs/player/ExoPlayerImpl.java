// Stand-in for a piece of the outside media library: the player's state as its internal updates
// set and read it. It plays nothing.
package player;

import app.util.ListenerQueue;
import common.Period;
import common.Timeline;
import metrics.MetricsReporter;

import java.util.ArrayList;

public final class ExoPlayerImpl {
    public final ListenerQueue listeners;
    public final MetricsReporter metricsReporter = new MetricsReporter();
    public final ArrayList<PeriodHolder> periodHolders = new ArrayList<>();
    public final Period period = new Period();
    public PlaybackInfo playbackInfo;
    public int pendingOperationCount;
    public boolean hasPendingSeek;
    public long pendingSeekPositionUs;
    public int pendingWindowIndex = -1;
    public long pendingPositionMs;

    public ExoPlayerImpl(ListenerQueue listeners, PlaybackInfo playbackInfo) {
        this.listeners = listeners;
        this.playbackInfo = playbackInfo;
    }

    /** The window whose timeline holds the current period; the pending index when none does. */
    public int getCurrentWindowIndex() {
        Timeline timeline = playbackInfo.timeline;
        if (timeline instanceof PlaylistTimeline) {
            Timeline[] windows = ((PlaylistTimeline) timeline).windows;
            for (int i = 0; i < windows.length; i++) {
                if (windows[i].getIndexOfPeriod(playbackInfo.periodId.periodUid) != -1) {
                    return i;
                }
            }
        }
        return pendingWindowIndex;
    }

    public void updatePlaybackState(PlaybackInfo playbackInfo, int reason, boolean discontinuity, long seekPositionUs, long discontinuityPositionUs, int windowIndex) {
        this.playbackInfo = playbackInfo;
    }
}
