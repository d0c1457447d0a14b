/*
 * Resolves the video from its content URI or local path, then reads its displayed size, rotation
 * and duration with MediaMetadataRetriever. The marked ranges are summed once for progress, then
 * walked a second time to grab, scale and encode frames into a GifEncoder over the output file.
 * Cancellation is checked before each frame, and the retriever is released on every exit.
 */
package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import util.Errors;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class LanguageUtils {

    /**
     * Writes the marked ranges as one animated GIF: a frame every quality.frameDelay ms, scaled
     * to at most quality.maxWidth wide. Ranges are cut at the end of the video.
     */
    public static void exportGif(Context context, DownloadRecord item, ChunkIndex marks, File output, GifQuality quality, ImportProgressReporter progress) throws IOException, InterruptedException {
        // An empty content URI means the video is addressed by its local file path; otherwise the
        // content URI is used.
        Uri uri = item.contentUri.isEmpty() ? Uri.fromFile(new File(item.localPath)) : Uri.parse(item.contentUri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            // Frames come back rotated: a video turned by 90 or 270 degrees is shown with width and height swapped.
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            boolean turned = "90".equals(rotation) || "270".equals(rotation);
            int videoWidth = Integer.parseInt(retriever.extractMetadata(turned ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(turned ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Missing metadata makes parseInt throw, and the finally block below still releases
            // the retriever.
            int durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Example: 1920x1080 at STANDARD (360) gives 360x203.
            int width = Math.min(quality.maxWidth, videoWidth);
            // The width is never more than the video's own width, so frames are only scaled down,
            // and the height is held at one pixel or more.
            int height = Math.max(1, Math.round((float) videoHeight * width / videoWidth));
            long totalMs = 0L;
            // Each range is cut at the video's end. A range starting past the end adds zero: 5000
            // to 12000 on a 10000 ms video adds 5000.
            for (Size range : (List<Size>) marks.getRanges()) {
                totalMs += Math.max(0, Math.min(range.end, durationMs) - range.start);
            }
            long doneMs = 0L;
            int frames = 0;
            // One pixel array sized to the output is reused for every frame.
            int[] pixels = new int[width * height];
            // Resources close in reverse order, so the encoder closes before the buffered stream.
            try (BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(output));
                    GifEncoder encoder = new GifEncoder(stream, width, height)) {
                for (Size range : (List<Size>) marks.getRanges()) {
                    // A range shorter than one frame delay still gets a frame at its start.
                    for (int timeMs = range.start; timeMs < Math.min(range.end, durationMs); timeMs += quality.frameDelay) {
                        FrameWriter.checkCancelled();
                        // The retriever takes microseconds, hence the factor of 1000.
                        Bitmap frame = VideoFrameUtils.getFrameAt(retriever, timeMs * 1000L, width, height);
                        // A frame that cannot be read is skipped, but time and progress still
                        // advance.
                        if (frame != null) {
                            // The scaled frame keeps the video's aspect ratio and can be a pixel off.
                            if (frame.getWidth() != width || frame.getHeight() != height) {
                                frame = Bitmap.createScaledBitmap(frame, width, height, true);
                            }
                            frame.getPixels(pixels, 0, width, 0, 0, width, height);
                            encoder.addFrame(quality.frameDelay, pixels);
                            frames++;
                        }
                        doneMs += quality.frameDelay;
                        // With totalMs 5000 and doneMs 2500 this reports 50. The floor of 1 avoids
                        // dividing by zero when no range has any length, and the cap holds 100 for
                        // the very end.
                        progress.updateCount((int) Math.min(99L, doneMs * 100L / Math.max(1L, totalMs)));
                    }
                }
            }
            // Runs after the encoder and stream are closed and counts only frames actually
            // encoded.
            if (frames == 0) {
                Errors.ioError("No video frames in selected ranges");
            }
            progress.updateCount(100);
        } finally {
            retriever.release();
        }
    }
}
