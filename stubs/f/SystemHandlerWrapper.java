// Stand-in for a piece of the outside media library (Media3's HandlerWrapper, shrunk and renamed).
package f;

import android.os.Handler;

public final class SystemHandlerWrapper {
    public final Handler handler;

    public SystemHandlerWrapper(Handler handler) {
        this.handler = handler;
    }

    /** An empty message holder. */
    public static HandlerMessage obtainSystemMessage() {
        return new HandlerMessage();
    }

    public HandlerMessage obtainMessage(int what, Object obj) {
        HandlerMessage message = new HandlerMessage();
        message.message = handler.obtainMessage(what, obj);
        return message;
    }

    public HandlerMessage obtainMessage(int what) {
        HandlerMessage message = new HandlerMessage();
        message.message = handler.obtainMessage(what);
        return message;
    }

    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }
}
