// Stand-in for a piece of the outside media library: delivers a holder's value on its thread.
package util;

public final class PostedUpdate implements Runnable {
    public final ValueHolder holder;
    public final Object value;
    public final int kind;

    public PostedUpdate(ValueHolder holder, Object value, int kind) {
        this.holder = holder;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        holder.pendingCount--;
        holder.lastValue = value;
    }
}
