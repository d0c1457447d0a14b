package app.download;

/** Tag of a list row wrapper: the key and the item id the row was last bound with. */
public final class ViewTag {
    public final String key;
    public final long itemId;

    public ViewTag(String key, long itemId) {
        this.key = key;
        this.itemId = itemId;
    }
}
