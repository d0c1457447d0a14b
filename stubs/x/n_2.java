// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): Extractor.
package x;

import java.io.IOException;

public interface n_2 {
    /** release */
    void a();

    /** Reads from the input; -1 at the end of the input. */
    int b(o_2 input, c.PositionHolder seekPosition) throws IOException;

    /** seek(position, timeUs) */
    void c(long position, long timeUs);

    /** sniff: whether the input looks like this extractor's format */
    boolean e(o_2 input) throws IOException;

    /** init */
    void f(p_2 output);
}
