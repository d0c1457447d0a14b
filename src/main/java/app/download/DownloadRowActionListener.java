/*
 * Handles clicks on a download row's buttons, with the action chosen by kind. The record is read
 * from the view holder at click time, so a recycled holder acts on the record it shows now. Kind 0
 * shows failure details with a retry button, kinds 1 and 2 hand the record to the activity for
 * delete and for opening its source site, and any other kind switches the row between waiting and
 * paused and sends the matching intent to the download service.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DownloadService;

import java.text.DateFormat;
import java.util.Date;

public final class DownloadRowActionListener implements View.OnClickListener {

    public final int kind;
    public final DownloadActivity activity;
    public final ItemViewHolder holder;

    public DownloadRowActionListener(DownloadActivity activity, ItemViewHolder holder, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0: {
                DownloadRecord r = this.holder.item;
                // Empty details, or details the activity reports as containing Chinese text, are
                // replaced by the generic failure text.
                String sec = (r.errorDetails.isEmpty() || this.activity.containsChinese(r.errorDetails))
                        ? this.activity.getString(R.string.default_download_failure_details)
                        : r.errorDetails;
                // errorAt is used as epoch milliseconds; zero or less means no time was recorded,
                // so no time line is added.
                if (r.errorAt > 0) sec += this.activity.getString(R.string.failure_time,
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(r.errorAt)));
                new AlertDialog.Builder(this.activity)
                        .setTitle(R.string.download_interruption_details)
                        .setMessage(sec)
                        .setNegativeButton(R.string.close, null)
                        .setPositiveButton(R.string.download_again, new DialogClickListener(this.activity, r, 2)).show();
                break;
            }
            case 1:
                this.activity.showDeleteDialog(this.holder.item);
                break;
            case 2:
                this.activity.openSourceSite(this.holder.item);
                break;
            default: {
                DownloadRecord r = this.holder.item;
                // true means the row will show waiting with a pause icon and the service gets
                // START_DOWNLOAD_NOW; false shows paused and sends TOGGLE_DOWNLOAD. For example, a
                // record the service has not queued gets true, and a record that is queued, not
                // active and whose status is not "queued" gets false.
                boolean paused = (!DownloadService.isQueued(r.id)
                        || DownloadService.activeIds.contains(r.id)
                        || "queued".equals(r.status));
                // Stores the chosen state under the record id; the catch below removes it if the
                // intent cannot be sent.
                this.activity.pausedStates.put(r.id, paused);
                this.holder.toggle.setImageResource(paused
                        ? R.drawable.ic_pause : R.drawable.ic_resume);
                this.holder.toggle.setContentDescription(this.activity.getString(
                        paused ? R.string.pause : R.string.resume));
                // Disables the toggle against repeat taps; nothing in this method enables it
                // again.
                this.holder.toggle.setEnabled(false);
                this.holder.status.setText(paused
                        ? R.string.waiting_to_download : R.string.paused);
                long id = r.id;
                // startForegroundService can throw a RuntimeException, such as
                // IllegalStateException when a foreground service start is not allowed, so the
                // optimistic row change is undone below.
                try {
                    this.activity.startForegroundService(paused
                            ? new Intent(this.activity, DownloadService.class)
                            .setAction("com.lannetra.videoload.START_DOWNLOAD_NOW")
                            .putExtra("download_id", id)
                            : new Intent(this.activity, DownloadService.class)
                            .setAction("com.lannetra.videoload.TOGGLE_DOWNLOAD")
                            .putExtra("download_id", id));
                } catch (RuntimeException ex) {
                    // Dropping the stored state and reloading the list lets the row show its
                    // stored status again.
                    this.activity.pausedStates.remove(r.id);
                    this.activity.reloadList();
                    Toast.makeText(this.activity, R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
