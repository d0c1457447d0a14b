/*
 * Attaches button handlers to an AlertDialog once it shows, for two dialogs that share this class.
 * The constructor chosen fixes the mode, and the Object fields hold different things in each mode.
 * In mode 0 they are the activity, URL field, bookmark and parent dialog. In mode 1 they are the
 * dismiss callback, store, save callback and owner activity. onShow casts them back to the types
 * its mode expects.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.lannetra.videoload.MainActivity;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object activity;
    public final AlertDialog dialog;
    public final EditText nameField;
    public final Object urlField;
    public final Object bookmark;
    public final Object editDialog;

    // Mode 0
    public DialogShowListener(AlertDialog dialog, AlertDialog editDialog, EditText nameField, EditText urlField, MainActivity activity, Bookmark bookmark) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.nameField = nameField;
        this.urlField = urlField;
        this.bookmark = bookmark;
        this.editDialog = editDialog;
    }

    // Mode 1
    public DialogShowListener(AlertDialog dialog, Runnable onDismiss, EditText nameField, Activity ownerActivity, VersatileHandler store, Runnable onSave) {
        this.mode = 1;
        this.dialog = dialog;
        // In mode 1 the fields are reused: activity holds onDismiss, editDialog the owner
        // activity, urlField the store and bookmark the onSave callback.
        this.activity = onDismiss;
        this.nameField = nameField;
        this.editDialog = ownerActivity;
        this.urlField = store;
        this.bookmark = onSave;
    }

    @Override
    public final void onShow(DialogInterface di) {
        switch (mode) {
            case 0: {
                MainActivity activity = (MainActivity) this.activity;
                EditText urlField = (EditText) this.urlField;
                Bookmark bookmark = (Bookmark) this.bookmark;
                AlertDialog editDialog = (AlertDialog) this.editDialog;
                // Mode 0 overrides only Save, so Cancel keeps AlertDialog's default dismiss.
                // Replacing the positive listener after show stops the automatic close, so an
                // invalid edit leaves the dialog open.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(
                                new BookmarkSaveClickListener(dialog, editDialog, nameField, urlField, activity, bookmark));
                break;
            }
            default: {
                Runnable onDismiss = (Runnable) this.activity;
                Activity ownerActivity = (Activity) this.editDialog;
                VersatileHandler store = (VersatileHandler) this.urlField;
                Runnable onSave = (Runnable) this.bookmark;
                // Mode 1 overrides both buttons: Cancel dismisses and then runs onDismiss, and
                // Save goes to PrivacyDialogListener with the name field, store and onSave.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setOnClickListener(new DismissClickListener(dialog, onDismiss, 1));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setOnClickListener(
                                new PrivacyDialogListener(nameField, ownerActivity, store, dialog, onSave));
                break;
            }
        }
    }
}
