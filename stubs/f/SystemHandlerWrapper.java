// Stand-in for a piece of the outside media library (Media3's HandlerWrapper, shrunk and renamed).
package f;

import android.os.Handler;

public final class SystemHandlerWrapper {
    public final Handler a;

    public SystemHandlerWrapper(Handler handler) {
        a = handler;
    }

    /** An empty message holder. */
    public static HandlerMessage c() {
        return new HandlerMessage();
    }

    public HandlerMessage b(int what, Object obj) {
        HandlerMessage message = new HandlerMessage();
        message.a = a.obtainMessage(what, obj);
        return message;
    }

    public HandlerMessage a(int what) {
        HandlerMessage message = new HandlerMessage();
        message.a = a.obtainMessage(what);
        return message;
    }

    /** post */
    public boolean d(Runnable runnable) {
        return a.post(runnable);
    }
}
