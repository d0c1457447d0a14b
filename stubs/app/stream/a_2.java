// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): one of the
// exceptions an extractor read may throw.
package app.stream;

import java.io.IOException;

public class a_2 extends IOException {
}
