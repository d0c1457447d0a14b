// Stand-in for a piece of the outside media library: holds the audio sink's output (an
// output.RouteHolder).
package ui;

public final class OutputHolder {
    public Object output;
}
