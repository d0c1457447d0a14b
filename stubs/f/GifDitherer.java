// Stand-in for a piece of the outside media library (shrunk and renamed): a ditherer choice for GIF
// frames. The stand-in writer maps colours straight to its palette, so it is only kept.
package f;

public final class GifDitherer {
    public final int kind;

    public GifDitherer(int kind) {
        this.kind = kind;
    }
}
