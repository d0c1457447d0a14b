package app.media;

import app.download.StatusCallback;

/**
 * Status sink for an import that runs under its own progress display (kind 15: the export of
 * marked parts); the per-file import status is not shown.
 */
public final class DashLog implements StatusCallback {
    public final int kind;

    public DashLog(int kind) {
        this.kind = kind;
    }

    @Override
    public void onStatus(String title, long activeCount) {
    }
}
