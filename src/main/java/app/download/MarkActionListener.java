/*
 * Handles dialog clicks for playback marks, with kind choosing the action. Kind 0 reopens the
 * marks dialog, 1 clears and saves all marks, 2 shows the GIF folder dialog, and any other value
 * asks for confirmation first. The confirmation dialog points its buttons back to this class with
 * kinds 0 and 1, so cancelling returns to the marks dialog and confirming deletes.
 */
package app.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.BidiFormatter;
import android.widget.TextView;

import com.cjcj.videoload.R;

import java.io.File;

public final class MarkActionListener implements DialogInterface.OnClickListener {

    public final PlaybackMarks target;
    public final int kind;

    public MarkActionListener(PlaybackMarks playback, int kind) {
        this.target = playback;
        this.kind = kind;
    }
    public final void onClick(DialogInterface dialogInterface, int which) {
        PlaybackMarks player = this.target;
        int kind = this.kind;

        switch (kind) {
            case 0:
                player.showMarksDialog();
                break;

            case 1:
                {
                    // The list is cleared before saveMarks so that the empty state is what gets
                    // stored, and playingMarks is reset because no marks remain to play.
                    player.marks.entries.clear();
                    player.saveMarks();
                    player.playingMarks = false;
                    player.showToast(R.string.mark_deleted);
                    player.refreshUi();
                }
                break;

            case 2:
                {
                    // Shows the GIF folder; the path opens it when the folder exists.
                    Context ctx = player.activity;
                    String gifDir = GifExporter.GIF_DIRECTORY;
                    // This single check drives the extra message line, the positive button's
                    // enabled state and the clickable message below.
                    boolean isDirectory = new File(Environment.getExternalStorageDirectory(), gifDir).isDirectory();
                    // The ID "primary:" plus the folder path names that folder on the primary
                    // volume of the external storage documents provider.
                    Uri treeUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:".concat(gifDir));

                    // BidiFormatter wraps the path so it displays in order inside right-to-left
                    // text.
                    String msg = BidiFormatter.getInstance().unicodeWrap(gifDir) +
                            (isDirectory ?
                                    "" : "\n\n" + ctx.getString(R.string.gif_directory_empty));

                    AlertDialog dialog = new AlertDialog.Builder(ctx)
                            .setTitle(R.string.gif_directory)
                            .setMessage(msg)
                            .setPositiveButton(R.string.open_directory,
                                    new DeleteClickListener(ctx, treeUri,
                                            gifDir, 6))
                            .setNegativeButton(R.string.close, null)
                            .show();

                    // getButton returns a button only after show(), which is why this line follows
                    // it; the open button is disabled when the folder is absent.
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isDirectory);

                    TextView tv = dialog.findViewById(android.R.id.message);
                    // findViewById can return null, so the message is styled and made clickable
                    // only when it is found and the folder exists.
                    if (isDirectory && tv != null) {
                        tv.setTextColor(Color.rgb(37, 99, 235));
                        tv.setOnClickListener(new DialogButtonListener(ctx, treeUri, gifDir, 3));
                    }
                }
                break;

            default:
                {
                    // Shows the confirmation step; its negative button returns to the marks dialog
                    // instead of just closing.
                    new AlertDialog.Builder(player.activity)
                            .setTitle(R.string.delete_all_marks)
                            .setMessage(R.string.delete_all_marks_message)
                            .setNegativeButton(R.string.cancel, new MarkActionListener(player, 0))
                            .setPositiveButton(R.string.delete, new MarkActionListener(player, 1))
                            .show();
                }
                break;

        }
    }
}
