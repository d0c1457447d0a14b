package comparators;

import app.download.Size;

import java.util.Comparator;

/**
 * Orders mark ranges by their start, which a Size holds in width. Kind 4 is the marks order.
 */
public final class RangeComparator implements Comparator {
    public final int kind;

    public RangeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        return Integer.compare(((Size) first).start, ((Size) second).start);
    }
}
