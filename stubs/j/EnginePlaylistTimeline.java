// Stand-in for a piece of the outside media library (Media3's PlaylistTimeline, shrunk and
// renamed): one window and period per playlist entry.
package j;

import java.util.List;

public final class EnginePlaylistTimeline extends c.WindowTimeline {
    public final List items;
    /** The window count. */
    public final int windowCount;

    public EnginePlaylistTimeline(List items, q.DefaultShuffleOrder shuffleOrder) {
        this.items = items;
        windowCount = items.size();
    }

    @Override
    public boolean isEmpty() {
        return windowCount == 0;
    }

    /** The first window; -1 when empty. Nothing plays shuffled here, so the mode changes nothing. */
    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        return windowCount == 0 ? -1 : 0;
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        for (int i = 0; i < windowCount; i++) {
            if (((MediaSourceHolderSnapshot) items.get(i)).uid.equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getPeriodCount() {
        return windowCount;
    }

    @Override
    public Object getUidOfPeriod(int periodIndex) {
        return ((MediaSourceHolderSnapshot) items.get(periodIndex)).uid;
    }

    @Override
    public c.TimelinePeriod getPeriod(int periodIndex, c.TimelinePeriod period, boolean setIds) {
        MediaSourceHolderSnapshot item = (MediaSourceHolderSnapshot) items.get(periodIndex);
        period.uid = setIds ? item.uid : null;
        period.durationUs = item.mediaSource.durationUs();
        period.positionInWindowUs = 0;
        return period;
    }
}
