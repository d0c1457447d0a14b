package data;

import org.w3c.dom.Element;

import java.util.Comparator;

/**
 * Orders DASH elements so that the preferred one comes first. Kind 2: Representations, highest
 * bandwidth first; a missing or unreadable bandwidth counts as 0.
 */
public final class RangeComparator implements Comparator<Object> {
    public final int kind;

    public RangeComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (this.kind) {
            case 2:
                return Long.compare(bandwidth((Element) second), bandwidth((Element) first));
            default:
                return 0;
        }
    }

    public static long bandwidth(Element representation) {
        try {
            return Long.parseLong(representation.getAttribute("bandwidth").trim());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
