// Stand-in for a piece of the outside media library (Media3's PlayerMessage, shrunk and renamed).
// The engine's one message target is its frame-metadata slot: sending a type 7 message puts the
// payload there.
package j;

import java.util.concurrent.atomic.AtomicReference;

public final class PlayerMessage {
    public final Object target;
    /** Sent: no field may change after. */
    public boolean isSent;
    public int type;
    public Object payload;

    public PlayerMessage(Object target) {
        this.target = target;
    }

    public PlayerMessage send() {
        d.MediaAssertions.checkState(!isSent);
        isSent = true;
        if (type == 7) {
            ((AtomicReference) target).set(payload);
        }
        return this;
    }
}
