// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): the live-
// configuration builder (no live settings).
package c;

public final class LiveConfigurationBuilder {
}
