// Stand-in for a piece of the outside media library: the executor shared by audio track releases.
package audio;

import java.util.concurrent.ExecutorService;

public final class ExecutorHolder {
    public static final Object sharedLock = new Object();
    public static int refCount;
    public static ExecutorService sharedExecutor;

    private ExecutorHolder() {
    }
}
