// Stand-in for a piece of the outside media library (shrunk and renamed): player events by kind; 17
// tells the listeners that the release did not end in time.
package b;

import java.util.function.Consumer;

public final class PlayerEvent implements Consumer<Object> {
    public final int kind;

    public PlayerEvent(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object listener) {
        if (kind == 17) {
            ((c.PlayerListener) listener).onPlayerError(new c.PlaybackException());
        }
    }
}
