// Stand-in for a piece of the outside media library (Media3's ListenerSet.Event, shrunk and
// renamed).
package f;

public interface h_2 {
    void accept(Object listener);
}
