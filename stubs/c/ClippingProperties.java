// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// clipping properties.
package c;

public final class ClippingProperties {
    public final long a;

    public ClippingProperties(PositionHolder builder) {
        a = builder.position;
    }
}
