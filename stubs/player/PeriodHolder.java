// Stand-in for a piece of the outside media library: one media source of the playlist.
package player;

import common.Timeline;

public final class PeriodHolder {
    public Timeline timeline = Timeline.EMPTY;
}
