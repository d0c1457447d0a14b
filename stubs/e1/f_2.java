// Stand-in for a piece of the outside media library (Media3, shrunk and renamed). The shrinker gave
// one name to two classes, so it has both members: the TS payload-reader factory (a = flags, b =
// its second setting) and the player callback that IndexedTsPlayer holds (c_3 = the view it serves,
// c() = whether that view still counts).
package e1;

public class f_2 {
    public final int a;
    public final int b;
    public Object c_3;

    public f_2(int flags, int setting) {
        a = flags;
        b = setting;
    }

    public boolean c() {
        return c_3 != null;
    }
}
