// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): request metadata;
// EMPTY is the empty one.
package c;

public final class RequestMetadata {
    public static final RequestMetadata EMPTY = new RequestMetadata();
}
