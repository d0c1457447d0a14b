// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// live configuration.
package c;

public final class z_2 {
    public z_2(y_2 builder) {
    }
}
