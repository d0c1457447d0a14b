// Stand-in for a piece of the outside media library: which analytics listener call an event makes.
package metrics;

public final class EventCallback {
    public final int kind;

    public EventCallback(int kind) {
        this.kind = kind;
    }
}
