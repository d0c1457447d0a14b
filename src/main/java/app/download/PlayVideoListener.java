/*
 * Handles the two play buttons of a dialog. Both dismiss the dialog, reload the record whose id is
 * the parsed playback key, and either show a toast when it is absent or open the export dialog.
 * They differ only in the final flag passed to the export dialog: true for kind 0 and false for
 * any other kind.
 */
package app.download;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.cjcj.videoload.R;

import data.VideoDatabase;

public final class PlayVideoListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final PlaybackMarks playback;
    public final int kind;

    public PlayVideoListener(int kind, AlertDialog dialog, PlaybackMarks playback) {
        this.kind = kind;
        this.playback = playback;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        int kind = this.kind;
        Dialog dialog = this.dialog;
        PlaybackMarks playback = this.playback;

        switch (kind) {
            case 0:
                {
                    // The dialog is dismissed first, so it closes even when the record lookup
                    // fails.
                    dialog.dismiss();
                    VideoDatabase db = new VideoDatabase(playback.activity, 7);
                    // playback.key is parsed as the numeric record id for the lookup.
                    DownloadRecord item = db.findById(Long.parseLong(playback.key));
                    if (item == null) {
                        playback.showToast(R.string.cannot_play_video);
                    } else {
                        // Kind 0 passes true; the default branch below is identical apart from
                        // passing false.
                        ExportMarks.showExportDialog(playback.activity, item, new PlaybackMarksTask(playback, 1), true);
                    }
                }
                break;

            default:
                {
                    dialog.dismiss();
                    BaseActivity ctx = playback.activity;
                    VideoDatabase db = new VideoDatabase(ctx, 7);
                    DownloadRecord item = db.findById(Long.parseLong(playback.key));
                    if (item == null) {
                        playback.showToast(R.string.cannot_play_video);
                    } else {
                        ExportMarks.showExportDialog(playback.activity, item, new PlaybackMarksTask(playback, 1), false);
                    }
                }
                break;

        }
    }
}
