/*
 * Adapts a Runnable to a dialog cancel listener, so cancelling the dialog runs the callback if one
 * was given.
 */
package app.download;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {

    public final int kind;
    public final Runnable callback;

    public CancelListener(Runnable callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The switch has only a default branch, so every kind behaves the same, and a null
        // callback makes cancel do nothing.
        switch (this.kind) {
            default: {
                Runnable callback = this.callback;
                if (callback != null) callback.run();
                break;
            }
        }
    }
}
