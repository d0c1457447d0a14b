// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// ParsableByteArray.
package f;

public final class ParsableByteArray {
    public final byte[] a;
    public int b_3;
    public final int c;

    public ParsableByteArray(byte[] data, int limit) {
        a = data;
        c = limit;
    }
}
