// Stand-in for a piece of the outside media library: holds the analytics session of a player.
package player;

import k.AnalyticsCollector;

public final class PlaybackHolder {
    public final AnalyticsCollector session;

    public PlaybackHolder(AnalyticsCollector session) {
        this.session = session;
    }
}
