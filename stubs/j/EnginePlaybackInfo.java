// Stand-in for a piece of the outside media library (Media3's PlaybackInfo, shrunk and renamed).
// Times are µs.
package j;

import android.os.SystemClock;

import app.exo.PlaybackState;
import app.media.SpeedParams;

public final class EnginePlaybackInfo extends PlaybackState {
    public c.WindowTimeline timeline;
    public q.PeriodId periodId;
    /** The playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int playbackState;
    public c.PlaybackException error;
    public boolean playWhenReady;
    /** Sleeping for offload: never in this stand-in. */
    public boolean sleepingForOffload;
    public q.PeriodId loadingPeriodId;
    /** Position, buffered position, total buffered duration. */
    public long positionUs;
    public long bufferedPositionUs;
    public long totalBufferedDurationUs;
    /** When s was taken (SystemClock.elapsedRealtime). */
    public long positionUpdateTimeMs = SystemClock.elapsedRealtime();

    public EnginePlaybackInfo(c.WindowTimeline timeline, q.PeriodId periodId, int state, long positionUs, SpeedParams playbackParameters) {
        this.timeline = timeline;
        this.periodId = periodId;
        playbackState = state;
        this.positionUs = positionUs;
        this.playbackParameters = playbackParameters;
        loadingPeriodId = periodId;
    }

    public EnginePlaybackInfo copy() {
        EnginePlaybackInfo copy = new EnginePlaybackInfo(timeline, periodId, playbackState, positionUs, playbackParameters);
        copy.error = error;
        copy.playWhenReady = playWhenReady;
        copy.sleepingForOffload = sleepingForOffload;
        copy.loadingPeriodId = loadingPeriodId;
        copy.bufferedPositionUs = bufferedPositionUs;
        copy.totalBufferedDurationUs = totalBufferedDurationUs;
        copy.positionUpdateTimeMs = positionUpdateTimeMs;
        return copy;
    }

    /** With a playback error. */
    public EnginePlaybackInfo copyWithPlaybackError(c.PlaybackException error) {
        EnginePlaybackInfo copy = copy();
        copy.error = error;
        return copy;
    }

    /** With the period being loaded. */
    public EnginePlaybackInfo copyWithLoadingMediaPeriodId(q.PeriodId loadingPeriodId) {
        EnginePlaybackInfo copy = copy();
        copy.loadingPeriodId = loadingPeriodId;
        return copy;
    }

    /** With the position moved on by the time played since it was taken. */
    public EnginePlaybackInfo copyWithEstimatedPosition() {
        EnginePlaybackInfo copy = copy();
        long now = SystemClock.elapsedRealtime();
        if (playbackState == 3 && playWhenReady) {
            copy.positionUs = positionUs + (long) ((now - positionUpdateTimeMs) * 1000L * playbackParameters.speed);
        }
        copy.positionUpdateTimeMs = now;
        return copy;
    }

    @Override
    public PlaybackState withPlaybackParameters(SpeedParams params) {
        EnginePlaybackInfo copy = copyWithEstimatedPosition();
        copy.playbackParameters = params;
        return copy;
    }
}
