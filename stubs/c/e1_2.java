// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): VideoSize.
package c;

public final class e1_2 {
    public final int a;
    public final int b;

    public e1_2(int width, int height) {
        a = width;
        b = height;
    }
}
