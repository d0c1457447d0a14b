/*
 * Runs the stored ActionRunnable whenever a dialog this listener is set on is dismissed.
 */
package app.download;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public DismissListener(ActionRunnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.action.run();
    }
    public final ActionRunnable action;

}
