// Stand-in for a piece of the outside media library (Media3's MediaLoadData, shrunk and renamed).
// Its callers only pass it on.
package q;

public final class MediaLoadData {
}
