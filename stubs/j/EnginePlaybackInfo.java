// Stand-in for a piece of the outside media library (Media3's PlaybackInfo, shrunk and renamed).
// Times are µs.
package j;

import android.os.SystemClock;

import app.exo.PlaybackState;
import app.media.SpeedParams;

public final class EnginePlaybackInfo extends PlaybackState {
    public c.WindowTimeline a;
    public q.PeriodId b;
    /** The playback state: 1 idle, 2 buffering, 3 ready, 4 ended. */
    public int e;
    public c.PlaybackException error;
    public boolean playWhenReady;
    /** Sleeping for offload: never in this stand-in. */
    public boolean p;
    public q.PeriodId loadingPeriodId;
    /** Position, buffered position, total buffered duration. */
    public long s;
    public long q_3;
    public long r;
    /** When s was taken (SystemClock.elapsedRealtime). */
    public long positionUpdateTimeMs = SystemClock.elapsedRealtime();

    public EnginePlaybackInfo(c.WindowTimeline timeline, q.PeriodId periodId, int state, long positionUs, SpeedParams playbackParameters) {
        a = timeline;
        b = periodId;
        e = state;
        s = positionUs;
        this.playbackParameters = playbackParameters;
        loadingPeriodId = periodId;
    }

    public EnginePlaybackInfo copy() {
        EnginePlaybackInfo copy = new EnginePlaybackInfo(a, b, e, s, playbackParameters);
        copy.error = error;
        copy.playWhenReady = playWhenReady;
        copy.p = p;
        copy.loadingPeriodId = loadingPeriodId;
        copy.q_3 = q_3;
        copy.r = r;
        copy.positionUpdateTimeMs = positionUpdateTimeMs;
        return copy;
    }

    /** With a playback error. */
    public EnginePlaybackInfo f(c.PlaybackException error) {
        EnginePlaybackInfo copy = copy();
        copy.error = error;
        return copy;
    }

    /** With the period being loaded. */
    public EnginePlaybackInfo c(q.PeriodId loadingPeriodId) {
        EnginePlaybackInfo copy = copy();
        copy.loadingPeriodId = loadingPeriodId;
        return copy;
    }

    /** With the position moved on by the time played since it was taken. */
    public EnginePlaybackInfo a() {
        EnginePlaybackInfo copy = copy();
        long now = SystemClock.elapsedRealtime();
        if (e == 3 && playWhenReady) {
            copy.s = s + (long) ((now - positionUpdateTimeMs) * 1000L * playbackParameters.speed);
        }
        copy.positionUpdateTimeMs = now;
        return copy;
    }

    @Override
    public PlaybackState withPlaybackParameters(SpeedParams params) {
        EnginePlaybackInfo copy = a();
        copy.playbackParameters = params;
        return copy;
    }
}
