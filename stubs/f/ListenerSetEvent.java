// Stand-in for a piece of the outside media library (Media3's ListenerSet.Event, shrunk and
// renamed).
package f;

public interface ListenerSetEvent {
    void accept(Object listener);
}
