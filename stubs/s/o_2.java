// Stand-in for a piece of the outside media library (Media3's track selector, shrunk and renamed):
// keeps its parameters.
package s;

public final class o_2 {
    public j_2 e = new j_2(new i_2(null));

    /** setParameters */
    public void k(j_2 parameters) {
        e = parameters;
    }
}
