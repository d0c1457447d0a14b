// Stand-in for a piece of the outside media library: which analytics listener call an event makes.
package app.analytics;

public final class EventAction {
    public final int kind;

    public EventAction(int kind) {
        this.kind = kind;
    }
}
