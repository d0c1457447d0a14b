// Stand-in for a piece of the outside media library (Media3's ExoPlayerImpl, shrunk and renamed):
// the player engine that IndexedTsPlayer drives; app.exo.PlayerEngine is its readable face. It
// renders nothing. It keeps the state its callers set and read: play-when-ready, playback state,
// position, duration, seeks and listeners. Its playback side (internalPlayer) handles each message
// at once and answers through posts on the application thread, as a seek does itself: a prepare or
// a seek then ends in state 3 (ready), and the frame-metadata listener is told of a frame at the
// new position.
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
    public final f.SystemHandlerWrapper applicationHandler;
    /** The listeners. */
    public final f.ListenerSet listeners;
    /** The media source factory. */
    public final q.DefaultMediaSourceFactory mediaSourceFactory;
    public final s.TrackSelector trackSelector = new s.TrackSelector();
    /** The analytics collector. */
    public final k.AnalyticsCollector analyticsCollector = new k.AnalyticsCollector();
    /** The bandwidth meter. */
    public final t.DefaultBandwidthMeter bandwidthMeter = new t.DefaultBandwidthMeter();
    /** Audio focus, wake lock and wifi lock: the stand-in takes none of them. */
    public final PlaybackLock audioFocusManager = new PlaybackLock();
    public final PlaybackLock wakeLockManager = new PlaybackLock();
    public final PlaybackLock wifiLockManager = new PlaybackLock();
    /** The device-id registration: none. */
    public d1.DeviceIdRegistration deviceIdRegistration;
    public final f.ListenerRegistration listenerRegistration;
    /** The playlist: media source holder snapshots. */
    public final ArrayList mediaSourceHolderSnapshots = new ArrayList();
    public final boolean useLazyPreparation = true;
    /** The target of the frame-metadata message: it keeps the listener. */
    public final AtomicReference frameMetadataTarget = new AtomicReference();
    public q.DefaultShuffleOrder shuffleOrder = new q.DefaultShuffleOrder(new Random()).a(0);
    public c.AudioAttributes audioAttributes = new c.AudioAttributes(1);
    public float volume = 1f;
    public boolean skipSilenceEnabled;
    public boolean K;
    public Object L;
    public SeekParameters seekParameters = SeekParameters.DEFAULT;
    public ScrubbingModeParameters scrubbingModeParameters = new ScrubbingModeParameters(new ScrubbingModeParametersBuilder());
    /** A surface the engine made itself: none. */
    public Surface ownedSurface;
    public boolean playerReleased;
    public Surface videoOutput;
    private final Runnable endCheck = this::checkEnded;

    public PlayerEngineImpl(PlayerEngineBuilder builder) {
        Looper current = Looper.myLooper();
        looper = current != null ? current : Looper.getMainLooper();
        applicationHandler = new f.SystemHandlerWrapper(new Handler(looper));
        listeners = new f.ListenerSet(looper);
        internalPlayer = new PlayerEngineInternal(this, looper);
        mediaSourceFactory = (q.DefaultMediaSourceFactory) builder.mediaSourceFactorySupplier.get();
        analyticsCollector.handler = applicationHandler;
        analyticsCollector.player = this;
        analyticsCollector.mediaPeriodQueueTracker = new app.download.StreamResolver(new c.TimelinePeriod());
        listenerRegistration = new f.ListenerRegistration(applicationHandler, this, new f.RegistrationListener());
        playbackInfo = new EnginePlaybackInfo(new EnginePlaylistTimeline(new ArrayList(), shuffleOrder), new q.PeriodId(new Object()), 1, 0L, new SpeedParams(1f, 1f));
    }

    /** Throws unless called on the application thread. */
    public void verifyApplicationThread() {
        d.MediaAssertions.checkState(Looper.myLooper() == looper);
    }

    @Override
    public void verifyThread() {
        verifyApplicationThread();
    }

    public void setVideoOutputInternal(Surface surface) {
        videoOutput = surface;
    }

    @Override
    public void setVideoOutput(Surface surface) {
        setVideoOutputInternal(surface);
    }

    /** The surface size: nothing is drawn, so it is not kept. */
    public void maybeNotifySurfaceSizeChanged(int width, int height) {
    }

    @Override
    public void notifySurfaceSize(int width, int height) {
        maybeNotifySurfaceSizeChanged(width, height);
    }

    /** A message for the renderers: the stand-in has none. */
    public void sendRendererMessage(int trackType, int messageType, Object payload) {
    }

    public PlayerMessage createMessageInternal(Object target) {
        return new PlayerMessage(target);
    }

    /** The window of the info's period; -1 with an empty timeline. */
    public int getCurrentWindowIndexInternal(EnginePlaybackInfo info) {
        return info.timeline.isEmpty() ? -1 : info.timeline.getIndexOfPeriod(info.periodId.periodUid);
    }

    /** The position in ms, at most the duration when that is known. */
    public long getCurrentPosition() {
        long positionMs = playbackInfo.copyWithEstimatedPosition().positionUs / 1000;
        long durationMs = l();
        return durationMs == UNSET ? positionMs : Math.min(positionMs, durationMs);
    }

    /** The info on another timeline, at the (period uid, position in µs) pair when there is one. */
    public EnginePlaybackInfo maskTimelineAndPosition(EnginePlaybackInfo info, c.WindowTimeline timeline, Pair periodPositionUs) {
        EnginePlaybackInfo masked = info.copyWithEstimatedPosition();
        masked.timeline = timeline;
        if (periodPositionUs != null) {
            masked.periodId = new q.PeriodId(periodPositionUs.first);
            masked.positionUs = (Long) periodPositionUs.second;
        }
        return masked;
    }

    /** The period uid and position in µs of a window position in ms (unset is the start); null with no such window. */
    public Pair getPeriodPositionUsAfterTimelineChanged(c.WindowTimeline timeline, int windowIndex, long positionMs) {
        if (timeline.isEmpty() || windowIndex < 0 || windowIndex >= timeline.getPeriodCount()) {
            return null;
        }
        return Pair.create(timeline.getUidOfPeriod(windowIndex), f.MediaUtil.msToUs(positionMs == UNSET ? 0 : positionMs));
    }

    public static EnginePlaybackInfo maskPlaybackState(EnginePlaybackInfo info, int state) {
        EnginePlaybackInfo copy = info.copy();
        copy.playbackState = state;
        return copy;
    }

    /** The info's position in µs. */
    public long getCurrentPositionUsInternal(EnginePlaybackInfo info) {
        return info.positionUs;
    }

    /** Makes the info current and tells the listeners what changed. */
    public void B(EnginePlaybackInfo info, int timelineChangeReason, boolean positionDiscontinuity, int discontinuityReason,
            long discontinuityWindowStartPositionUs, int ignored) {
        EnginePlaybackInfo previous = playbackInfo;
        boolean wasPlaying = p();
        playbackInfo = info;
        if (previous.playbackState != info.playbackState) {
            int state = info.playbackState;
            listeners.queueEvent(4, listener -> ((c.PlayerListener) listener).onPlaybackStateChanged(state));
        }
        if (info.error != null && info.error != previous.error) {
            c.PlaybackException error = info.error;
            listeners.queueEvent(10, listener -> ((c.PlayerListener) listener).onPlayerError(error));
        }
        boolean playing = p();
        if (playing != wasPlaying) {
            listeners.queueEvent(7, listener -> ((c.PlayerListener) listener).onIsPlayingChanged(playing));
        }
        listeners.flushEvents();
        scheduleEnd();
    }

    @Override
    public void updatePlaybackInfo(PlaybackState info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int ignored) {
        B((EnginePlaybackInfo) info, timelineChangeReason, positionDiscontinuity, discontinuityReason, discontinuityWindowStartPositionUs, ignored);
    }

    /** isPlaying: ready and wanting to play. */
    public boolean p() {
        return playbackInfo.playbackState == 3 && playbackInfo.playWhenReady;
    }

    @Override
    public boolean isPlaying() {
        return p();
    }

    public void w(boolean playWhenReady) {
        verifyApplicationThread();
        if (playbackInfo.playWhenReady == playWhenReady) {
            return;
        }
        EnginePlaybackInfo info = playbackInfo.copyWithEstimatedPosition();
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
        if (playbackInfo.timeline.isEmpty()) {
            return UNSET;
        }
        long durationUs = playbackInfo.timeline.getPeriod(Math.max(0, getCurrentWindowIndexInternal(playbackInfo)), new c.TimelinePeriod(), false).durationUs;
        return durationUs == UNSET ? UNSET : durationUs / 1000;
    }

    @Override
    public long getDuration() {
        return l();
    }

    /** Seeks in the current item: buffering until the posted acknowledge runs. */
    public void seekTo(long positionMs) {
        verifyApplicationThread();
        EnginePlaybackInfo info = playbackInfo.copyWithEstimatedPosition();
        info.positionUs = f.MediaUtil.msToUs(Math.max(0, positionMs));
        if (info.playbackState == 3 || info.playbackState == 4) {
            info.playbackState = 2;
        }
        pendingOperationAcks++;
        applicationHandler.handler.post(this::acknowledge);
        B(info, 0, true, 1, UNSET, -1);
    }

    /** The timeline (StreamResolver's period tracker). */
    public c.WindowTimeline getCurrentTimeline() {
        return playbackInfo.timeline;
    }

    /** The current period index. */
    public int getCurrentPeriodIndex() {
        return playbackInfo.timeline.isEmpty() ? 0 : playbackInfo.timeline.getIndexOfPeriod(playbackInfo.periodId.periodUid);
    }

    /** Whether an ad plays: never without ad groups. */
    public boolean isPlayingAd() {
        return playbackInfo.periodId.adGroupIndex != -1;
    }

    /** The current ad group, or -1. */
    public int getCurrentAdGroupIndex() {
        return isPlayingAd() ? playbackInfo.periodId.adGroupIndex : -1;
    }

    /** The current ad in its group, or -1. */
    public int getCurrentAdIndexInAdGroup() {
        return isPlayingAd() ? playbackInfo.periodId.adIndexInAdGroup : -1;
    }

    /**
     * A seek is done, or the playback side has handled a message (prepare, playlist or speed).
     * Once none is pending, buffering (only a seek or prepare sets it here) becomes ready, and a
     * frame at the position goes to the frame-metadata listener when there is a surface.
     */
    public void acknowledge() {
        if (--pendingOperationAcks > 0 || playerReleased || playbackInfo.playbackState != 2) {
            return;
        }
        EnginePlaybackInfo info = playbackInfo.copyWithEstimatedPosition();
        info.playbackState = 3;
        v.VideoFrameMetadataListener frameListener = (v.VideoFrameMetadataListener) frameMetadataTarget.get();
        if (frameListener != null && videoOutput != null) {
            frameListener.a(info.positionUs, System.nanoTime(), null, null);
        }
        B(info, 0, false, 5, UNSET, -1);
    }

    /** Posts the end check for when the duration is reached, while playing. */
    private void scheduleEnd() {
        applicationHandler.handler.removeCallbacks(endCheck);
        long durationMs = l();
        if (p() && durationMs != UNSET) {
            applicationHandler.handler.postDelayed(endCheck, Math.max(1L, (long) ((durationMs - getCurrentPosition()) / playbackInfo.playbackParameters.speed)));
        }
    }

    private void checkEnded() {
        if (playerReleased || !p()) {
            return;
        }
        if (getCurrentPosition() < l()) {
            scheduleEnd();
            return;
        }
        EnginePlaybackInfo ended = maskPlaybackState(playbackInfo.copyWithEstimatedPosition(), 4);
        ended.positionUs = f.MediaUtil.msToUs(l());
        B(ended, 0, false, 5, UNSET, -1);
    }
}
