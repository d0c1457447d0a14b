/*
 * Closes a dialog on click and then runs an optional follow-up callback.
 */
package app.download;

import android.app.AlertDialog;
import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final int mode;
    public final AlertDialog dialog;
    public final Runnable onDismiss;

    public DismissClickListener(AlertDialog dialog, Runnable onDismiss, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.onDismiss = onDismiss;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        // onDismiss may be null, in which case the click only dismisses.
        if (onDismiss != null) {
            onDismiss.run();
        }
    }
}
