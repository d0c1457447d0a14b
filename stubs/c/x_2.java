// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// clipping properties.
package c;

public final class x_2 {
    public final long a;

    public x_2(v_2 builder) {
        a = builder.a;
    }
}
