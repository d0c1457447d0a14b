// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): VideoSize.
package c;

public final class VideoSize {
    public final int a;
    public final int b;

    public VideoSize(int width, int height) {
        a = width;
        b = height;
    }
}
