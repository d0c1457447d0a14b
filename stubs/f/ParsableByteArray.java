// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// ParsableByteArray.
package f;

public final class ParsableByteArray {
    public final byte[] data;
    public int position;
    public final int limit;

    public ParsableByteArray(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
    }
}
