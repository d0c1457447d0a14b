// Stand-in for a piece of the outside media library (shrunk and renamed): the shared colour
// quantizer of GIF frames. The stand-in writer uses a fixed palette, so it is only kept.
package o1;

public final class j_2 {
    public static final j_2 a = new j_2();
}
