// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a subtitle-parser
// factory; e is the one that parses none.
package u0;

public final class SubtitleParserFactory {
    public static final SubtitleParserFactory e = new SubtitleParserFactory();
}
