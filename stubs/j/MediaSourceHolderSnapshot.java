// Stand-in for a piece of the outside media library (Media3's MediaSourceHolderSnapshot, shrunk and
// renamed): a playlist entry's uid and source.
package j;

public final class MediaSourceHolderSnapshot {
    public final Object a;
    public final q.ProgressiveMediaSource b;

    public MediaSourceHolderSnapshot(Object uid, q.ProgressiveMediaSource source) {
        a = uid;
        b = source;
    }
}
