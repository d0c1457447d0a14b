// Stand-in for a piece of the outside media library (Media3's PlayerId, shrunk and renamed); UNSET is
// the unset one.
package k;

public final class PlayerId {
    public static final PlayerId UNSET = new PlayerId("");

    public final String name;

    public PlayerId(String name) {
        this.name = name;
    }
}
