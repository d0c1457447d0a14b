// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a position
// holder, also used as a clipping builder.
package c;

public final class PositionHolder {
    public long position;
}
