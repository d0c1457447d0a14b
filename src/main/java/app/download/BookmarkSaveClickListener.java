/*
 * Validates and stores an edited bookmark when the edit dialog's Save button is pressed. It
 * normalises the URL and finds the bookmark in the shared favorites list by its URL from before
 * the edit. It then replaces the entry in place under the store's lock, closes the edit dialog and
 * its parent panel, and reopens the tabs dialog. Invalid input, or a bookmark no longer in the
 * list, leaves the dialog open and shows a toast.
 */
package app.download;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import java.util.ArrayList;

public final class BookmarkSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    public final EditText urlField;
    public final Bookmark bookmark;
    public final AlertDialog editDialog;
    public final AlertDialog parentDialog;

    /**
     * The first dialog argument is kept as the edit dialog and the second as the parent panel,
     * which may be null.
     */
    public BookmarkSaveClickListener(AlertDialog dialog, AlertDialog editDialog, EditText nameField, EditText urlField, MainActivity activity, Bookmark bookmark) {
        this.activity = activity;
        this.nameField = nameField;
        this.urlField = urlField;
        this.bookmark = bookmark;
        this.editDialog = dialog;
        this.parentDialog = editDialog;
    }

    @Override
    public final void onClick(View v) {
        MainActivity activity = this.activity;
        EditText nameField = this.nameField;
        EditText urlField = this.urlField;
        Bookmark bookmark = this.bookmark;
        AlertDialog editDialog = this.editDialog;
        AlertDialog parentDialog = this.parentDialog;
        
        String name = nameField.getText().toString().trim();
        String url = urlField.getText().toString().trim();
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://".concat(url);
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null || uri.getHost().trim().isEmpty()) {
            activity.showToast(activity.getString(R.string.enter_valid_url));
            return;
        }
        VersatileHandler bookmarkStore = activity.bookmarkStore;
        String originalUrl = bookmark.url;
        // Lookup, removal and insertion run under the store's lock, so the list cannot change
        // between finding the index and writing it back; the early return releases the lock.
        synchronized (bookmarkStore) {
            ArrayList<Bookmark> list = bookmarkStore.getFavorites();
            Bookmark existing = null;
            int index = -1;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).url.equals(originalUrl)) {
                    existing = list.get(i);
                    index = i;
                    break;
                }
            }
            if (existing == null) {
                activity.showToast(activity.getString(R.string.bookmark_missing_refresh));
                return;
            }
            // The old entry goes first, then any entries NameMatchPredicate matches against the
            // new URL. The edited entry is reinserted near its old position and keeps its original
            // time. If the name is blank, the URL is used as the title. Math.min guards the index:
            // with the bookmark at index 5 of 6 entries, if the predicate removes one more, 4
            // remain, so it is inserted at index 4, the end.
            list.remove(index);
            list.removeIf(new NameMatchPredicate(url, 1));
            list.add(Math.min(index, list.size()),
                    new Bookmark(
                            name == null || name.trim().isEmpty()
                                    ? url
                                    : name.trim(),
                            url,
                            existing.time));
            bookmarkStore.saveEntries("favorites", list);
        }
        editDialog.dismiss();
        if (parentDialog != null) {
            parentDialog.dismiss();
        }
        activity.showToast(activity.getString(R.string.bookmark_updated));
        activity.showTabsDialog(false);
    }
}
