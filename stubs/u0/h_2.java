// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): a subtitle-parser
// factory; e is the one that parses none.
package u0;

public final class h_2 {
    public static final h_2 e = new h_2();
}
