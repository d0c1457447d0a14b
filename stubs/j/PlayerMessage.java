// Stand-in for a piece of the outside media library (Media3's PlayerMessage, shrunk and renamed).
// The engine's one message target is its frame-metadata slot: sending a type 7 message puts the
// payload there.
package j;

import java.util.concurrent.atomic.AtomicReference;

public final class PlayerMessage {
    public final Object a;
    /** Sent: no field may change after. */
    public boolean f_3;
    public int c;
    public Object d_3;

    public PlayerMessage(Object target) {
        a = target;
    }

    public PlayerMessage b() {
        d.MediaAssertions.checkState(!f_3);
        f_3 = true;
        if (c == 7) {
            ((AtomicReference) a).set(d_3);
        }
        return this;
    }
}
