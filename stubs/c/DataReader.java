// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): DataReader.
package c;

import java.io.IOException;

public interface DataReader {
    /** Reads up to length bytes; -1 at the end of the input. */
    int read(byte[] buffer, int offset, int length) throws IOException;
}
