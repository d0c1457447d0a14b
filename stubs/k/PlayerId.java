// Stand-in for a piece of the outside media library (Media3's PlayerId, shrunk and renamed); c is
// the unset one.
package k;

public final class PlayerId {
    public static final PlayerId c = new PlayerId("");

    public final String a;

    public PlayerId(String name) {
        a = name;
    }
}
