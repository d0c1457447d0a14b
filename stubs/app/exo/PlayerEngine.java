// Stand-in for a piece of the outside media library (Media3's ExoPlayer): the readable face of the
// player engine j.PlayerEngineImpl, as VideoTextureView uses it, with the engine's state: the
// playback info, the operations not yet acknowledged and the playback side.
package app.exo;

import android.view.Surface;

public abstract class PlayerEngine {
    public j.EnginePlaybackInfo playbackInfo;
    public int pendingOperationAcks;
    public j.PlayerEngineInternal internalPlayer;

    public abstract void verifyThread();

    public abstract void setVideoOutput(Surface surface);

    public abstract void notifySurfaceSize(int width, int height);

    /** Holds the shown frame while a seek looks for its target frame, or lets it go. */
    public abstract void setFrameHold(boolean hold);

    public abstract void setPlayWhenReady(boolean playWhenReady);

    /** In ms; Long.MIN_VALUE + 1 when unknown. */
    public abstract long getDuration();

    public abstract boolean isPlaying();

    public abstract void updatePlaybackInfo(PlaybackState info, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int ignored);
}
