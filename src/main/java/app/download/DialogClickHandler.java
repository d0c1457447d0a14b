/*
 * Routes a dialog button click to one of two behaviours: finishing a delete, or checking a
 * privacy-lock password. The constructor that ran fixes the mode, and the generic fields are cast
 * back in onClick to the types that constructor took. In the password path the dialog stays open
 * after a wrong entry and closes only on a match.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;

/**
 * Mode 0 forwards a delete confirmation; mode 1 checks the privacy lock password.
 */
public final class DialogClickHandler
        implements View.OnClickListener {
    /**
     * Set only by the constructors: 0 by the delete one, 1 by the password one. onClick treats any
     * value other than 0 as the password case.
     */
    public final int mode;

    public final Activity activity;
    public final Object payload;
    public final AlertDialog dialog;
    public final Object action;

    public DialogClickHandler(AlertDialog dialog, DownloadActivity activity, ActionConsumer action, MarkSelection payload) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.payload = payload;
        this.action = action;
    }

    public DialogClickHandler(Activity activity, EditText payload, AlertDialog dialog, Runnable action) {
        this.mode = 1;
        this.activity = activity;
        this.payload = payload;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                DownloadActivity activity = (DownloadActivity) this.activity;
                AlertDialog dialog = this.dialog;
                MarkSelection payload = (MarkSelection) this.payload;
                ActionConsumer action = (ActionConsumer) this.action;
                DeleteHelper.finishDeletion(dialog, activity, action, payload);
                return;
            default:
                Context context = this.activity;
                EditText passwordInput = (EditText) this.payload;
                Dialog lockDialog = this.dialog;
                Runnable onUnlock = (Runnable) this.action;
                // The typed text must equal the stored "password" value exactly. On a mismatch a
                // toast is shown and the dialog stays open for another try.
                if (!context.getSharedPreferences("privacy_lock", android.content.Context.MODE_PRIVATE).getString("password", "").equals(passwordInput.getText().toString())) {
                    UiUtils.toast(context, context.getString(R.string.incorrect_password));
                    return;
                }
                // The unlocked flag is set before dismissing and before onUnlock runs, so the
                // callback already sees the unlocked state.
                UiUtils.unlocked = true;
                lockDialog.dismiss();
                onUnlock.run();
        }
    }
}
