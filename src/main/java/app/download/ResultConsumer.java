/*
 * Takes the GIF quality the user picked and starts ExportMarks.exportMarks for the stored record
 * with GIF mode on (true), passing onDone along.
 */
package app.download;

import android.app.Activity;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final Activity activity;
    public final DownloadRecord item;
    public final Runnable onDone;

    public ResultConsumer(Activity activity, DownloadRecord item, Runnable onDone) {
        this.activity = activity;
        this.item = item;
        this.onDone = onDone;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object quality) {
        ExportMarks.exportMarks(this.activity, this.item, this.onDone, true, (GifQuality) quality);
    }
}
