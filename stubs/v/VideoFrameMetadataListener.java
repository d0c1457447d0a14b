// Stand-in for a piece of the outside media library (Media3, shrunk and renamed):
// VideoFrameMetadataListener, told of each video frame about to be shown.
package v;

import android.media.MediaFormat;

public interface VideoFrameMetadataListener {
    void a(long presentationTimeUs, long releaseTimeNs, c.Format format, MediaFormat mediaFormat);
}
