// Stand-in for a piece of the outside media library: follows the routed audio device.
package routing;

public final class HdmiAudioPlugBroadCastReceiverModel {
    /** The AudioRouting followed, or null. */
    public Object route;
    /** A ui.OutputHolder. */
    public Object outputHolder;
    /** An android Handler. */
    public Object handler;
}
