/*
 * Imports the URIs chosen in the document picker. It first collects storage keys from every
 * existing record whose file is still available. It then passes these keys, together with a shared
 * stats array, to a UriScanTask. That task walks each folder tree when the request code is 7305
 * and scans each single URI otherwise. Afterwards the global running flag is cleared and a
 * BackgroundTask carrying the stats is posted to the UI thread.
 */
package app.download;

import android.content.Context;
import android.net.Uri;

import data.VideoDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class MediaScanTask implements Runnable {

    public final LocalImportTask owner;
    public final Context context;
    public final boolean permissionsPersisted;
    public final LinkedHashSet uris;
    public final int requestCode;

    public MediaScanTask(LocalImportTask owner, Context context, boolean permissionsPersisted, LinkedHashSet uris, int requestCode) {
        this.owner = owner;
        this.context = context;
        this.permissionsPersisted = permissionsPersisted;
        this.uris = uris;
        this.requestCode = requestCode;
    }
    @Override
    public void run() {
        Context ctx = context;
        Set<Uri> selected = uris;
        int code = requestCode;
        int[] stats = new int[3];
        HashSet<String> knownKeys = new HashSet<>();
        LocalImportTask importTask = owner;
        for (DownloadRecord item : new VideoDatabase(ctx, 7).getAll()) {
            // A record whose file is gone adds no keys, so the media it pointed to is not counted
            // as already known.
            if (!MediaUtils.isFileAvailable(ctx, item)) continue;
            if (!item.importSource.isEmpty()) knownKeys.add(item.importSource);
            if (!item.contentUri.isEmpty()) knownKeys.add(MediaUtils.storageKey(ctx, Uri.parse(item.contentUri)));
            if (!item.localPath.isEmpty()) knownKeys.add(MediaUtils.storageKey(ctx, Uri.fromFile(new File(item.localPath))));
        }
        UriScanTask scanner = new UriScanTask(importTask, ctx, knownKeys, stats, permissionsPersisted);
        try {
            for (Uri selection : selected) {
                if (code == 7305) {
                    MediaUtils.scanTreeForVideos(ctx, selection, scanner);
                } else {
                    scanner.scanUri(selection);
                }
            }
        } catch (InterruptedException e) {
            importTask.cancelled = true;
        } catch (Exception e) {
            stats[1]++;
        } finally {
            // The flag is reset in finally, so it is cleared even when the scan throws, and this
            // happens before the result is posted.
            LocalImportTask.running.set(false);
        }
        importTask.activity.runOnUiThread(new BackgroundTask(importTask, ctx, stats, 0));
    }
}
