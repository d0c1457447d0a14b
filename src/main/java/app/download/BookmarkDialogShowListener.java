/*
 * Wires the buttons of a bookmark dialog and a separate trigger view once the dialog appears.
 * Cancel dismisses and then runs onCancel. Save hands the name field and onSave to
 * DialogClickHandler. The trigger passes the dialog, the store and both callbacks to
 * PrivacyDialogListener.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

public final class BookmarkDialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Runnable onCancel;
    public final Activity activity;
    public final EditText nameField;
    public final Runnable onSave;
    public final TextView trigger;
    public final VersatileHandler bookmarkList;

    public BookmarkDialogShowListener(AlertDialog dialog, Runnable onCancel, Activity activity, EditText nameField, Runnable onSave, TextView trigger, VersatileHandler bookmarkList) {
        this.dialog = dialog;
        this.onCancel = onCancel;
        this.activity = activity;
        this.nameField = nameField;
        this.onSave = onSave;
        this.trigger = trigger;
        this.bookmarkList = bookmarkList;
    }

    @Override
    public final void onShow(DialogInterface di) {
        AlertDialog dialog = this.dialog;
        Activity activity = this.activity;
        EditText nameField = this.nameField;
        Runnable onSave = this.onSave;
        Runnable onCancel = this.onCancel;
        TextView trigger = this.trigger;
        VersatileHandler bookmarkList = this.bookmarkList;
        
        // AlertDialog buttons exist only after the dialog is shown, and replacing their click
        // listeners here bypasses the automatic dismiss, so each handler decides when the dialog
        // closes.
        dialog.getButton(android.app.Dialog.BUTTON_NEGATIVE)
                .setOnClickListener(new DismissClickListener(dialog, onCancel, 0));
        
        dialog.getButton(android.app.Dialog.BUTTON_POSITIVE)
                .setOnClickListener(new DialogClickHandler(activity, nameField, dialog, onSave));
        
        trigger.setOnClickListener(
                new PrivacyDialogListener(dialog, activity, bookmarkList, onSave, onCancel));
    }
}
