// Stand-in for a piece of the outside media library (Media3's PlaylistTimeline, shrunk and
// renamed): one window and period per playlist entry.
package j;

import java.util.List;

public final class EnginePlaylistTimeline extends c.WindowTimeline {
    public final List items;
    /** The window count. */
    public final int d;

    public EnginePlaylistTimeline(List items, q.DefaultShuffleOrder shuffleOrder) {
        this.items = items;
        d = items.size();
    }

    @Override
    public boolean p() {
        return d == 0;
    }

    /** The first window; -1 when empty. Nothing plays shuffled here, so the mode changes nothing. */
    public int a(boolean shuffleModeEnabled) {
        return d == 0 ? -1 : 0;
    }

    @Override
    public int b(Object uid) {
        for (int i = 0; i < d; i++) {
            if (((MediaSourceHolderSnapshot) items.get(i)).a.equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int o() {
        return d;
    }

    @Override
    public Object l(int periodIndex) {
        return ((MediaSourceHolderSnapshot) items.get(periodIndex)).a;
    }

    @Override
    public c.TimelinePeriod f(int periodIndex, c.TimelinePeriod period, boolean setIds) {
        MediaSourceHolderSnapshot item = (MediaSourceHolderSnapshot) items.get(periodIndex);
        period.a = setIds ? item.a : null;
        period.d = item.b.durationUs();
        period.e = 0;
        return period;
    }
}
