package app.download;

/**
 * A download stopped because it was paused or cancelled.
 */
public final class DownloadCancelledException extends Exception {
    public DownloadCancelledException() {
        super();
    }
}
