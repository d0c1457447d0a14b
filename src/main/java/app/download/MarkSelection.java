package app.download;

import java.util.ArrayList;

/** Collected marks together with the start and end of the span they cover. */
public final class MarkSelection {
    public final ArrayList<Long> marks = new ArrayList<>();
    /**
     * Both stay 0 until the collector sets them.
     */
    public int start;
    public int end;
}
