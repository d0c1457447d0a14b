// Stand-in for a piece of the outside media library (shrunk and renamed): the options of one GIF
// frame. a is the disposal method, b the frame delay in milliseconds, c the colour quantizer and
// d_3 the ditherer.
package f;

public final class l0_2 {
    public int a;
    public int b;
    public o1.j_2 c;
    public t0 d_3;

    public l0_2(int kind) {
    }
}
