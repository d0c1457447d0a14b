package app.download;

import com.lannetra.videoload.DownloadActivity;

/**
 * Builds a key for a download item from its signature and its selection states.
 */
public final class DownloadLabelFormatter {

   public final DownloadActivity activity;

   public DownloadLabelFormatter(DownloadActivity activity) {
      this.activity = activity;
  }

  public String formatKey(DownloadRecord record) {
      int flags = DownloadActivity.NO_FLAGS;
      // The key changes when either selection state changes, even if the item's signature does
      // not.
      return this.activity.buildItemSignature(record) + ":" + this.activity.selectedIds.contains(record.id) + ":" + this.activity.dualSelectedIds.contains(record.id);
  }
}
