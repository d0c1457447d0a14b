// Stand-in for a piece of the outside media library: the audio sink's output route.
package output;

public final class RouteHolder {
    public HdmiState hdmiState;
}
