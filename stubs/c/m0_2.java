// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// PlaybackException.
package c;

public class m0_2 extends Exception {
    public final int a;

    public m0_2(String message, Throwable cause, int errorCode) {
        super(message, cause);
        a = errorCode;
    }
}
