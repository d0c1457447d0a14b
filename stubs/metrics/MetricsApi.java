// Stand-in for a piece of the outside media library: forwards events to the platform's playback
// metrics session.
package metrics;

import android.media.metrics.PlaybackSession;

public final class MetricsApi {
    public final PlaybackSession playbackSession;

    public MetricsApi(PlaybackSession playbackSession) {
        this.playbackSession = playbackSession;
    }
}
