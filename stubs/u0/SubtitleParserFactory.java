// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a subtitle-parser
// factory; UNSUPPORTED is the one that parses none.
package u0;

public final class SubtitleParserFactory {
    public static final SubtitleParserFactory UNSUPPORTED = new SubtitleParserFactory();
}
