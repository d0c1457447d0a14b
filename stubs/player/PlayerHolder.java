// Stand-in for a piece of the outside media library: the player and the host of its media source
// events.
package player;

import q.PeriodId;
import source.MediaSourceCallback;

public final class PlayerHolder {
    public ExoPlayerImpl player;
    public Host host;

    public static final class Host {
        public SourceHandler sourceHandler;
    }

    public interface SourceHandler {
        void onPeriodReady(int windowIndex, PeriodId periodId, MediaSourceCallback callback);
    }
}
