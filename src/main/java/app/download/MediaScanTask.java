package app.download;

import android.content.Context;
import android.net.Uri;

import data.VideoDatabase;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Imports the picked URIs in the background and posts the counts to the UI thread. Paths of
 * downloads whose files are available are collected first so existing files can be recognized.
 */
public final class MediaScanTask implements Runnable {

    public final LocalImportTask owner;
    public final Context context;
    public final boolean force;
    public final LinkedHashSet uris;
    public final int requestCode;

    public MediaScanTask(LocalImportTask owner, Context context, boolean isFiletype, LinkedHashSet uris, int requestCode) {
        this.owner = owner;
        this.context = context;
        this.force = isFiletype;
        this.uris = uris;
        this.requestCode = requestCode;
    }
    @Override
    public void run() {
        LocalImportTask o = owner;
        Context ctx = context;
        boolean isFiletype = force;
        Set<Uri> selected = uris;
        int code = requestCode;
        int[] stats = new int[3];
        HashSet<String> filetype = new HashSet<>();
        LocalImportTask scheduler = o;
        // Records whose file is unavailable add nothing. Empty fields are skipped.
        for (DownloadRecord item : new VideoDatabase(ctx, 7).getAll()) {
            if (!MediaUtils.isFileAvailable(ctx, item)) continue;
            if (!item.importSource.isEmpty()) filetype.add(item.importSource);
            if (!item.contentUri.isEmpty()) filetype.add(MediaUtils.storageKey(ctx, Uri.parse(item.contentUri)));
            if (!item.localPath.isEmpty()) filetype.add(MediaUtils.storageKey(ctx, Uri.fromFile(new File(item.localPath))));
        }
        UriScanTask executor = new UriScanTask(scheduler, ctx, filetype, stats, isFiletype);
        try {
            for (Uri selection : selected) {
                // 7305 is the tree request code from the picker. Other URIs are scanned one by
                // one.
                if (code == 7305) {
                    MediaUtils.scanTreeForVideos(ctx, selection, executor);
                } else {
                    executor.scanUri(selection);
                }
            }
        } catch (InterruptedException e) {
            scheduler.cancelled = true;
        } catch (Exception e) {
            stats[1]++;
        } finally {
            // Reset in finally so a new import can start even after a failure.
            LocalImportTask.running.set(false);
        }
        // The result is posted even after a cancel or an error.
        scheduler.activity.runOnUiThread(new BackgroundTask(scheduler, ctx, stats, 0));
    }
}
