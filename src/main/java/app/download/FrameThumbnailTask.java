/*
 * Makes a JPEG thumbnail of a downloaded video in two stages, chosen by which constructor built
 * the task. State 0 checks that the ImageView is still attached and queues a state 1 copy on the
 * shared single-thread executor. State 1 grabs a frame, writes it under files/thumbnails, records
 * the path in the database and posts the bitmap back to the view.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import data.VideoDatabase;

import java.io.File;
import java.io.FileOutputStream;

public final class FrameThumbnailTask implements Runnable {
    /**
     * 0 for the attach-check stage and 1 for the frame-grab stage, fixed by the constructor used.
     */
    public final int state;

    public FrameThumbnailTask(ImageView view, DownloadRecord item, Context context) {
        state = 0;
        this.view = view;
        this.item = item;
        this.context = context;
    }

    public FrameThumbnailTask(DownloadRecord item, Context context, ImageView view) {
        state = 1;
        this.item = item;
        this.context = context;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.state) {
            case 0:
                ImageView view = this.view;
                // A view that is no longer attached gets no work queued.
                if (view.isAttachedToWindow()) {
                    BackgroundExecutor.executor.execute(new FrameThumbnailTask(this.item, this.context, view));
                    return;
                }
                return;
            default:
                DownloadRecord item = this.item;
                View thumbnailView = this.view;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                Bitmap frame = null;
                try {
                    Context context = this.context;
                    // A non-empty contentUri is used first; otherwise the frame is read from
                    // localPath.
                    if (!item.contentUri.isEmpty()) {
                        retriever.setDataSource(context, Uri.parse(item.contentUri));
                    } else {
                        retriever.setDataSource(item.localPath);
                    }
                    // From API 27 the frame comes from VideoFrameUtils.getThumbnail; older
                    // versions take the frame at time 0.
                    if (Build.VERSION.SDK_INT >= 27) {
                        frame = VideoFrameUtils.getThumbnail(retriever);
                    } else {
                        frame = retriever.getFrameAtTime(0L);
                    }
                    if (frame != null) {
                        File dir = new File(context.getFilesDir(), "thumbnails");
                        dir.mkdirs();
                        // Files are named by record id, so a new thumbnail for the same record
                        // overwrites the old file.
                        File outputFile = new File(dir, item.id + ".jpg");
                        try (FileOutputStream out = new FileOutputStream(outputFile)) {
                            frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        VideoDatabase db = new VideoDatabase(context, 7);
                        // The record is read again by id so only the thumbnail path is written
                        // onto the latest stored copy; if the record is gone by now, the file just
                        // written is deleted.
                        DownloadRecord currentItem = db.findById(item.id);
                        if (currentItem != null) {
                            currentItem.thumbnailPath = outputFile.getAbsolutePath();
                            db.save(currentItem);
                        } else {
                            outputFile.delete();
                        }
                        thumbnailView.post(new audio.RunnableTask(thumbnailView, frame, 13));
                        // The posted task now owns the bitmap, so it must not be recycled here.
                        frame = null;
                    }
                } catch (Exception th) {
                } catch (Throwable th) {
                    try {
                        retriever.release();
                    } catch (Exception th2) {
                    }
                    if (frame != null) {
                        frame.recycle();
                    }
                    throw th;
                }
                // The retriever is released on every path, and the bitmap is recycled only when it
                // was not handed to the view.
                try {
                    retriever.release();
                } catch (Exception th2) {
                }
                if (frame != null) {
                    frame.recycle();
                    return;
                }
                return;
        }
    }
    public final Context context;
    public final DownloadRecord item;
    public final ImageView view;

}
