// Stand-in for a piece of the outside media library (Media3's ExoPlayerImpl, shrunk and renamed):
// the player engine that IndexedTsPlayer drives; app.exo.PlayerEngine is its readable face. It
// renders nothing. It keeps the state its callers set and read: play-when-ready, playback state,
// position, duration, seeks and listeners. Its playback side (l) handles each message at once and
// answers through posts on the application thread, as a seek does itself: a prepare or a seek
// then ends in state 3 (ready), and the frame-metadata listener is told of a frame at the new
// position.
package j;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import app.exo.PlaybackState;
import app.media.SpeedParams;

public final class PlayerEngineImpl extends app.exo.PlayerEngine {
    private static final long UNSET = -9223372036854775807L;

    public final Looper looper;
    /** The application thread's handler. */
    public final f.SystemHandlerWrapper j_3;
    /** The listeners. */
    public final f.ListenerSet m;
    /** The media source factory. */
    public final q.DefaultMediaSourceFactory r;
    public final s.TrackSelector i = new s.TrackSelector();
    /** The analytics collector. */
    public final k.AnalyticsCollector s = new k.AnalyticsCollector();
    /** The bandwidth meter. */
    public final t.DefaultBandwidthMeter u = new t.DefaultBandwidthMeter();
    /** Audio focus, wake lock and wifi lock: the stand-in takes none of them. */
    public final PlaybackLock y = new PlaybackLock();
    public final PlaybackLock z = new PlaybackLock();
    public final PlaybackLock A = new PlaybackLock();
    /** The device-id registration: none. */
    public d1.DeviceIdRegistration E;
    public final f.ListenerRegistration D;
    /** The playlist: media source holder snapshots. */
    public final ArrayList p = new ArrayList();
    /** useLazyPreparation */
    public final boolean q_3 = true;
    /** The target of the frame-metadata message: it keeps the listener. */
    public final AtomicReference x_3 = new AtomicReference();
    public q.DefaultShuffleOrder O = new q.DefaultShuffleOrder(new Random()).a(0);
    public c.AudioAttributes V = new c.AudioAttributes(1);
    public float W = 1f;
    public boolean X;
    public boolean K;
    public Object L;
    public SeekParameters N = SeekParameters.e;
    public ScrubbingModeParameters M = new ScrubbingModeParameters(new ScrubbingModeParametersBuilder());
    /** A surface the engine made itself: none. */
    public Surface S;
    public boolean b0;
    public Surface videoOutput;
    private final Runnable endCheck = this::checkEnded;

    public PlayerEngineImpl(PlayerEngineBuilder builder) {
        Looper current = Looper.myLooper();
        looper = current != null ? current : Looper.getMainLooper();
        j_3 = new f.SystemHandlerWrapper(new Handler(looper));
        m = new f.ListenerSet(looper);
        l = new PlayerEngineInternal(this, looper);
        r = (q.DefaultMediaSourceFactory) builder.d_3.get();
        s.handler = j_3;
        s.player = this;
        s.mediaPeriodQueueTracker = new app.download.StreamResolver(new c.TimelinePeriod());
        D = new f.ListenerRegistration(j_3, this, new f.RegistrationListener());
        d0 = new EnginePlaybackInfo(new EnginePlaylistTimeline(new ArrayList(), O), new q.PeriodId(new Object()), 1, 0L, new SpeedParams(1f, 1f));
    }

    /** Throws unless called on the application thread. */
    public void D() {
        d.MediaAssertions.checkState(Looper.myLooper() == looper);
    }

    @Override
    public void verifyThread() {
        D();
    }

    public void y(Surface surface) {
        videoOutput = surface;
    }

    @Override
    public void setVideoOutput(Surface surface) {
        y(surface);
    }

    /** The surface size: nothing is drawn, so it is not kept. */
    public void u(int width, int height) {
    }

    @Override
    public void notifySurfaceSize(int width, int height) {
        u(width, height);
    }

    /** A message for the renderers: the stand-in has none. */
    public void v(int trackType, int messageType, Object payload) {
    }

    public PlayerMessage b(Object target) {
        return new PlayerMessage(target);
    }

    /** The window of the info's period; -1 with an empty timeline. */
    public int k(EnginePlaybackInfo info) {
        return info.a.isEmpty() ? -1 : info.a.getIndexOfPeriod(info.b.periodUid);
    }

    /** The position in ms, at most the duration when that is known. */
    public long h() {
        long positionMs = d0.a().s / 1000;
        long durationMs = l();
        return durationMs == UNSET ? positionMs : Math.min(positionMs, durationMs);
    }

    /** The info on another timeline, at the (period uid, position in µs) pair when there is one. */
    public EnginePlaybackInfo s(EnginePlaybackInfo info, c.WindowTimeline timeline, Pair periodPositionUs) {
        EnginePlaybackInfo masked = info.a();
        masked.a = timeline;
        if (periodPositionUs != null) {
            masked.b = new q.PeriodId(periodPositionUs.first);
            masked.s = (Long) periodPositionUs.second;
        }
        return masked;
    }

    /** The period uid and position in µs of a window position in ms (unset is the start); null with no such window. */
    public Pair t(c.WindowTimeline timeline, int windowIndex, long positionMs) {
        if (timeline.isEmpty() || windowIndex < 0 || windowIndex >= timeline.getPeriodCount()) {
            return null;
        }
        return Pair.create(timeline.getUidOfPeriod(windowIndex), f.MediaUtil.msToUs(positionMs == UNSET ? 0 : positionMs));
    }

