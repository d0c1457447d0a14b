/*
 * Thin wrappers over MediaMetadataRetriever.getScaledFrameAtTime. getThumbnail takes the sync
 * frame nearest time 0 and scales it to fit within 320x180. getFrameAt takes the frame closest to
 * a given time in microseconds, scaled to the given size. The sync option is faster, while the
 * closest option decodes up to the exact frame.
 */
package app.download;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class VideoFrameUtils {
	public static Bitmap getThumbnail(android.media.MediaMetadataRetriever retriever) {
        return retriever.getScaledFrameAtTime(0,
            MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 320, 180);
    }
    public static Bitmap getFrameAt(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST, width, height);
    }
}
