// Stand-in for a piece of the outside media library (Media3's PlayerId, shrunk and renamed); c is
// the unset one.
package k;

public final class j_2 {
    public static final j_2 c = new j_2("");

    public final String a;

    public j_2(String name) {
        a = name;
    }
}
