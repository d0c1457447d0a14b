package f;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * A UI-thread update posted by a background job. Kind 2 shows an export's percentage in its
 * progress dialog.
 */
public final class ProgressUpdateRunnable implements Runnable {
    public final Activity activity;
    public final ProgressDialog dialog;
    public final int value;
    public final int kind;

    public ProgressUpdateRunnable(Activity activity, ProgressDialog dialog, int value, int kind) {
        this.activity = activity;
        this.dialog = dialog;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            default:
                dialog.setProgress(value);
        }
    }
}
