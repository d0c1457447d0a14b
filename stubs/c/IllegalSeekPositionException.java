// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// IllegalSeekPositionException.
package c;

public final class IllegalSeekPositionException extends IllegalStateException {
}
