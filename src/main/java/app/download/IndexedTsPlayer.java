/*
 * Builds and drives a player engine for one TS stream, with a media source factory built from a
 * TsIndex whose hasRandomAccess flag also goes into the scrubbing parameters. The constructor sets
 * buffering, audio attributes, seek and scrubbing parameters, the output surface, a frame-time
 * listener and an event listener, then loads a single-item playlist and prepares it. seekTo,
 * setPlayWhenReady, maybeFinishSeek and finishSeek share the seeking, seekDataReady and
 * playWhenReady flags. A seek stays open until its data is ready and, when playback is wanted,
 * until exoPlayer.p() is true. release tears the engine down and drops queued main-thread work.
 */
package app.download;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class IndexedTsPlayer {
    private static final String TAG = "IndexedTsPlayer";

    /**
     * Main-looper handler on which seekTo posts seekRunnable; release() drops everything still
     * queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final d.TsPlayerRunnable seekRunnable = new d.TsPlayerRunnable(7, this);
    public final j.PlayerEngineImpl exoPlayer;
    public final e1.f_2 playerHolder;

    /**
     * Set by release(); after that, finishSeek does nothing.
     */
    public boolean released;
    /**
     * Holds the last value passed to setPlayWhenReady, even when forwarding it to the engine is
     * deferred during a seek.
     */
    public boolean playWhenReady;
    /**
     * seeking is true from seekTo until finishSeek. seekTo clears seekDataReady, and
     * maybeFinishSeek needs it set again before a seek can close.
     */
    public boolean seeking;
    public boolean seekDataReady;
    public boolean seekInProgress;
    public boolean frameDrawn;
    public boolean firstReadyHandled;
    public int videoHeight;

    /**
     * The requested seek position in ms, never negative because seekTo clamps it; finishSeek logs
     * it.
     */
    public int seekTargetMs;
    /**
     * Reset to -1 by seekTo and finishSeek.
     */
    public volatile long pendingSeekPositionUs = -1;
    /**
     * Incremented by every seekTo and by release(), so each seek has its own number.
     */
    public volatile int seekGeneration;
    /**
     * Holds elapsedRealtime() at the latest seekTo; finishSeek logs the time passed since then.
     */
    public long seekStartTimeMs;
    public int videoWidth;

    /**
     * -1 means unknown. Both this and seekFrameTimeUs are cleared on every seekTo.
     */
    public volatile int seekFrameGeneration = -1;
    public volatile long seekFrameTimeUs = -1;

    /**
     * tsUri may be null, giving a media item with no local configuration. playerHolder must be an
     * app.player.PlayerController, because the event listener receives it cast to that class.
     */
    public IndexedTsPlayer(
            Context context,
            Uri tsUri,
            Surface surface,
            final TsIndex index,
            e1.f_2 playerHolder) {
        // One boxed zero is shared by the fractionalSeekToleranceBefore and
        // fractionalSeekToleranceAfter fields of parametersBuilder below.
        Double zero = 0.0;
        this.playerHolder = playerHolder;

        j.PlayerEngineBuilder builder = new j.PlayerEngineBuilder(context);
        q.DefaultMediaSourceFactory mediaSourceFactory = new q.DefaultMediaSourceFactory(context, new c0.TsPlayerAction(5, index));
        d.MediaAssertions.checkState(!builder.buildCalled);
        builder.mediaSourceFactorySupplier = new j.FixedSupplier(1, mediaSourceFactory);
        HashMap bufferSizes = new HashMap<>();
        // The UNSET player id is mapped to a byte size, and the map is the last DefaultLoadControl
        // argument.
        bufferSizes.put(k.PlayerId.UNSET.name, 144179200);
        // These checks enforce 0 ≤ 100 ≤ 15000 ≤ 30000 for the durations passed to
        // DefaultLoadControl below; if those arguments change, the checks must keep matching them.
        j.DefaultLoadControl.assertGreaterOrEqual(100, 0, "bufferForPlaybackMs", "0");
        j.DefaultLoadControl.assertGreaterOrEqual(100, 0, "bufferForPlaybackAfterRebufferMs", "0");
        j.DefaultLoadControl.assertGreaterOrEqual(15000, 100, "minBufferMs", "bufferForPlaybackMs");
        j.DefaultLoadControl.assertGreaterOrEqual(15000, 100, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        j.DefaultLoadControl.assertGreaterOrEqual(30000, 15000, "maxBufferMs", "minBufferMs");
        j.DefaultLoadControl.assertGreaterOrEqual(0, 0, "backBufferDurationMs", "0");
        t.DefaultAllocator allocator = new t.DefaultAllocator();
        j.DefaultLoadControl loadControl = new j.DefaultLoadControl(allocator, 15000, 15000, 30000, 30000, 100, 100, 100, 100, 16777216, false, bufferSizes);
        d.MediaAssertions.checkState(!builder.buildCalled);
        builder.loadControlSupplier = new j.FixedSupplier(0, loadControl);
        d.MediaAssertions.checkState(!builder.buildCalled);
        builder.v = false;
        d.MediaAssertions.checkState(!builder.buildCalled);
        // Every earlier field assignment is guarded by
        // d.MediaAssertions.checkState(!builder.buildCalled), so buildCalled is set only after all
        // of them.
        builder.buildCalled = true;
        exoPlayer = new j.PlayerEngineImpl(builder);

        c.AudioAttributes audioAttributes = new c.AudioAttributes(3);
        f.ListenerSet listeners = exoPlayer.listeners;
        exoPlayer.verifyApplicationThread();
        // release() sets playerReleased to true, so none of these updates are made on a released player.
        if (!exoPlayer.playerReleased) {
            // Attributes are replaced only when they differ. The change goes to renderers and is
            // queued as listener event 20, which flushEvents() delivers at the end of the block.
            if (!Objects.equals(exoPlayer.audioAttributes, audioAttributes)) {
                exoPlayer.audioAttributes = audioAttributes;
                exoPlayer.sendRendererMessage(1, 3, audioAttributes);
                listeners.queueEvent(20, new c0.TsPlayerAction(9, audioAttributes));
            }
            j.PlayerEngineInternal internal = exoPlayer.internalPlayer;
            c.AudioAttributes currentAttributes = exoPlayer.audioAttributes;
            f.SystemHandlerWrapper internalHandler = internal.handler;
            // Message 31 carries the engine's current attributes to the internal handler even when
            // nothing changed above.
            f.HandlerMessage message = f.SystemHandlerWrapper.obtainSystemMessage();
            message.message = internalHandler.handler.obtainMessage(31, 0, 0, currentAttributes);
            message.sendToTarget();
            listeners.flushEvents();
        }

        j.SeekParameters seekParameters = j.SeekParameters.c;
        exoPlayer.verifyApplicationThread();
        // Falls back to j.SeekParameters.DEFAULT only when c is null. A message is sent only when the
        // value differs from seekParameters.
        if (seekParameters == null) {
            seekParameters = j.SeekParameters.DEFAULT;
        }
        if (!exoPlayer.seekParameters.equals(seekParameters)) {
            exoPlayer.seekParameters = seekParameters;
            exoPlayer.internalPlayer.handler.obtainMessage(5, seekParameters).sendToTarget();
        }

        // The parameters have no disabled track types and zero fractional tolerances. They are
        // sent as message 38 only when they differ from the engine's current ones.
        j.ScrubbingModeParametersBuilder parametersBuilder = new j.ScrubbingModeParametersBuilder();
        parametersBuilder.disabledTrackTypes = ImmutableSet.copyOf(Collections.EMPTY_SET);
        parametersBuilder.fractionalSeekToleranceBefore = zero;
        parametersBuilder.fractionalSeekToleranceAfter = zero;
        // Both e and f take index.hasRandomAccess.
        parametersBuilder.f = parametersBuilder.e = index.hasRandomAccess;
        j.ScrubbingModeParameters seekModeParameters = new j.ScrubbingModeParameters(parametersBuilder);
        s.TrackSelector trackSelector = exoPlayer.trackSelector;
        exoPlayer.verifyApplicationThread();
        if (!exoPlayer.scrubbingModeParameters.equals(seekModeParameters)) {
            j.ScrubbingModeParameters previousParameters = exoPlayer.scrubbingModeParameters;
            exoPlayer.scrubbingModeParameters = seekModeParameters;
            exoPlayer.internalPlayer.handler.obtainMessage(38, seekModeParameters).sendToTarget();
            // The selector is touched only when K is set and the disabledTrackTypes sets differ. It
            // is updated only if the new parameters differ from its current ones.
            if (exoPlayer.K) {
                if (!previousParameters.disabledTrackTypes.equals(seekModeParameters.disabledTrackTypes)) {
                    exoPlayer.verifyApplicationThread();
                    s.TrackSelectionParameters selectionParameters = trackSelector.parameters;
                    if (exoPlayer.K) {
                        // The selector's parameters are rebuilt with L as an override while K is
                        // set, and then each type in the new disabled set is disabled.
                        s.TrackSelectionParametersBuilder restoredBuilder = new s.TrackSelectionParametersBuilder(selectionParameters);
                        restoredBuilder.setOverride(exoPlayer.L);
                        selectionParameters = new s.TrackSelectionParameters(restoredBuilder);
                    }
                    ImmutableSet disabledTypes = seekModeParameters.disabledTrackTypes;
                    s.TrackSelectionParametersBuilder disabledBuilder = new s.TrackSelectionParametersBuilder(selectionParameters);
                    Iterator iterator = disabledTypes.iterator();
                    while (iterator.hasNext()) {
                        disabledBuilder.disableTrackType((Integer) iterator.next());
                    }
                    s.TrackSelectionParameters updatedParameters = new s.TrackSelectionParameters(disabledBuilder);
                    if (!updatedParameters.equals(trackSelector.parameters)) {
                        // setParameters is called twice: first with the updated parameters, then
                        // with the selector's resulting parameters merged with them.
                        trackSelector.setParameters(updatedParameters);
                        s.TrackSelectionParametersBuilder mergedBuilder = new s.TrackSelectionParametersBuilder(trackSelector.parameters);
                        mergedBuilder.set(updatedParameters);
                        trackSelector.setParameters(new s.TrackSelectionParameters(mergedBuilder));
                    }
                }
            }
        }

        exoPlayer.verifyApplicationThread();
        exoPlayer.setVideoOutputInternal(surface);
        // A null surface reports a size of 0 by 0; a real one reports -1 by -1.
        int surfaceSize = 0;
        if (surface != null) {
            surfaceSize = -1;
        }
        exoPlayer.maybeNotifySurfaceSizeChanged(surfaceSize, surfaceSize);

        PresentationTimeListener timeListener = new PresentationTimeListener(this);
        exoPlayer.verifyApplicationThread();
        // PresentationTimeListener is registered by sending a one-off message of type 7 to
        // frameMetadataTarget.
        j.PlayerMessage playerMessage = exoPlayer.createMessageInternal(exoPlayer.frameMetadataTarget);
        d.MediaAssertions.checkState(!playerMessage.isSent);
        // type and payload must be assigned before send(), as each assignment is guarded by
        // !isSent.
        playerMessage.type = 7;
        d.MediaAssertions.checkState(!playerMessage.isSent);
        playerMessage.payload = timeListener;
        playerMessage.send();

        PlayerEventListener eventListener = new PlayerEventListener(this, (app.player.PlayerController) playerHolder);
        exoPlayer.listeners.add(eventListener);

        c.PositionHolder clippingBuilder = new c.PositionHolder();
        ImmutableList emptyList = ImmutableList.of();
        List streamKeys = Collections.EMPTY_LIST;
        ImmutableList subtitles = ImmutableList.of();
        c.LiveConfigurationBuilder liveBuilder = new c.LiveConfigurationBuilder();
        c.RequestMetadata requestMetadata = c.RequestMetadata.EMPTY;
        // A null tsUri still yields exactly one media item, just without a local configuration.
        c.LocalConfiguration localConfiguration = tsUri != null
                ? new c.LocalConfiguration(tsUri, null, null, streamKeys, subtitles, -9223372036854775807L)
                : null;
        ImmutableList mediaItems = ImmutableList.of(new c.MediaItem("", new c.ClippingProperties(clippingBuilder), localConfiguration,
                new c.LiveConfiguration(liveBuilder), c.MediaMetadata.EMPTY, requestMetadata));

        exoPlayer.verifyApplicationThread();
        ArrayList mediaSources = new ArrayList<>();
        // Each item becomes one media source. The cast to ProgressiveMediaSource below requires
        // the factory to return that class, or a ClassCastException follows.
        for (int itemIndex = 0; itemIndex < mediaItems.size(); itemIndex++) {
            mediaSources.add(exoPlayer.mediaSourceFactory.createMediaSource((c.MediaItem) mediaItems.get(itemIndex)));
        }
        exoPlayer.verifyApplicationThread();
        exoPlayer.getCurrentWindowIndexInternal(exoPlayer.playbackInfo);
        exoPlayer.getCurrentPosition();
        // pendingOperationAcks rises once here for the playlist change and once more before the
        // prepare message.
        exoPlayer.pendingOperationAcks = exoPlayer.pendingOperationAcks + 1;
        ArrayList playlist = exoPlayer.mediaSourceHolderSnapshots;
        // The snapshot list is cleared and refilled in step with sourceHolders, so the same index
        // in both refers to the same source.
        playlist.clear();
        ArrayList sourceHolders = new ArrayList<>();
        for (int itemIndex = 0; itemIndex < mediaSources.size(); itemIndex++) {
            j.MediaSourceHolder holder = new j.MediaSourceHolder((q.ProgressiveMediaSource) mediaSources.get(itemIndex), exoPlayer.useLazyPreparation);
            sourceHolders.add(holder);
            playlist.add(itemIndex, new j.MediaSourceHolderSnapshot(holder.uid, holder.mediaSource));
        }
        q.DefaultShuffleOrder shuffleOrder = exoPlayer.shuffleOrder;
        int size = sourceHolders.size();
        // A fresh shuffle order is seeded from the previous order's random generator and sized to
        // the new source count, here 1.
        exoPlayer.shuffleOrder = new q.DefaultShuffleOrder(new Random(shuffleOrder.random.nextLong())).a(size);
        j.EnginePlaylistTimeline timeline = new j.EnginePlaylistTimeline(playlist, exoPlayer.shuffleOrder);
        int windowCount = timeline.windowCount;
        if (!timeline.isEmpty() && -1 >= windowCount) {
            throw new c.IllegalSeekPositionException();
        }
        int firstWindowIndex = timeline.getFirstWindowIndex(false);
        j.EnginePlaybackInfo playbackInfo = exoPlayer.maskTimelineAndPosition(exoPlayer.playbackInfo, timeline,
                exoPlayer.getPeriodPositionUsAfterTimelineChanged(timeline, firstWindowIndex, -9223372036854775807L));
        // State 1 is kept. Otherwise an empty timeline gives 4, a first window inside the timeline
        // gives 2, and one past it gives 4. For this single item, firstWindowIndex 0 and
        // windowCount 1 give 2.
        int state = playbackInfo.playbackState;
        int bufferingState = 2;
        if (state != 1) {
            if (!timeline.isEmpty()) {
                if (firstWindowIndex != -1) {
                    if (firstWindowIndex < windowCount) {
                        state = 2;
                    } else {
                        state = 4;
                    }
                }
            } else {
                state = 4;
            }
        }
        j.EnginePlaybackInfo updatedInfo = j.PlayerEngineImpl.maskPlaybackState(playbackInfo, state);
        j.PlayerEngineInternal internalPlayer = exoPlayer.internalPlayer;
        long startPositionUs = f.MediaUtil.msToUs(-9223372036854775807L);
        q.DefaultShuffleOrder currentShuffleOrder = exoPlayer.shuffleOrder;
        // The sources, shuffle order, first window and start position go to the internal thread as
        // message 17 before B is called with the masked info.
        internalPlayer.handler.obtainMessage(17, new j.MediaSourceListUpdateMessage(sourceHolders, currentShuffleOrder, firstWindowIndex, startPositionUs)).sendToTarget();
        exoPlayer.B(updatedInfo, 0,
                !exoPlayer.playbackInfo.periodId.periodUid.equals(updatedInfo.periodId.periodUid) && !exoPlayer.playbackInfo.timeline.isEmpty(),
                4, exoPlayer.getCurrentPositionUsInternal(updatedInfo), -1);

        // Prepare the player when it is still idle.
        exoPlayer.verifyApplicationThread();
        j.EnginePlaybackInfo currentInfo = exoPlayer.playbackInfo;
        if (currentInfo.playbackState != 1) {
            return;
        }
        // Any stored playback error is cleared, and the state becomes 4 for an empty timeline or 2
        // otherwise, before message 29 is sent.
        j.EnginePlaybackInfo clearedInfo = currentInfo.copyWithPlaybackError(null);
        j.EnginePlaybackInfo preparingInfo = j.PlayerEngineImpl.maskPlaybackState(clearedInfo, clearedInfo.timeline.isEmpty() ? 4 : bufferingState);
        exoPlayer.pendingOperationAcks++;
        exoPlayer.internalPlayer.handler.obtainMessage(29).sendToTarget();
        exoPlayer.B(preparingInfo, 1, false, 5, -9223372036854775807L, -1);
    }

    /**
     * Acts only on an open seek of a live player, so calls after the first are no-ops. When
     * player.c() is true, c_3 must be a VideoTextureView, and its seek-complete listener is called
     * with a null MediaPlayer, so that listener must accept null.
     */
    public final void finishSeek() {
        if (seeking && !released) {
            Log.d(TAG, "target=" + seekTargetMs + " visibleSeekMs=" + (SystemClock.elapsedRealtime() - seekStartTimeMs));
            seeking = false;
            seekInProgress = false;
            pendingSeekPositionUs = -1;

            e1.f_2 player = playerHolder;
            if (player.c()) {
                VideoTextureView playerView = (VideoTextureView) player.c_3;
                playerView.pendingSeek = 0;
                MediaPlayer.OnSeekCompleteListener listener = playerView.seekCompleteListener;
                if (listener != null) listener.onSeekComplete(null);
            }
        }
    }

    public final void maybeFinishSeek() {
        // For example, with playWhenReady false, a seek closes as soon as its data is ready; with
        // it true, it also waits for exoPlayer.p().
        if (seeking && seekDataReady && (!playWhenReady || exoPlayer.p())) {
            finishSeek();
        }
    }

    public final void release() {
        // Bumping seekGeneration and clearing the main handler means a queued seekRunnable can no
        // longer run after release.
        released = true;
        seekGeneration++;
        mainHandler.removeCallbacksAndMessages(null);

        j.PlayerEngineImpl player = exoPlayer;
        StringBuilder builder = new StringBuilder("Release ").append(Integer.toHexString(System.identityHashCode(player)))
                .append(" [AndroidXMedia3/1.11.1] [").append(f.MediaUtil.DEVICE_DEBUG_INFO).append("] [");
        HashSet registeredModules = c.MediaLibraryInfo.registeredModules;
        String modules;
        synchronized (c.MediaLibraryInfo.class) {
            modules = c.MediaLibraryInfo.registeredModulesString;
        }
        f.MediaLog.i("ExoPlayerImpl", builder.append(modules).append("]").toString());
        player.verifyApplicationThread();
        player.audioFocusManager.release();
        player.wakeLockManager.b(false);
        player.wifiLockManager.a(false);
        d1.DeviceIdRegistration deviceIdRegistration = player.deviceIdRegistration;
        // Unregistering needs API 34 and a context still reachable through the weak reference;
        // otherwise the step is skipped.
        if (deviceIdRegistration != null && Build.VERSION.SDK_INT >= 34) {
            Context context = (Context) ((WeakReference) deviceIdRegistration.context).get();
            if (context != null) {
                context.unregisterDeviceIdChangeListener((ActionConsumer) deviceIdRegistration.listener);
            }
        }

        f.ListenerRegistration listenerRegistration = player.listenerRegistration;
        listenerRegistration.handler.handler.removeCallbacksAndMessages(null);
        j.PlayerEngineImpl owner = listenerRegistration.player;
        f.RegistrationListener registeredListener = listenerRegistration.listener;
        owner.verifyApplicationThread();
        f.ListenerSet listeners = owner.listeners;
        if (listeners.throwsWhenUsingWrongThread) {
            d.MediaAssertions.checkState(Thread.currentThread() == listeners.looperThread);
        }
        CopyOnWriteArraySet listenerHolders = listeners.listeners;
        // Only holders whose listener equals the registered one are marked released, flushed if
        // they still owe an iteration-finished event, and removed. Removing during the loop is
        // allowed because a CopyOnWriteArraySet iterator walks a snapshot.
        for (f.ListenerHolder holder : (CopyOnWriteArraySet<f.ListenerHolder>) listenerHolders) {
            if (holder.listener.equals(registeredListener)) {
                f.IterationFinishedEvent flushCallback = listeners.iterationFinishedEvent;
                holder.released = true;
                if (flushCallback != null && holder.needsIterationFinishedEvent) {
                    holder.needsIterationFinishedEvent = false;
                    flushCallback.c(holder.listener, holder.flagsBuilder.build());
                }
                listenerHolders.remove(holder);
            }
        }

        // Ask the playback thread to release and wait for it.
        j.PlayerEngineInternal internalPlayer = player.internalPlayer;
        boolean releasedInTime;
        if (!internalPlayer.released && internalPlayer.playbackLooper.getThread().isAlive()) {
            internalPlayer.released = true;
            f.ConditionVariable releaseCondition = new f.ConditionVariable(internalPlayer.clock);
            internalPlayer.handler.obtainMessage(7, releaseCondition).sendToTarget();
            // block returns false when releaseTimeoutMs passes first. A playback thread that is
            // already released or dead counts as released in time.
            releasedInTime = releaseCondition.block(internalPlayer.releaseTimeoutMs);
        } else {
            releasedInTime = true;
        }
        // A late release still reports event 10 before listeners.release() is called.
        if (!releasedInTime) {
            player.listeners.sendEvent(10, new b.PlayerEvent(17));
        }
        player.listeners.release();
        player.applicationHandler.handler.removeCallbacksAndMessages(null);

        t.DefaultBandwidthMeter bandwidthMeter = player.bandwidthMeter;
        k.AnalyticsCollector analyticsCollector = player.analyticsCollector;
        CopyOnWriteArrayList bandwidthListeners = (CopyOnWriteArrayList) bandwidthMeter.eventDispatcher.listeners;
        // Removes only entries whose listener is this engine's analytics collector, marking each
        // one released.
        for (t.BandwidthListenerEntry entry : (CopyOnWriteArrayList<t.BandwidthListenerEntry>) bandwidthListeners) {
            if (entry.listener == analyticsCollector) {
                entry.released = true;
                bandwidthListeners.remove(entry);
            }
        }

        j.EnginePlaybackInfo playbackInfo = player.playbackInfo;
        // The final playback info is built in steps: an estimated position if sleeping for
        // offload, then state 1, a loading period equal to the playing one, the buffered position
        // set to the current position, and zero total buffered duration.
        if (playbackInfo.sleepingForOffload) {
            player.playbackInfo = playbackInfo.copyWithEstimatedPosition();
        }
        j.EnginePlaybackInfo idleInfo = j.PlayerEngineImpl.maskPlaybackState(player.playbackInfo, 1);
        player.playbackInfo = idleInfo;
        j.EnginePlaybackInfo resetInfo = idleInfo.copyWithLoadingMediaPeriodId(idleInfo.periodId);
        player.playbackInfo = resetInfo;
        resetInfo.bufferedPositionUs = resetInfo.positionUs;
        player.playbackInfo.totalBufferedDurationUs = 0L;

        k.AnalyticsCollector collector = player.analyticsCollector;
        f.SystemHandlerWrapper collectorHandler = collector.handler;
        collectorHandler.post(new d.TsPlayerRunnable(14, collector));
        Surface ownedSurface = player.ownedSurface;
        if (ownedSurface != null) {
            ownedSurface.release();
            player.ownedSurface = null;
        }
        ImmutableCollection emptyCues = e.CueGroup.EMPTY_TIME_ZERO;
        player.playerReleased = true;
        // For a non-empty timeline, checks that the current period uid is still in it; the uid,
        // timeline class and period count go into the failure message.
        if (!player.playbackInfo.timeline.isEmpty()) {
            j.EnginePlaybackInfo finalInfo = player.playbackInfo;
            boolean periodFound = finalInfo.timeline.getIndexOfPeriod(finalInfo.periodId.periodUid) != -1;
            Locale locale = Locale.US;
            Object[] args = new Object[3];
            j.EnginePlaybackInfo latestInfo = player.playbackInfo;
            args[0] = latestInfo.periodId.periodUid;
            args[1] = latestInfo.timeline.getClass().getName();
            args[2] = player.playbackInfo.timeline.getPeriodCount();
            d.MediaAssertions.checkState(String.format(locale, "periodUid %s not found in timeline %s with size %d", args), periodFound);
        }
    }

    public final void seekTo(int position) {
        // Negative positions are clamped, so seekTo(-500) targets 0 ms.
        seekTargetMs = Math.max(0, position);
        seeking = true;
        seekDataReady = false;
        seekGeneration++;
        seekFrameGeneration = -1;
        seekFrameTimeUs = -1;
        pendingSeekPositionUs = -1;
        seekStartTimeMs = SystemClock.elapsedRealtime();

        exoPlayer.w(false);
        // Removing before posting keeps at most one seekRunnable queued, however fast seeks
        // arrive.
        mainHandler.removeCallbacks(seekRunnable);
        mainHandler.post(seekRunnable);
    }

    public final void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        // While a seek waits for data, only the stored flag changes: the engine is not told and no
        // seek is finished.
        if (seeking && !seekDataReady) {
            return;
        }
        exoPlayer.w(playWhenReady);
        maybeFinishSeek();
    }

    public final void setVolume(float volume) {
        j.PlayerEngineImpl player = exoPlayer;
        player.verifyApplicationThread();
        // Volume is clamped to 0..1, so 1.5 becomes 1.0; a change goes to the internal thread as
        // message 32 and to listeners as event 22.
        float clamped = f.MediaUtil.constrainValue(volume, 0.0F, 1.0F);
        // Nothing is sent when the value matches the stored volume.
        if (player.volume == clamped) {
            return;
        }
        player.volume = clamped;
        player.internalPlayer.handler.obtainMessage(32, clamped).sendToTarget();
        player.listeners.sendEvent(22, new j.VolumeChangedEvent(clamped));
    }
}
