/*
 * Watches rendered frames so the player can tell when a seek has produced its first frame on
 * screen. It stores that frame's time and the seek generation read when the callback ran.
 */
package app.download;

import android.media.MediaFormat;

import c.Format;
import v.VideoFrameMetadataListener;

public final class PresentationTimeListener implements VideoFrameMetadataListener {
    public final IndexedTsPlayer player;

    public PresentationTimeListener(IndexedTsPlayer player) {
        this.player = player;
    }

    @Override
    public final void a(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        IndexedTsPlayer player = this.player;
        int frameGeneration = player.seekGeneration;
        long target = player.pendingSeekPositionUs;
        // Record the first frame rendered within 250 ms after the pending seek target.
        if (target >= 0 && presentationTimeUs >= target && presentationTimeUs <= target + 250_000L) {
            player.seekFrameTimeUs = presentationTimeUs;
            player.seekFrameGeneration = frameGeneration;
        }
    }
}
