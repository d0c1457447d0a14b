// Stand-in for a piece of the outside media library (shrunk and renamed): a bandwidth listener
// entry.
package t;

public final class c_2 {
    public final Object b;
    /** Released. */
    public boolean c;

    public c_2(Object listener) {
        b = listener;
    }
}
