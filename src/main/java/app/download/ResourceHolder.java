package app.download;

import c0.ActivityHost;

public final class ResourceHolder {
    /**
     * Volatile, so a value written on one thread is visible to readers on others without a lock.
     */
    public volatile ActivityHost cache;
    public PendingQueue queue;
}
