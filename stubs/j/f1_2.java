// Stand-in for a piece of the outside media library (Media3's PlaylistTimeline, shrunk and
// renamed): one window and period per playlist entry.
package j;

import java.util.List;

public final class f1_2 extends c.v0_2 {
    public final List items;
    public final q.d1_2 shuffleOrder;
    /** The window count. */
    public final int d;

    public f1_2(List items, q.d1_2 shuffleOrder) {
        this.items = items;
        this.shuffleOrder = shuffleOrder;
        d = items.size();
    }

    @Override
    public boolean p() {
        return d == 0;
    }

    /** The first window, in shuffle order when shuffling; -1 when empty. */
    public int a(boolean shuffleModeEnabled) {
        if (d == 0) {
            return -1;
        }
        return shuffleModeEnabled && shuffleOrder.b.length > 0 ? shuffleOrder.b[0] : 0;
    }

    @Override
    public int b(Object uid) {
        for (int i = 0; i < d; i++) {
            if (((z_2) items.get(i)).a.equals(uid)) {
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
        return ((z_2) items.get(periodIndex)).a;
    }

    @Override
    public c.t0 f(int periodIndex, c.t0 period, boolean setIds) {
        z_2 item = (z_2) items.get(periodIndex);
        period.a = setIds ? item.a : null;
        period.d = item.b.durationUs();
        period.e = 0;
        return period;
    }
}
