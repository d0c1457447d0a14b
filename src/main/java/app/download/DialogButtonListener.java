/*
 * Runs one of five button actions chosen by kind: loading a bookmark into the main WebView,
 * downloading a detected file, renaming a download record, opening the document picker, or playing
 * marks from a start position. Kinds 0 and 1 find their dialog in slot 0 of an AlertDialog array,
 * where it may still be null at click time, so that dismiss is guarded. The default kind holds the
 * dialog directly in item and dismisses it without a check.
 */
package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.lannetra.videoload.MainActivity;

/**
 * Shared click handler. kind decides the action and how target, item and extra are cast.
 */
public final class DialogButtonListener implements View.OnClickListener {

    public final Object target;
    public final Object item;
    public final Object extra;
    public final int kind;

    public DialogButtonListener(Object target, Object item, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.item = item;
        this.extra = extra;
    }

    /**
     * Builds a kind 1 listener. The dialogs go into extra.
     */
    public DialogButtonListener(MainActivity activity, AlertDialog[] dialogs, DownloadFileName item) {
        kind = 1;
        this.target = activity;
        this.extra = dialogs;
        this.item = item;
    }
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: {
                final MainActivity host = (MainActivity) target;
                final Bookmark bookmark = (Bookmark) item;
                final AlertDialog[] dialogs = (AlertDialog[]) extra;
                // Clearing the pending flag and removing the posted cache timeout before loadUrl
                // keeps that timeout from running after the user has picked a bookmark.
                host.distributionLoadPending = false;
                host.mainHandler.removeCallbacks(host.cacheTimeoutRunnable);
                host.webView.loadUrl(bookmark.url);
                Dialog dialog = dialogs[0];
                if (dialog != null) dialog.dismiss();
                return;
            }
            case 1: {
                final MainActivity host = (MainActivity) target;
                final AlertDialog[] dialogs = (AlertDialog[]) extra;
                final DownloadFileName item = (DownloadFileName) this.item;
                Dialog dialog = dialogs[0];
                // The dialog is closed before downloadVideo starts.
                if (dialog != null) dialog.dismiss();
                host.downloadVideo(item);
                return;
            }
            case 2: {
                final DownloadRecord record = (DownloadRecord) item;
                final String text = (String) extra;
                MediaUtils.renameDownload((Activity) target, record, text);
                return;
            }
            case 3: {
                final Uri uri = (Uri) item;
                final String mode = (String) extra;
                WindowUtils.openDocumentPicker((BaseActivity) target, uri, mode);
                return;
            }
            default: {
                final PlaybackMarks host = (PlaybackMarks) target;
                final AlertDialog dialog = (AlertDialog) item;
                final Size marks = (Size) extra;
                dialog.dismiss();
                // Any kind other than 0 to 3 lands here, so target must be a PlaybackMarks, item
                // an AlertDialog and extra a Size.
                host.startPlayingMarksFrom(marks.start);
                host.refreshUi();
            }
        }
    }
}
