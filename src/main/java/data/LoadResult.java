package data;

import app.download.DownloadRecord;

import java.util.ArrayList;

/** One page of the download list, and whether another page follows it. */
public final class LoadResult {
    public final ArrayList<DownloadRecord> items;
    public final boolean hasMore;

    public LoadResult(ArrayList<DownloadRecord> items, boolean hasMore) {
        this.items = items;
        this.hasMore = hasMore;
    }
}
