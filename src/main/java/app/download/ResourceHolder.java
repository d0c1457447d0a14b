/*
 * Holds a volatile ActivityHost, so a write to it is seen across threads, together with a
 * PendingQueue.
 */
package app.download;

import callback.ActivityHost;

public final class ResourceHolder {
    public volatile ActivityHost cache;
    public PendingQueue group;
}
