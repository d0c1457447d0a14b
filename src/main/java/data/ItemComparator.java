package data;

import app.download.StreamUrls;

import java.util.Comparator;

/**
 * Orders engine items so that the preferred one comes first. Kind 3: HLS variants, highest
 * bandwidth first.
 */
public final class ItemComparator implements Comparator<Object> {
    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (this.kind) {
            case 3:
                return Long.compare(((StreamUrls) second).bandwidth, ((StreamUrls) first).bandwidth);
            default:
                return 0;
        }
    }
}
