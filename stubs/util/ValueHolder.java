// Stand-in for a piece of the outside media library: a value changed on one thread and delivered
// to the thread of its handler (a HandlerWrapper).
package util;

public class ValueHolder {
    public final Object handler;
    public Object value;
    /** Updates posted and not yet delivered. */
    public int pendingCount;
    /** The last value delivered. */
    public Object lastValue;

    public ValueHolder(Object handler, Object value) {
        this.handler = handler;
        this.value = value;
    }
}
