// Stand-in for a piece of the outside media library (Media3's MediaSourceHolder, shrunk and
// renamed): a source and its uid.
package j;

public final class MediaSourceHolder {
    public final q.ProgressiveMediaSource a;
    public final Object b = new Object();
    public final boolean c;

    public MediaSourceHolder(q.ProgressiveMediaSource source, boolean useLazyPreparation) {
        a = source;
        c = useLazyPreparation;
    }
}
