// Stand-in for a piece of the outside media library (shrunk and renamed): the options of one GIF
// frame: the disposal method, the frame delay in milliseconds, the colour quantizer and the
// ditherer.
package f;

public final class GifImageOptions {
    public int disposalMethod;
    public int delay;
    public o1.GifColorQuantizer colorQuantizer;
    public GifDitherer ditherer;

    public GifImageOptions(int kind) {
    }
}
