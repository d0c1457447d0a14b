// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// PlaybackException. Its callers read neither a message nor a code.
package c;

public class PlaybackException extends Exception {
}
