/*
 * Click handler for the privacy-password dialogs, branching on the mode each constructor sets.
 * Mode 1 saves the switch state and password into the given SharedPreferences. Mode 2 closes the
 * current dialog and opens a keyword recovery dialog whose show listener receives the needed
 * objects. Mode 0 checks that keyword against recent history and favorites. On a match it clears
 * the password in the "privacy_lock" preferences and offers to set one again. UiUtils.unlocked
 * changes on success in modes 0 and 1.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import com.cjcj.videoload.R;

import java.util.ArrayList;
import java.util.Locale;

public final class PrivacyDialogListener implements View.OnClickListener {
    public final int mode;
    /**
     * VersatileHandler in modes 0 and 2, Switch in mode 1.
     */
    public final Object control;
    /**
     * EditText in modes 0 and 1, Runnable in mode 2.
     */
    public final Object input;
    public final Activity activity;
    /**
     * Runnable in modes 0 and 2, SharedPreferences in mode 1.
     */
    public final Object callback;
    public final AlertDialog dialog;

    public PrivacyDialogListener(EditText input, Activity activity, VersatileHandler control, AlertDialog dialog, Runnable callback) {
        this.mode = 0;
        this.input = input;
        this.activity = activity;
        this.control = control;
        this.dialog = dialog;
        this.callback = callback;
    }

    /**
     * Mode 2: input holds a Runnable passed on to the recovery dialog's cancel and show listeners,
     * and callback a Runnable passed to the show listener.
     */
    public PrivacyDialogListener(AlertDialog dialog, Activity activity, VersatileHandler control, Runnable callback, Runnable input) {
        this.mode = 2;
        this.dialog = dialog;
        this.activity = activity;
        this.control = control;
        this.callback = callback;
        this.input = input;
    }

    public PrivacyDialogListener(Activity activity, AlertDialog dialog, SharedPreferences callback, EditText input, Switch control) {
        this.mode = 1;
        this.control = control;
        this.input = input;
        this.activity = activity;
        this.callback = callback;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                EditText keywordField = (EditText) input;
                Activity host = activity;
                VersatileHandler control = (VersatileHandler) this.control;
                Dialog recoveryDialog = dialog;
                Runnable onComplete = (Runnable) callback;
                // The keyword is trimmed and lowercased. cleaned keeps only letters and digits,
                // walking by code point so surrogate pairs stay whole.
                String keyword = keywordField.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
                StringBuilder cleaned = new StringBuilder();
                for (int offset = 0; offset < keyword.length(); ) {
                    int codePoint = keyword.codePointAt(offset);
                    if (Character.isLetterOrDigit(codePoint)) {
                        cleaned.appendCodePoint(codePoint);
                    }
                    offset += Character.charCount(codePoint);
                }
                // Example: " Ab.cd-E " gives keyword "ab.cd-e" and normalized "abcde".
                String normalized = cleaned.toString().toLowerCase(Locale.ROOT);
                // Rejected when normalized has under four code points, is in
                // UiUtils.ignoredHostWords, contains "aivest", or is a substring of
                // "vdbaivestart". For example "a.b.c" fails on length.
                if (normalized.codePointCount(0, normalized.length()) < 4 || UiUtils.ignoredHostWords.contains(normalized) || normalized.contains("aivest") || "vdbaivestart".contains(normalized)) {
                    UiUtils.toast(host, host.getString(R.string.invalid_recovery_keyword));
                    return;
                }
                boolean matched = false;
                ArrayList<Bookmark> history = control.getHistory();
                // At most the first ten history entries are checked; favorites are searched in
                // full only when none of those matched.
                for (Bookmark item : history.subList(0, Math.min(10, history.size()))) {
                    // Matching uses the trimmed, lowercased keyword rather than the cleaned one,
                    // so any punctuation typed must also appear in the URL. Entries for which
                    // isHomeSiteHost is true never match.
                    if (!UiUtils.isHomeSiteHost(item.url) && item.url.toLowerCase(Locale.ROOT).contains(keyword)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    for (Bookmark item : control.getFavorites()) {
                        if (!UiUtils.isHomeSiteHost(item.url) && item.url.toLowerCase(Locale.ROOT).contains(keyword)) {
                            matched = true;
                            break;
                        }
                    }
                }
                if (!matched) {
                    UiUtils.toast(host, host.getString(R.string.recovery_website_not_matched));
                    return;
                }
                // On a match the lock is turned off and the password removed, and unlocked is set
                // before the result dialog opens.
                host.getSharedPreferences("privacy_lock", Context.MODE_PRIVATE).edit().putBoolean("enabled", false).remove("password").apply();
                UiUtils.unlocked = true;
                recoveryDialog.dismiss();
                // Set again hands the host to DialogActionListener mode 5; Keep disabled hands
                // onComplete to DialogClickListener.
                new AlertDialog.Builder(host).setTitle(R.string.verification_passed).setMessage(R.string.password_cleared_message).setPositiveButton(R.string.set_again, new DialogActionListener(5, host)).setNegativeButton(R.string.keep_disabled, new DialogClickListener(host, onComplete, 5)).show();
                break;

            case 1:
                Switch enabled = (Switch) this.control;
                EditText passwordField = (EditText) input;
                Context activityContext = activity;
                SharedPreferences prefs = (SharedPreferences) callback;
                Dialog dialog = this.dialog;
                boolean on = enabled.isChecked();
                String password = passwordField.getText().toString();
                // Turning the lock on with a blank or whitespace-only password is refused and the
                // dialog stays open. Otherwise the untrimmed password is saved, or null when the
                // lock is off.
                if (on && password.trim().isEmpty()) {
                    UiUtils.toast(activityContext, activityContext.getString(R.string.set_password_first));
                } else {
                    prefs.edit().putBoolean("enabled", on).putString("password", on ? password : null).apply();
                    // unlocked becomes false when the lock is turned on and true when it is turned
                    // off.
                    UiUtils.unlocked = !on;
                    dialog.dismiss();
                    UiUtils.toast(activityContext, activityContext.getString(on ? R.string.privacy_password_enabled : R.string.privacy_password_disabled));
                }
                break;

            default:
                Dialog previous = this.dialog;
                VersatileHandler store = (VersatileHandler) this.control;
                Runnable completion = (Runnable) callback;
                Runnable disabled = (Runnable) input;
                // The previous dialog closes before the recovery dialog is built, so the two never
                // show together.
                previous.dismiss();
                ViewGroup layout = UiUtils.createContainer(activity);
                layout.addView(UiUtils.createTextView(activity, activity.getString(R.string.password_recovery_explanation), 14, Color.rgb(73, 83, 101)), UiUtils.matchWidthParams(ViewGroup.LayoutParams.WRAP_CONTENT));
                final EditText recoveryInput = UiUtils.createTextField(activity, activity.getString(R.string.enter_website_keyword));
                ViewGroup.MarginLayoutParams recoveryParams = UiUtils.matchWidthParams(UiUtils.dp(activity, 50));
                recoveryParams.setMargins(0, UiUtils.dp(activity, 10), 0, 0);
                layout.addView(recoveryInput, recoveryParams);
                // Verify has a null listener here; DialogShowListener gets the dialog, the input
                // field, the store and both Runnables once it is shown.
                AlertDialog keywordDialog = new AlertDialog.Builder(activity).setTitle(R.string.recover_privacy_password).setView(layout).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.verify, null).create();
                keywordDialog.setOnCancelListener(new CancelListener(disabled, 1));
                keywordDialog.setOnShowListener(new DialogShowListener(keywordDialog, disabled, recoveryInput, activity, store, completion));
                keywordDialog.show();
                break;
        }
    }
}
