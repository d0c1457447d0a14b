// Stand-in for a piece of the outside media library: a wrapped android Handler, as the player's
// listener queue names it.
package app.util;

import android.os.Handler;

public final class HandlerWrapper extends util.HandlerWrapper {
    public HandlerWrapper(Handler handler) {
        super(handler);
    }
}
