// Stand-in for a piece of the outside media library: the periods of a playlist update.
package media;

import j1.v0_2;

public final class PeriodList {
    public final v0_2 items;

    public PeriodList(v0_2 items) {
        this.items = items;
    }

    public v0_2 getItems() {
        return items;
    }
}
