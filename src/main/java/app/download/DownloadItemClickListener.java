/*
 * Handles a tap on a download entry, choosing the action from the activity's current state.
 * Multi-select toggles the entry, and dual mode picks up to two playable entries. Otherwise the
 * constructor's selectionMode flag decides between opening the file and opening its source site.
 * The checks run in that order, so multi-select takes precedence over dual mode.
 */
package app.download;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.VideoPlayerActivity;

import java.util.Locale;
import java.util.Set;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final DownloadActivity activity;
    public final DownloadRecord item;
    public final boolean selectionMode;

    public DownloadItemClickListener(DownloadActivity activity, DownloadRecord item, boolean selectionMode) {
        this.activity = activity;
        this.item = item;
        this.selectionMode = selectionMode;
    }

    @Override
    public final void onClick(View v) {
        DownloadActivity activity = this.activity;
        DownloadRecord item = this.item;
        if (activity.isSelectionMode) {
            long id = item.id;
            java.util.HashSet<Long> set = activity.selectedIds;
            // Tapping toggles the id in or out of the selection, then the action buttons and
            // visible rows are refreshed to match.
            if (set.contains(id)) {
                set.remove(id);
            } else {
                set.add(id);
            }
            activity.updateActionButtons();
            activity.refreshVisibleSelection();
        } else if (activity.isDualMode) {
            Set<Long> selected = activity.dualSelectedIds;
            if (!MediaUtils.isFileAvailable(activity, item)) {
                Toast.makeText(activity, R.string.missing_source_cannot_dual_play, Toast.LENGTH_SHORT).show();
            } else {
                // A selected entry is removed on tap, and a new one is added only while fewer than
                // two are picked, so a third pick is ignored. Reaching exactly two posts
                // DownloadActionTask mode 7 to the list view, which runs after this click returns.
                if (selected.contains(item.id)) {
                    selected.remove(item.id);
                } else if (selected.size() < 2) {
                    selected.add(item.id);
                }
                activity.refreshVisibleSelection();
                if (selected.size() == 2) {
                    activity.pagedListView.post(new DownloadActionTask(activity, 7));
                }
            }
        } else if (selectionMode) {
            if (!item.otherFile) {
                // Entries whose otherFile is false open in the built-in player by id. Other files
                // open in an external app through their content URI, and those without a URI only
                // get a toast naming their folder.
                activity.startActivity(new Intent(activity, VideoPlayerActivity.class).putExtra("download_id", item.id));
            } else {
                if (item.contentUri.isEmpty()) {
                    Toast.makeText(activity, activity.getString(R.string.open_file_in_directory,
                            MediaUtils.folderPathOf(item)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Files ending in .apk are sent with the package archive type whatever their
                // stored MIME type, and a missing type falls back to application/octet-stream. The
                // read grant lets the receiving app open the content URI, and any failure to start
                // it, such as no matching app, shows a toast.
                String mime = item.fileName.toLowerCase(Locale.US).endsWith(".apk") ? "application/vnd.android.package-archive" : item.mimeType;
                if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
                Intent openIntent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.contentUri), mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(openIntent);
                } catch (Exception e) {
                    Toast.makeText(activity, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            activity.openSourceSite(item);
        }
    }
}
