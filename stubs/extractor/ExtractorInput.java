// Stand-in for a piece of the outside media library: the input an extractor reads from.
package extractor;

public interface ExtractorInput extends c.DataReader {
    /** -1 when the length is not known. */
    long getLength();

    void readFully(byte[] target, int offset, int length);

    void skipFully(int length);
}
