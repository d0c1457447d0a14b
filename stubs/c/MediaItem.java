// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaItem.
package c;

public final class MediaItem {
    public final String a;
    public final ClippingProperties c;
    public final LocalConfiguration b;
    public final LiveConfiguration d;
    public final MediaMetadata e;
    public final RequestMetadata f;

    public MediaItem(String id, ClippingProperties clipping, LocalConfiguration local, LiveConfiguration live, MediaMetadata metadata, RequestMetadata request) {
        a = id;
        c = clipping;
        b = local;
        d = live;
        e = metadata;
        f = request;
    }
}
