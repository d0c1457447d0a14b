// Stand-in for a piece of the outside media library (Media3's PlaybackInfo): the readable face of
// j.EnginePlaybackInfo.
package app.exo;

import app.media.SpeedParams;

public abstract class PlaybackState {
    public SpeedParams playbackParameters;

    /** A copy with other playback parameters. */
    public abstract PlaybackState withPlaybackParameters(SpeedParams params);
}
