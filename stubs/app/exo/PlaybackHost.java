// Stand-in for a piece of the outside media library: forwards media source item events to the
// owner's listener.
package app.exo;

import app.source.Item;
import app.source.ItemHolder;
import app.source.ItemList;

public final class PlaybackHost {
    public final Owner owner;

    public PlaybackHost(Owner owner) {
        this.owner = owner;
    }

    public static final class Owner {
        public ItemEventListener eventListener;
    }

    public interface ItemEventListener {
        void onItemEvent(int windowIndex, Item item, ItemList items, ItemHolder holder, int kind);
    }
}
