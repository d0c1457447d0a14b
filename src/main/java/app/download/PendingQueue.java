package app.download;

import java.util.ArrayList;

public final class PendingQueue {
    public final ArrayList<ResourceHolder> items = new ArrayList<>();

    /**
     * Read under PlaybackCache.pendingLoads. The ArrayList itself is not synchronized.
     */
    public final boolean isEmpty() {
        synchronized (PlaybackCache.pendingLoads) {
            return this.items.isEmpty();
        }
    }
}
