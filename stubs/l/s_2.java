// Stand-in for a piece of the outside media library (shrunk and renamed): the audio renderer's
// event dispatcher.
package l;

public final class s_2 {
    public final j.x_2 b;

    public s_2(j.x_2 listener) {
        b = listener;
    }
}
