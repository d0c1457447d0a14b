// Stand-in for a piece of the outside media library (Media3's MediaSourceHolder, shrunk and
// renamed): a source and its uid.
package j;

public final class MediaSourceHolder {
    public final q.ProgressiveMediaSource mediaSource;
    public final Object uid = new Object();
    public final boolean useLazyPreparation;

    public MediaSourceHolder(q.ProgressiveMediaSource source, boolean useLazyPreparation) {
        mediaSource = source;
        this.useLazyPreparation = useLazyPreparation;
    }
}
