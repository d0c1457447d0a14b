package app.download;

/**
 * One favourite or history entry of the browser_data store.
 */
public final class Bookmark {
    public final String title;
    public final String url;
    public final long time;

    public Bookmark(String title, String url, long time) {
        this.title = title;
        this.url = url;
        this.time = time;
    }
}
