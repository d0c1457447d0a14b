// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// TrackOutput.CryptoData.
package x;

public final class CryptoData {
}
