// Stand-in for a piece of the outside media library: hands audio renderer events to a listener
// on the handler's thread.
package audio;

import android.os.Handler;

import java.util.function.Consumer;

public final class EventDispatcher {
    public final Handler handler;
    public final Consumer<Object> listener;

    public EventDispatcher(Handler handler, Consumer<Object> listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
