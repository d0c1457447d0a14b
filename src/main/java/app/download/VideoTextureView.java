/*
 * Plays a uri inside this TextureView. setVideoUri releases the previous source, joins or starts a
 * shared background load in PlaybackCache.pendingLoads, and calls prepareMediaPlayer, which builds
 * a player only once sourceProbed is set and a Surface exists. The surface callbacks attach and
 * detach the output of whichever player exists and reapply playWhenReady, and start, pause, seekTo
 * and setPlaybackSpeed are routed the same way. release bumps generation, clears all playback
 * state and leaves the AudioFocusHelper shared by views of the same Context.
 */
package app.download;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;

import callback.ActivityHost;
import audio.RunnableTask;
import app.exo.PlaybackState;
import app.exo.PlayerEngine;
import app.media.SpeedParams;
import app.player.PlayerController;
import ui.StateListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Plays `uri` on this TextureView through one of two paths: an IndexedTsPlayer when
 * `tsIndex` is set, otherwise a MediaPlayer. Both paths render only while a Surface
 * exists.
 */
public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public Uri uri;
    public Surface surface;
    public MediaPlayer mediaPlayer;
    public IndexedTsPlayer player;
    public TsIndex tsIndex;
    public MediaPlayer.OnInfoListener infoListener;
    public MediaPlayer.OnPreparedListener preparedListener;
    public MediaPlayer.OnErrorListener errorListener;
    public MediaPlayer.OnCompletionListener completionListener;
    /**
     * Cleared by release; MediaPlayer calls that need a prepared player (duration, start, seeking,
     * speed) are gated on it.
     */
    public boolean prepared;
    /**
     * Cleared by release; prepareMediaPlayer does nothing until it is true again.
     */
    public boolean sourceProbed;
    /**
     * Wanted play state, kept apart from the players so it survives a lost surface and is
     * reapplied when a new one arrives.
     */
    public boolean playWhenReady;
    /**
     * While a MediaPlayer seek to seekTarget is in flight, seeking is set; pendingSeek holds the
     * latest requested position, never negative.
     */
    public boolean seeking;
    public int seekTarget;
    public int pendingSeek;
    public int bufferedPercent;
    public int videoWidth;
    public int videoHeight;
    public boolean scaleToFill;
    /**
     * Incremented by each release and captured by the PlayerController of a new IndexedTsPlayer,
     * so a controller made for an earlier source carries an older value.
     */
    public int generation;
    /**
     * Applied to each new player of either kind in prepareMediaPlayer.
     */
    public float volume = 1f;
    public AudioFocusHelper audioFocusHolder;
    public MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    public StateListener listener;

    public VideoTextureView(BaseActivity activity) {
        super(activity);
        setSurfaceTextureListener(this);
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        // Each new SurfaceTexture gets a fresh Surface, which is attached to an existing
        // IndexedTsPlayer, used to create a player when none exists, or handed to the existing
        // MediaPlayer.
        surface = new Surface(st);
        if (player != null) {
            player.frameDrawn = false;
            PlayerEngine engine = player.exoPlayer;
            engine.verifyThread();
            engine.setVideoOutput(surface);
            engine.notifySurfaceSize(-1, -1);
            // A seek cut short by losing the surface is reissued to the same target.
            if (player.seeking) {
                player.seekTo(player.seekTargetMs);
            }
            player.setPlayWhenReady(playWhenReady);
        } else if (mediaPlayer == null) {
            prepareMediaPlayer();
        } else {
            mediaPlayer.setSurface(surface);
            // The MediaPlayer resumes only when prepared, wanted playing and not mid-seek.
            if (prepared && playWhenReady && !seeking) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        if (player != null) {
            // Playback is paused here, but the view's playWhenReady is kept, so
            // onSurfaceTextureAvailable resumes it on the next texture.
            player.setPlayWhenReady(false);
            player.frameDrawn = false;
            PlayerEngine engine = player.exoPlayer;
            engine.verifyThread();
            engine.setVideoOutput(null);
            engine.notifySurfaceSize(0, 0);
        }
        if (mediaPlayer != null) {
            if (prepared && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
        }
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself, after the Surface
        // wrapping it has been released.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture st) {
        if (player != null) {
            player.frameDrawn = true;
            // Finish a pending seek once a frame close to its target has been drawn.
            if (!player.released && player.seeking
                    && player.seekFrameGeneration == player.seekGeneration
                    && player.seekFrameTimeUs >= player.pendingSeekPositionUs
                    && player.pendingSeekPositionUs >= 0
                    && player.seekFrameTimeUs <= player.pendingSeekPositionUs + 250_000) {
                // E.g. target 10,000,000 us with a frame at 10,120,000 us lies inside the 250,000
                // us window, so the frame hold is lifted and play state restored; a frame at
                // 10,300,000 us leaves the seek pending.
                player.seekDataReady = true;
                player.pendingSeekPositionUs = -1;
                player.exoPlayer.setFrameHold(false);
                player.exoPlayer.setPlayWhenReady(player.playWhenReady);
                player.maybeFinishSeek();
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // With an unknown video or view size the default measurement is used.
        if (videoWidth <= 0 || videoHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float scaleX = viewWidth / (float) videoWidth;
        float scaleY = viewHeight / (float) videoHeight;
        // Keeps the aspect ratio: fit takes the smaller scale, fill the larger. E.g. 1920x1080
        // video in a 1080x1920 view gives scales 0.5625 and about 1.778, so fit measures 1080x608
        // and fill 3413x1920; each side is at least 1.
        float scale = scaleToFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        setMeasuredDimension(Math.max(1, Math.round(videoWidth * scale)), Math.max(1, Math.round(videoHeight * scale)));
    }

    public final int getDuration() {
        if (player != null) {
            long duration = player.exoPlayer.getDuration();
            // The value -9223372036854775807 is reported as 0, and others are capped at
            // Integer.MAX_VALUE ms so the int cast cannot wrap negative.
            return duration == -9223372036854775807L ? 0 : (int) Math.min(Integer.MAX_VALUE, duration);
        }
        // An unprepared MediaPlayer path reports 0.
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public final boolean isSeeking() { return seeking || (player != null && player.seeking); }

    public final boolean isPlaying() {
        // During a seek the wanted state is returned instead of the player's, since the
        // MediaPlayer is held paused while seeking.
        if (isSeeking()) return playWhenReady;
        if (!prepared) return false;
        return player != null ? player.exoPlayer.isPlaying() : mediaPlayer.isPlaying();
    }

    /**
     * Does nothing until the source is probed, with a uri and a surface, and with no player of
     * either kind. Repeated calls are therefore no-ops.
     */
    public final void prepareMediaPlayer() {
        if (!sourceProbed || uri == null || surface == null || mediaPlayer != null || player != null) return;
        if (tsIndex != null) {
            // A TsIndex selects the IndexedTsPlayer path, and its controller captures the current
            // generation.
            int gen = generation;
            player = new IndexedTsPlayer(
                getContext(),
                uri,
                surface,
                tsIndex,
                new PlayerController(this, gen)
            );
            player.setVolume(volume);
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        // Buffering progress restarts at 0 for each new MediaPlayer.
        bufferedPercent = 0;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        mp.setSurface(surface);
        mp.setVolume(volume, volume);
        mp.setOnPreparedListener(new PreparedHandler(1, this));
        mp.setOnSeekCompleteListener(new SeekCompleteHandler(1, this));
        mp.setOnBufferingUpdateListener(new BufferingListener(this));
        mp.setOnVideoSizeChangedListener(new VideoSizeListener(this));
        mp.setOnInfoListener(new InfoListener(1, this));
        mp.setOnCompletionListener(new CompletionListener(1, this));
        mp.setOnErrorListener(new ErrorListener(1, this));
        try {
            mp.setDataSource(getContext(), uri);
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            post(new RunnableTask(this, mp, 11));
        }
    }

    public final void setVideoUri(Uri uri) {
        // release detaches the old player and loader and clears sourceProbed, so the new source
        // has to be probed before playback.
        release();
        this.uri = uri;
        Context c = getContext();
        ResourceHolder holder = new ResourceHolder();
        holder.cache = new ActivityHost(4, this);
        Context ac = c.getApplicationContext();
        String u = uri.toString();
        HashMap pending = PlaybackCache.pendingLoads;
        // Requests for the same URI share one load group.
        synchronized (pending) {
            PendingQueue existing = (PendingQueue) pending.get(u);
            // An existing but empty group is not joined: a new group replaces it in the map and a
            // new MediaTask is started.
            if (existing != null && !existing.isEmpty()) {
                holder.group = existing;
                existing.items.add(holder);
            } else {
                PendingQueue group = new PendingQueue();
                holder.group = group;
                group.items.add(holder);
                pending.put(u, group);
                PlaybackCache.executor.execute(new MediaTask(ac, uri, u, group, 3));
            }
        }
        sourceLoader = holder;
        // If the texture is already available but no Surface exists yet, one is created here
        // instead of waiting for onSurfaceTextureAvailable.
        if (isAvailable() && surface == null) {
            surface = new Surface(getSurfaceTexture());
        }
        // Does nothing unless sourceProbed has become true again since release cleared it.
        prepareMediaPlayer();
    }

    public ResourceHolder sourceLoader;

    public final void pause() {
        // Cleared first so a later surface reattach does not resume playback.
        playWhenReady = false;
        if (player != null) player.setPlayWhenReady(false);
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.pause();
        if (audioFocusHolder != null) audioFocusHolder.releaseFocusIfIdle();
    }

    public final void release() {
        generation++;
        prepared = false;
        playWhenReady = false;
        seeking = false;
        pendingSeek = 0;
        sourceProbed = false;
        tsIndex = null;
        ResourceHolder loader = sourceLoader;
        if (loader != null) {
            // cache is cleared and the holder removed from its group under the same pendingLoads
            // lock that setVideoUri takes.
            synchronized (PlaybackCache.pendingLoads) {
                loader.cache = null;
                PendingQueue group = loader.group;
                if (group != null) {
                    group.items.remove(loader);
                }
            }
            sourceLoader = null;
        }
        if (player != null) { player.release(); player = null; }
        if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; }
        // This view leaves the shared helper; once no views remain, the helper is also dropped
        // from the per-Context map, so the next start creates a new one.
        if (audioFocusHolder != null) {
            HashSet views = audioFocusHolder.activeListeners;
            views.remove(this);
            audioFocusHolder.releaseFocusIfIdle();
            if (views.isEmpty()) {
                AudioFocusHelper.instances.remove(getContext());
            }
            audioFocusHolder = null;
        }
    }

    public final void seekTo(int ms) {
        // Negative targets clamp to 0; e.g. seekTo(-500) seeks to 0.
        pendingSeek = Math.max(0, ms);
        if (player != null) { player.seekTo(pendingSeek); return; }
        // With a MediaPlayer that is unprepared or already seeking, the request is only recorded
        // in pendingSeek.
        if (prepared && !seeking) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            seekTarget = pendingSeek;
            seeking = true;
            // The player is paused first so it does not play on during a SEEK_CLOSEST seek to the
            // exact frame.
            mediaPlayer.seekTo(seekTarget, MediaPlayer.SEEK_CLOSEST);
        }
    }

    public final void setPlaybackSpeed(float speed) {
        if (player != null) {
            PlayerEngine engine = player.exoPlayer;
            engine.verifyThread();
            SpeedParams current = engine.playbackInfo.playbackParameters;
            // Only speed changes and the current pitch is kept; when the parameters already match
            // nothing is sent. Otherwise a pending ack is counted, the params go to the internal
            // player's handler, and the visible playback info is updated at once.
            SpeedParams params = new SpeedParams(speed, current.pitch);
            engine.verifyThread();
            if (!engine.playbackInfo.playbackParameters.equals(params)) {
                PlaybackState state = engine.playbackInfo.withPlaybackParameters(params);
                engine.pendingOperationAcks++;
                engine.internalPlayer.handler.handler.obtainMessage(4, params).sendToTarget();
                engine.updatePlaybackInfo(state, 0, false, 5, -9223372036854775807L, -1);
            }
            return;
        }
        // The MediaPlayer path applies speed only once prepared; earlier calls are dropped.
        if (prepared) {
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
        }
    }

    public final void setVideoSize(int width, int height) {
        // Non-positive sizes are ignored, so a bad report does not replace a known size.
        if (width > 0 && height > 0) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    }

    public final void start() {
        // One AudioFocusHelper per Context is looked up or created, and this view is registered in
        // it.
        if (audioFocusHolder == null) {
            HashMap instances = AudioFocusHelper.instances;
            Context context = getContext();
            AudioFocusHelper helper = (AudioFocusHelper) instances.get(context);
            if (helper == null) {
                helper = new AudioFocusHelper(context);
                instances.put(context, helper);
            }
            helper.activeListeners.add(this);
            audioFocusHolder = helper;
        }
        AudioFocusHelper focus = audioFocusHolder;
        AudioManager audioManager;
        boolean ok;
        // Focus is requested only when the helper does not hold it; a null AudioManager counts as
        // granted.
        if (!focus.focusHeld && (audioManager = focus.audioManager) != null) {
            ok = audioManager.requestAudioFocus(focus.focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            focus.focusHeld = ok;
        } else {
            ok = true;
        }
        // When focus is refused nothing changes, and playWhenReady keeps its old value.
        if (ok) {
            playWhenReady = true;
            if (player != null) {
                // The IndexedTsPlayer plays only with a surface; without one,
                // onSurfaceTextureAvailable applies playWhenReady later.
                player.setPlayWhenReady(surface != null);
                return;
            }
            if (prepared) {
                // During a MediaPlayer seek the player is kept paused; an unprepared player only
                // records playWhenReady.
                if (seeking) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                } else if (surface != null) {
                    mediaPlayer.start();
                }
            }
        }
    }
}
