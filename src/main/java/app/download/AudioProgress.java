package app.download;

/**
 * Progress of an HLS audio rendition, reported on top of the bytes its video session already holds.
 */
public final class AudioProgress implements MergeCallback {
    public final MergeCallback progress;
    public final HlsSession video;

    public AudioProgress(MergeCallback progress, HlsSession video) {
        this.progress = progress;
        this.video = video;
    }

    @Override
    public boolean isPaused() {
        return progress.isPaused();
    }

    @Override
    public void onProgress(long completed, long total, long bytes) {
        progress.onProgress(video.bytes + completed, total < 0 ? -1 : video.bytes + total, bytes);
    }
}
