package tasks;

import app.download.TsIndex;

import audio.RunnableTask;

/**
 * Main-thread follow-up of a background load. Kind 9: the TS index of a ResourceHolder could not be
 * built, so its view goes on with the original player, as with a file that has no index.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;

    public CallbackTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                new RunnableTask(target, (TsIndex) null, 18).run();
        }
    }
}
