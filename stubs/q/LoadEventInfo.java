// Stand-in for a piece of the outside media library (Media3's LoadEventInfo, shrunk and renamed).
// Its callers only pass it on.
package q;

public final class LoadEventInfo {
}
