package app.download;

import java.util.function.BooleanSupplier;

/**
 * Answers whether a long copy or merge should stop. Kind 2 stops once a PendingQueue has no
 * waiters left; any other kind stops when the MergeCallback's download is paused.
 */
public final class CancellableProgress implements BooleanSupplier {
    public final int kind;
    public final Object target;

    public CancellableProgress(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 2:
                return ((PendingQueue) this.target).isEmpty();
            default:
                return ((MergeCallback) this.target).isPaused();
        }
    }
}
