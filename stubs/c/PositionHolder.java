// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a position
// holder, also used as a clipping builder; a is the position.
package c;

public final class PositionHolder {
    public long position;
}