    public static EnginePlaybackInfo r(EnginePlaybackInfo info, int state) {
        EnginePlaybackInfo copy = info.copy();
        copy.e = state;
        return copy;
    }

    /** The info's position in µs. */
    public long i(EnginePlaybackInfo info) {
        return info.s;
    }

    /** Makes the info current and tells the listeners what changed. */
    public void B(EnginePlaybackInfo info, int timelineChangeReason, boolean positionDiscontinuity, int discontinuityReason,
            long discontinuityWindowStartPositionUs, int ignored) {
        EnginePlaybackInfo previous = d0;
        boolean wasPlaying = p();
        d0 = info;
        if (previous.e != info.e) {
            int state = info.e;
            m.queueEvent(4, listener -> ((c.PlayerListener) listener).onPlaybackStateChanged(state));
        }
        if (info.error != null && info.error != previous.error) {
            c.PlaybackException error = info.error;
            m.queueEvent(10, listener -> ((c.PlayerListener) listener).onPlayerError(error));
        }
        boolean playing = p();
        if (playing != wasPlaying) {
            m.queueEvent(7, listener -> ((c.PlayerListener) listener).onIsPlayingChanged(playing));
        }
        m.flushEvents();
        scheduleEnd();
    }

    @Override
    public void updatePlaybackInfo(PlaybackState info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int ignored) {
        B((EnginePlaybackInfo) info, timelineChangeReason, positionDiscontinuity, discontinuityReason, discontinuityWindowStartPositionUs, ignored);
    }

    /** isPlaying: ready and wanting to play. */
    public boolean p() {
        return d0.e == 3 && d0.playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return p();
    }

    public void w(boolean playWhenReady) {
        D();
        if (d0.playWhenReady == playWhenReady) {
            return;
        }
        EnginePlaybackInfo info = d0.a();
        info.playWhenReady = playWhenReady;
        B(info, 0, false, 5, UNSET, -1);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        w(playWhenReady);
    }

    /** setFrameHold: nothing is drawn, so there is no frame to hold. */
    public void x(boolean hold) {
    }

    @Override
    public void setFrameHold(boolean hold) {
        x(hold);
    }

    /** The duration in ms, from the current item's source once prepared; unset before. */
    public long l() {
        if (d0.a.isEmpty()) {
            return UNSET;
        }
        long durationUs = d0.a.getPeriod(Math.max(0, k(d0)), new c.TimelinePeriod(), false).durationUs;
        return durationUs == UNSET ? UNSET : durationUs / 1000;
    }

    @Override
    public long getDuration() {
        return l();
    }

    /** Seeks in the current item: buffering until the posted acknowledge runs. */
    public void seekTo(long positionMs) {
        D();
        EnginePlaybackInfo info = d0.a();
        info.s = f.MediaUtil.msToUs(Math.max(0, positionMs));
        if (info.e == 3 || info.e == 4) {
            info.e = 2;
        }
        H++;
        j_3.handler.post(this::acknowledge);
        B(info, 0, true, 1, UNSET, -1);
    }

    /** The timeline (StreamResolver's period tracker). */
    public c.WindowTimeline j() {
        return d0.a;
    }

    /** The current period index. */
    public int g() {
        return d0.a.isEmpty() ? 0 : d0.a.getIndexOfPeriod(d0.b.periodUid);
    }

    /** Whether an ad plays: never without ad groups. */
    public boolean q() {
        return d0.b.adGroupIndex != -1;
    }

    /** The current ad group, or -1. */
    public int d() {
        return q() ? d0.b.adGroupIndex : -1;
    }

    /** The current ad in its group, or -1. */
    public int e() {
        return q() ? d0.b.adIndexInAdGroup : -1;
    }

    /**
     * A seek is done, or the playback side has handled a message (prepare, playlist or speed).
     * Once none is pending, buffering (only a seek or prepare sets it here) becomes ready, and a
     * frame at the position goes to the frame-metadata listener when there is a surface.
     */
    public void acknowledge() {
        if (--H > 0 || b0 || d0.e != 2) {
            return;
        }
        EnginePlaybackInfo info = d0.a();
        info.e = 3;
        v.VideoFrameMetadataListener frameListener = (v.VideoFrameMetadataListener) x_3.get();
        if (frameListener != null && videoOutput != null) {
            frameListener.a(info.s, System.nanoTime(), null, null);
        }
        B(info, 0, false, 5, UNSET, -1);
    }

    /** Posts the end check for when the duration is reached, while playing. */
    private void scheduleEnd() {
        j_3.handler.removeCallbacks(endCheck);
        long durationMs = l();
        if (p() && durationMs != UNSET) {
            j_3.handler.postDelayed(endCheck, Math.max(1L, (long) ((durationMs - h()) / d0.playbackParameters.speed)));
        }
    }

    private void checkEnded() {
        if (b0 || !p()) {
            return;
        }
        if (h() < l()) {
            scheduleEnd();
            return;
        }
        EnginePlaybackInfo ended = r(d0.a(), 4);
        ended.s = f.MediaUtil.msToUs(l());
        B(ended, 0, false, 5, UNSET, -1);
    }
}
