// Stand-in for a piece of the outside media library (shrunk and renamed): the shared colour
// quantizer of GIF frames. The stand-in writer uses a fixed palette, so it is only kept.
package o1;

public final class GifColorQuantizer {
    public static final GifColorQuantizer INSTANCE = new GifColorQuantizer();
}
