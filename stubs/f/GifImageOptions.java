// Stand-in for a piece of the outside media library (shrunk and renamed): the options of one GIF
// frame. a is the disposal method, b the frame delay in milliseconds, c the colour quantizer and
// d_3 the ditherer.
package f;

public final class GifImageOptions {
    public int a;
    public int b;
    public o1.GifColorQuantizer c;
    public GifDitherer d_3;

    public GifImageOptions(int kind) {
    }
}
