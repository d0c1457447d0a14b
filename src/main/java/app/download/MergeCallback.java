/*
 * Polled for pausing and told completed, total and byte progress.
 */
package app.download;

public interface MergeCallback {
    boolean isPaused();

    void onProgress(long completed, long total, long bytes);
}
