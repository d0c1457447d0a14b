package app.download;

import java.util.ArrayList;

public final class PendingQueue {
    public final ArrayList items = new ArrayList();

    /**
     * Read under PlaybackCache.lock. The ArrayList itself is not synchronized.
     */
    public final boolean isEmpty() {
        synchronized (PlaybackCache.lock) {
            return this.items.isEmpty();
        }
    }
}
