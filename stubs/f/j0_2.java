// Stand-in for a piece of the outside media library (Media3's HandlerWrapper, shrunk and renamed).
package f;

import android.os.Handler;

public final class j0_2 {
    public final Handler a;

    public j0_2(Handler handler) {
        a = handler;
    }

    /** An empty message holder. */
    public static i0_2 c() {
        return new i0_2();
    }

    public i0_2 b(int what, Object obj) {
        i0_2 message = new i0_2();
        message.a = a.obtainMessage(what, obj);
        return message;
    }

    public i0_2 a(int what) {
        i0_2 message = new i0_2();
        message.a = a.obtainMessage(what);
        return message;
    }

    /** post */
    public boolean d(Runnable runnable) {
        return a.post(runnable);
    }
}
