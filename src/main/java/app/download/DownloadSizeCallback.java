package app.download;

import android.app.ProgressDialog;

import com.lannetra.videoload.MainActivity;

import java.util.ArrayList;

/**
 * What the size probe hands back to the UI thread: the activity, its progress dialog and the
 * probed items. ConfigurableTask kind 10 shows the result.
 */
public final class DownloadSizeCallback {
    public final MainActivity activity;
    public final ProgressDialog dialog;
    public final ArrayList items;

    public DownloadSizeCallback(MainActivity activity, ProgressDialog dialog, ArrayList items) {
        this.activity = activity;
        this.dialog = dialog;
        this.items = items;
    }
}
