// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): request metadata;
// a is the empty one.
package c;

public final class b0_2 {
    public static final b0_2 a = new b0_2();
}
