// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaMetadata;
// EMPTY is the empty one.
package c;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata();
}
