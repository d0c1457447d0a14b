// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a media item's
// live configuration.
package c;

public final class LiveConfiguration {
    public LiveConfiguration(LiveConfigurationBuilder builder) {
    }
}
