/*
 * Runs one of two actions for a bookmark in the list panel: mode 0 opens an edit dialog prefilled
 * with the bookmark's name and URL, and any other mode opens a delete confirmation. The edit
 * dialog's Save button starts with a null listener and is wired by DialogShowListener once the
 * dialog shows, which hands saving to BookmarkSaveClickListener. The panel's dialog in slot 0 of
 * its dialogs array is passed along so a successful save can close it as well.
 */
package app.download;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

public final class BookmarkActionRunnable implements Runnable {
    /**
     * 0 selects editing; every other value selects deletion.
     */
    public final int mode;
    public final BookmarkListView owner;
    public final Bookmark bookmark;

    public BookmarkActionRunnable(BookmarkListView owner, Bookmark bookmark, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.bookmark = bookmark;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The panel's activity is cast to MainActivity for its dp and createLabel helpers,
                // so a panel holding another activity type fails here with ClassCastException.
                DialogHolder panel = owner.dialogPanel;
                MainActivity activity = (MainActivity) panel.activity;
                // Slot 0 may be null; it is only passed on so it can be dismissed after a save.
                AlertDialog dialog = ((AlertDialog[]) panel.dialogs)[0];
                Bookmark bookmark = this.bookmark;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), 0);
                layout.addView(activity.createLabel(13, Color.rgb(91, 102, 120), activity.getString(R.string.name)));
                EditText nameField = new EditText(activity);
                nameField.setSingleLine(true);
                nameField.setText(bookmark.title);
                nameField.setSelectAllOnFocus(true);
                layout.addView(nameField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48)));
                TextView urlLabel = activity.createLabel(13, Color.rgb(91, 102, 120), activity.getString(R.string.website_url));
                LinearLayout.LayoutParams urlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                urlParams.setMargins(0, activity.dp(12), 0, 0);
                layout.addView(urlLabel, urlParams);
                EditText urlField = new EditText(activity);
                urlField.setSingleLine(true);
                // The URI variation gives a keyboard suited to typing web addresses.
                urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                urlField.setText(bookmark.url);
                urlField.setSelectAllOnFocus(true);
                layout.addView(urlField, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48)));
                AlertDialog editDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.edit_bookmark)
                        .setView(layout)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.save, null)
                        .create();
                // The show listener replaces the Save button's click handler once the buttons
                // exist, which stops AlertDialog's automatic dismiss so the save listener can keep
                // the dialog open on invalid input.
                editDialog.setOnShowListener(
                        new DialogShowListener(editDialog, dialog, nameField, urlField, activity, bookmark));
                editDialog.show();
                break;
            }
            default: {
                BookmarkListView owner = this.owner;
                Bookmark bookmark = this.bookmark;
                // Deletion is confirmed first: the bookmark title fills in the question text, and
                // only the confirm button acts, through DialogClickListener mode 0.
                new AlertDialog.Builder(owner.activity)
                        .setTitle(R.string.delete_bookmark)
                        .setMessage(owner.activity.getString(R.string.delete_bookmark_question, bookmark.title))
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm_delete, new DialogClickListener(owner, bookmark, 0))
                        .show();
                break;
            }
        }
    }
}
