// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaItem.
package c;

/**
 * Public constructor stores parts as passed; Media3 builds MediaItem through its Builder.
 */
public final class MediaItem {
    public final String mediaId;
    public final ClippingProperties clippingConfiguration;
    public final LocalConfiguration localConfiguration;
    public final LiveConfiguration liveConfiguration;
    public final MediaMetadata mediaMetadata;
    public final RequestMetadata requestMetadata;

    public MediaItem(String id, ClippingProperties clipping, LocalConfiguration local, LiveConfiguration live, MediaMetadata metadata, RequestMetadata request) {
        mediaId = id;
        clippingConfiguration = clipping;
        localConfiguration = local;
        liveConfiguration = live;
        mediaMetadata = metadata;
        requestMetadata = request;
    }
}
