// Stand-in for a piece of the outside media library (Media3's ConditionVariable, shrunk and
// renamed).
package f;

import java.time.Clock;

public final class ConditionVariable {
    private final Clock clock;
    private boolean open;

    public ConditionVariable(Clock clock) {
        this.clock = clock;
    }

    public synchronized void open() {
        open = true;
        notifyAll();
    }

    /** Waits until opened or timeoutMs have passed; whether it is open. */
    public synchronized boolean block(long timeoutMs) {
        long end = clock.millis() + timeoutMs;
        long left;
        try {
            while (!open && (left = end - clock.millis()) > 0) {
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return open;
    }
}
