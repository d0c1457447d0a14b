// Stand-in for a piece of the outside media library (Media3's MediaSourceHolderSnapshot, shrunk and
// renamed): a playlist entry's uid and source.
package j;

public final class MediaSourceHolderSnapshot {
    public final Object uid;
    public final q.ProgressiveMediaSource mediaSource;

    public MediaSourceHolderSnapshot(Object uid, q.ProgressiveMediaSource source) {
        this.uid = uid;
        mediaSource = source;
    }
}
