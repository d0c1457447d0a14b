// Stand-in for a piece of the outside media library: the parsable byte array, as the Matroska
// reader names it.
package base;

public final class ParsableBuffer extends util.ParsableBuffer {
    public ParsableBuffer(int limit) {
        super(new byte[limit], limit);
    }
}
