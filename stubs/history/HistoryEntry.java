// Stand-in for a piece of the outside media library: a playback info update from the playback
// thread.
package history;

public final class HistoryEntry {
    public final Object playbackInfo;
    public final int count;
    public final boolean updatePosition;
    public final long position;

    public HistoryEntry(Object playbackInfo, int count, boolean updatePosition, long position) {
        this.playbackInfo = playbackInfo;
        this.count = count;
        this.updatePosition = updatePosition;
        this.position = position;
    }
}
