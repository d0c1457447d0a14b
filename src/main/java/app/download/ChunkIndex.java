package app.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import comparators.RangeComparator;

/**
 * entries holds Size ranges for the range methods and u0.a_2 items for the interface methods. Each
 * side casts every element, so one instance should use only one side.
 */
public final class ChunkIndex implements r.a_2 {

    public final ArrayList entries;

    public ChunkIndex(int kind) {
        switch (kind) {
            case 1:
                this.entries = new ArrayList();
                break;
            default:
                this.entries = new ArrayList();
                break;
        }
    }

    /**
     * Reads "start:end;" pairs; a null input gives an empty index. Malformed pairs and
     * non-integers are skipped. "0:500;600:700;" keeps only 0..500, since 600..700 is under 300.
     */
    public static ChunkIndex parseRanges(String text) {
        ChunkIndex index = new ChunkIndex(0);
        if (text != null) {
            for (String pair : text.split(";")) {
                String[] bounds = pair.split(":");
                if (bounds.length == 2) {
                    try {
                        index.addRange(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]));
                    } catch (NumberFormatException unused) {
                    }
                }
            }
        }
        return index;
    }

    @Override
    public j1.g0_2 a(long timeUs) {
        int insertIndex = findInsertIndex(timeUs);
        if (insertIndex == 0) {
            return j1.v0_2.h;
        }
        u0.a_2 group = (u0.a_2) this.entries.get(insertIndex - 1);
        long endTimeUs = group.d;
        if (endTimeUs == -9223372036854775807L || timeUs < endTimeUs) {
            return group.a;
        }
        return j1.v0_2.h;
    }

    @Override
    public boolean b(u0.a_2 group, long timeUs) {
        long startTimeUs = group.b;
        d.j_2.e(startTimeUs != -9223372036854775807L);
        boolean changesShownCues = startTimeUs <= timeUs && (group.d == -9223372036854775807L || timeUs < group.d);
        ArrayList groups = this.entries;
        for (int index = groups.size() - 1; index >= 0; index--) {
            if (startTimeUs >= ((u0.a_2) groups.get(index)).b) {
                groups.add(index + 1, group);
                return changesShownCues;
            }
            if (((u0.a_2) groups.get(index)).b <= timeUs) {
                changesShownCues = false;
            }
        }
        groups.add(0, group);
        return changesShownCues;
    }

    @Override
    public long c(long timeUs) {
        ArrayList groups = this.entries;
        if (groups.isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (timeUs < ((u0.a_2) groups.get(0)).b) {
            return ((u0.a_2) groups.get(0)).b;
        }
        for (int i = 1; i < groups.size(); i++) {
            u0.a_2 group = (u0.a_2) groups.get(i);
            long startTimeUs = group.b;
            if (timeUs < startTimeUs) {
                long previousEndTimeUs = ((u0.a_2) groups.get(i - 1)).d;
                return (previousEndTimeUs == -9223372036854775807L || previousEndTimeUs <= timeUs || previousEndTimeUs >= startTimeUs) ? startTimeUs : previousEndTimeUs;
            }
        }
        long lastEndTimeUs = ((u0.a_2) j1.q_2.g(groups)).d;
        if (lastEndTimeUs == -9223372036854775807L || timeUs >= lastEndTimeUs) {
            return Long.MIN_VALUE;
        }
        return lastEndTimeUs;
    }

    @Override
    public void clear() {
        this.entries.clear();
    }

    @Override
    public long d(long timeUs) {
        ArrayList groups = this.entries;
        if (groups.isEmpty() || timeUs < ((u0.a_2) groups.get(0)).b) {
            return -9223372036854775807L;
        }
        for (int i = 1; i < groups.size(); i++) {
            long startTimeUs = ((u0.a_2) groups.get(i)).b;
            if (timeUs == startTimeUs) {
                return startTimeUs;
            }
            if (timeUs < startTimeUs) {
                u0.a_2 group = (u0.a_2) groups.get(i - 1);
                long endTimeUs = group.d;
                return (endTimeUs == -9223372036854775807L || endTimeUs > timeUs) ? group.b : endTimeUs;
            }
        }
        u0.a_2 lastGroup = (u0.a_2) j1.q_2.g(groups);
        long lastEndTimeUs = lastGroup.d;
        return (lastEndTimeUs == -9223372036854775807L || timeUs < lastEndTimeUs) ? lastGroup.b : lastEndTimeUs;
    }

    @Override
    public void e(long timeUs) {
        int insertIndex = findInsertIndex(timeUs);
        if (insertIndex == 0) {
            return;
        }
        int i = insertIndex - 1;
        long endTimeUs = ((u0.a_2) this.entries.get(i)).d;
        if (endTimeUs != -9223372036854775807L && endTimeUs < timeUs) {
            i = insertIndex;
        }
        this.entries.subList(0, i).clear();
    }

    // Ranges shorter than 300 are ignored; overlapping ranges are merged.
    public boolean addRange(int start, int end) {
        // Start is clamped to 0, and the length is taken as a long to avoid int overflow.
        // addRange(-50, 200) becomes 0..200 and is rejected.
        int nStart = Math.max(0, start);
        if ((long) end - nStart < 300L) {
            return false;
        }
        Size newRange = new Size(nStart, end);
        ArrayList<Size> currentRanges = this.entries;
        currentRanges.add(newRange);
        currentRanges.sort(new RangeComparator(4));

        int i = 1;
        while (i < currentRanges.size()) {
            Size current = currentRanges.get(i - 1);
            Size next = currentRanges.get(i);

            // Touching ranges merge too: 0..400 and 400..900 become 0..900.
            if (next.start <= current.end) {

                currentRanges.set(i - 1, new Size(
                        current.start,
                        Math.max(current.end, next.end)
                ));
                currentRanges.remove(i);
            } else {
                i++;
            }
        }
        return true;
    }

    public List getRanges() {
        // Returns a read-only copy, so later addRange calls do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(this.entries));
    }

    /**
     * The trailing ';' is harmless to parseRanges, since split drops trailing empty strings.
     */
    public String serialize() {
        StringBuilder builder = new StringBuilder();
        for (Object item : this.entries) {
            Size range = (Size) item;
            builder.append(range.start)
                    .append(':')
                    .append(range.end)
                    .append(';');
        }
        return builder.toString();
    }

    /**
     * Linear scan for the first entry whose b is after timeUs; returns the size if there is none.
     */
    public int findInsertIndex(long timeUs) {
        int i = 0;
        while (true) {
            ArrayList groups = this.entries;
            if (i >= groups.size()) {
                return groups.size();
            }
            if (timeUs < ((u0.a_2) groups.get(i)).b) {
                return i;
            }
            i++;
        }
    }

    // First covered position at or after from, with range ends clipped to limit when it is positive; -1 if none.
    public int findGap(int from, int limit) {
        ArrayList ranges = this.entries;
        Iterator it = ranges.iterator();
        while (true) {
            if (!it.hasNext()) {
                return -1;
            }
            Size range = (Size) it.next();
            int end = range.end;
            if (limit > 0) {
                end = Math.min(end, limit);
            }
            int start = range.start;
            if (start < end) {
                if (from < start) {
                    return start;
                }
                if (from < end) {
                    return from;
                }
            }
        }
    }
}
