package app.download;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * The open button of the GIF folder dialog (kind 6): opens the folder in the system document
 * picker.
 */
public final class DeleteClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final Uri folderUri;
    public final String folderPath;
    public final int kind;

    public DeleteClickListener(Context context, Uri folderUri, String folderPath, int kind) {
        this.context = context;
        this.folderUri = folderUri;
        this.folderPath = folderPath;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WindowUtils.openDocumentPicker((Activity) context, folderUri, folderPath);
    }
}
