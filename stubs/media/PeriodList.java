// Stand-in for a piece of the outside media library: the periods of a playlist update.
package media;

import com.google.common.collect.ImmutableList;

public final class PeriodList {
    public final ImmutableList items;

    public PeriodList(ImmutableList items) {
        this.items = items;
    }

    public ImmutableList getItems() {
        return items;
    }
}
