// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): VideoSize.
package c;

public final class VideoSize {
    public final int width;
    public final int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
