// Stand-in for a piece of the outside media library (shrunk and renamed): a stateless helper
// reached through its shared instance.
package l;

public final class d_2 {
    public static final d_2 f_3 = new d_2();
}
