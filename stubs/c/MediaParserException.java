// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): ParserException.
package c;

import java.io.IOException;

public class MediaParserException extends IOException {
}
