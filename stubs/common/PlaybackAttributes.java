// Stand-in for a piece of the outside media library: the audio attributes of playback.
package common;

public final class PlaybackAttributes {
}
