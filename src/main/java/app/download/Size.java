package app.download;

/**
 * A range from start to end (in ms where it holds marks or clip parts); neither value is checked.
 */
public final class Size {
    public final int start;
    public final int end;

    public Size(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
