/*
 * Attaches the privacy settings save handler after the dialog is shown, because AlertDialog
 * buttons exist only then. A listener set directly on the positive button replaces the builder's
 * automatic dismiss, so PrivacyDialogListener, given the activity, dialog, prefs, password field
 * and switch, decides whether the dialog closes.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

public final class SaveButtonShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Switch enabledSwitch;
    public final EditText passwordField;
    public final Activity activity; public final SharedPreferences prefs;

	
    public SaveButtonShowListener(Activity activity, AlertDialog dialog, SharedPreferences prefs,
							   EditText passwordField, Switch enabledSwitch) {
        this.dialog = dialog;
        this.enabledSwitch = enabledSwitch;
        this.passwordField = passwordField;
		this.activity = activity;
        this.prefs = prefs;
	}
    /**
     * Uses the stored dialog rather than the d parameter.
     */
    @Override public void onShow(DialogInterface d) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
					new PrivacyDialogListener(activity, dialog, prefs, passwordField, enabledSwitch));
        }	
}
