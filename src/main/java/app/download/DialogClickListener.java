/*
 * Dispatches a dialog button click to one of six actions chosen by kind. The fields first and
 * second hold a pair of objects that each branch casts back to the types it expects. Kind 0
 * removes a favorite, 1 opens two records in the dual player, 2 asks the download service to
 * toggle a record, 3 stores a chosen thread count, 4 clears the page's fragment and scroll, and
 * any other kind reports the privacy password as disabled and then runs a follow-up. If kind and
 * objects do not match, the click fails with ClassCastException.
 */
package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.DualVideoPlayerActivity;
import com.lannetra.videoload.MainActivity;

import java.util.ArrayList;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final KeyEvent.Callback first;
    public final Object second;

    public DialogClickListener(KeyEvent.Callback first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0: {
                BookmarkListView dialogContent = (BookmarkListView) this.first;
                Bookmark entry = (Bookmark) this.second;
                VersatileHandler bookmarks = dialogContent.bookmarks;
                String u = entry.url;
                // Holding the handler's lock across the read, filter and save keeps other code
                // that locks it from interleaving with this update.
                synchronized (bookmarks) {
                    java.util.ArrayList<Bookmark> f = bookmarks.getFavorites();
                    // removeIf drops every favorite the predicate built from this URL accepts, not
                    // only the first match.
                    f.removeIf(new NameMatchPredicate(u, 0));
                    bookmarks.saveEntries("favorites", f);
                }
                Toast.makeText(dialogContent.activity, R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                // Rebuilds from a fresh read after the lock is released, not from the local list
                // f.
                dialogContent.rebuildList(dialogContent.bookmarks.getFavorites());
                break;
            }
            case 1: {
                DownloadActivity activity = (DownloadActivity) this.first;
                ArrayList<DownloadRecord> pair = (ArrayList<DownloadRecord>) this.second;
                // The list needs at least two records: index 0 and index 1 become the two player
                // ids, and a shorter list throws IndexOutOfBoundsException.
                long first = pair.get(0).id;
                long second = pair.get(1).id;
                activity.exitDualMode(true);
                activity.startActivity(new Intent(activity, DualVideoPlayerActivity.class)
                        .putExtra("first_id", first)
                        .putExtra("second_id", second));
                break;
            }
            case 2: {
                DownloadActivity activity = (DownloadActivity) this.first;
                DownloadRecord r = (DownloadRecord) this.second;
                // Because startForegroundService is used, the service must promote itself to the
                // foreground soon after it receives this intent.
                activity.startForegroundService(new Intent(activity, DownloadService.class)
                        .setAction("com.lannetra.videoload.TOGGLE_DOWNLOAD")
                        .putExtra("download_id", r.id));
                break;
            }
            case 3: {
                MainActivity activity = (MainActivity) this.first;
                // which is the index of the tapped item, so the array must line up with the
                // dialog's items; with {1, 2, 4} and the third item tapped, which is 2 and 4 is
                // saved.
                int[] threadCounts = (int[]) this.second;
                activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                        .edit().putInt("download_threads", threadCounts[which]).apply();
                activity.showToast(activity.getString(R.string.thread_count_set, threadCounts[which]));
                dialog.dismiss();
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) this.first;
                WebView webView = (WebView) this.second;
                // The script replaces the current history entry with path and query only, dropping
                // any fragment, then scrolls both the window and the scrolling element to the top;
                // the result is not read.
                webView.evaluateJavascript("history.replaceState(null,'',location.pathname+location.search);window.scrollTo(0,0);if(document.scrollingElement)document.scrollingElement.scrollTop=0;", null);
                // Only the address bar text changes; the WebView is not sent to a new page here.
                activity.addressBar.setText("https://home.example/");
                break;
            }
            default: {
                Activity activity = (Activity) this.first;
                Runnable onDone = (Runnable) this.second;
                // The toast is queued first, then second, which must be a Runnable, runs.
                UiUtils.toast(activity, activity.getString(R.string.privacy_password_disabled));
                onDone.run();
                break;
            }
        }
    }
}
