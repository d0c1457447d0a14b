package app.download;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import comparators.RangeComparator;

/**
 * entries holds Size ranges for the range methods and u0.CuesWithTiming items for the interface methods. Each
 * side casts every element, so one instance should use only one side.
 */
public final class ChunkIndex implements r.CuesResolver {

    public final ArrayList entries;

    public ChunkIndex(int i) {
        switch (i) {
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
    public static ChunkIndex parseRanges(String str) {
        ChunkIndex index = new ChunkIndex(0);
        if (str != null) {
            for (String str2 : str.split(";")) {
                String[] strArrSplit2 = str2.split(":");
                if (strArrSplit2.length == 2) {
                    try {
                        index.addRange(Integer.parseInt(strArrSplit2[0]), Integer.parseInt(strArrSplit2[1]));
                    } catch (NumberFormatException unused) {
                    }
                }
            }
        }
        return index;
    }

    @Override
    public ImmutableList getCuesAtTimeUs(long j) {
        int iFindInsertIndex = findInsertIndex(j);
        if (iFindInsertIndex == 0) {
            return ImmutableList.of();
        }
        u0.CuesWithTiming group = (u0.CuesWithTiming) this.entries.get(iFindInsertIndex - 1);
        long continuousStartTimeUs = group.endTimeUs;
        if (continuousStartTimeUs == -9223372036854775807L || j < continuousStartTimeUs) {
            return group.cues;
        }
        return ImmutableList.of();
    }

    @Override
    public boolean addCues(u0.CuesWithTiming group, long j) {
        long mediaTimeUs = group.startTimeUs;
        d.MediaAssertions.checkArgument(mediaTimeUs != -9223372036854775807L);
        boolean z = mediaTimeUs <= j && (group.endTimeUs == -9223372036854775807L || j < group.endTimeUs);
        ArrayList arrayList = this.entries;
        for (int size = arrayList.size() - 1; size >= 0; size--) {
            if (mediaTimeUs >= ((u0.CuesWithTiming) arrayList.get(size)).startTimeUs) {
                arrayList.add(size + 1, group);
                return z;
            }
            if (((u0.CuesWithTiming) arrayList.get(size)).startTimeUs <= j) {
                z = false;
            }
        }
        arrayList.add(0, group);
        return z;
    }

    @Override
    public long getNextCueChangeTimeUs(long j) {
        ArrayList arrayList = this.entries;
        if (arrayList.isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (j < ((u0.CuesWithTiming) arrayList.get(0)).startTimeUs) {
            return ((u0.CuesWithTiming) arrayList.get(0)).startTimeUs;
        }
        for (int i = 1; i < arrayList.size(); i++) {
            u0.CuesWithTiming group = (u0.CuesWithTiming) arrayList.get(i);
            long mediaTimeUs = group.startTimeUs;
            long continuousStartTimeUs = group.startTimeUs;
            if (j < mediaTimeUs) {
                long continuousStartTimeUs2 = ((u0.CuesWithTiming) arrayList.get(i - 1)).endTimeUs;
                return (continuousStartTimeUs2 == -9223372036854775807L || continuousStartTimeUs2 <= j || continuousStartTimeUs2 >= continuousStartTimeUs) ? continuousStartTimeUs : continuousStartTimeUs2;
            }
        }
        long continuousStartTimeUs3 = ((u0.CuesWithTiming) Iterables.getLast(arrayList)).endTimeUs;
        if (continuousStartTimeUs3 == -9223372036854775807L || j >= continuousStartTimeUs3) {
            return Long.MIN_VALUE;
        }
        return continuousStartTimeUs3;
    }

    @Override
    public void clear() {
        this.entries.clear();
    }

    @Override
    public long getPreviousCueChangeTimeUs(long j) {
        ArrayList arrayList = this.entries;
        if (arrayList.isEmpty() || j < ((u0.CuesWithTiming) arrayList.get(0)).startTimeUs) {
            return -9223372036854775807L;
        }
        for (int i = 1; i < arrayList.size(); i++) {
            long mediaTimeUs = ((u0.CuesWithTiming) arrayList.get(i)).startTimeUs;
            if (j == mediaTimeUs) {
                return mediaTimeUs;
            }
            if (j < mediaTimeUs) {
                u0.CuesWithTiming group = (u0.CuesWithTiming) arrayList.get(i - 1);
                long continuousStartTimeUs = group.endTimeUs;
                return (continuousStartTimeUs == -9223372036854775807L || continuousStartTimeUs > j) ? group.startTimeUs : continuousStartTimeUs;
            }
        }
        u0.CuesWithTiming lastGroup = (u0.CuesWithTiming) Iterables.getLast(arrayList);
        long continuousStartTimeUs2 = lastGroup.endTimeUs;
        return (continuousStartTimeUs2 == -9223372036854775807L || j < continuousStartTimeUs2) ? lastGroup.startTimeUs : continuousStartTimeUs2;
    }

    @Override
    public void discardCuesBeforeTimeUs(long j) {
        int iFindInsertIndex = findInsertIndex(j);
        if (iFindInsertIndex == 0) {
            return;
        }
        int i = iFindInsertIndex - 1;
        long continuousStartTimeUs = ((u0.CuesWithTiming) this.entries.get(i)).endTimeUs;
        if (continuousStartTimeUs != -9223372036854775807L && continuousStartTimeUs < j) {
            i = iFindInsertIndex;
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
            Size current = (Size) currentRanges.get(i - 1);
            Size next = (Size) currentRanges.get(i);

            // Touching ranges merge too: 0..400 and 400..900 become 0..900.
            if (next.width <= current.height) {

                currentRanges.set(i - 1, new Size(
                        current.width,
                        Math.max(current.height, next.height)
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
            builder.append(range.width)
                    .append(':')
                    .append(range.height)
                    .append(';');
        }
        return builder.toString();
    }

    /**
     * Linear scan for the first entry whose startTimeUs is after j; returns the size if there is
     * none.
     */
    public int findInsertIndex(long j) {
        int i = 0;
        while (true) {
            ArrayList arrayList = this.entries;
            if (i >= arrayList.size()) {
                return arrayList.size();
            }
            if (j < ((u0.CuesWithTiming) arrayList.get(i)).startTimeUs) {
                return i;
            }
            i++;
        }
    }

    // First covered position at or after i, with range ends clipped to i2 when it is positive; -1 if none.
    public int findGap(int i, int i2) {
        ArrayList arrayList = this.entries;
        Iterator it = arrayList.iterator();
        while (true) {
            if (!it.hasNext()) {
                return -1;
            }
            Size size = (Size) it.next();
            int iMin = size.height;
            if (i2 > 0) {
                iMin = Math.min(iMin, i2);
            }
            int i3 = size.width;
            if (i3 < iMin) {
                if (i < i3) {
                    return i3;
                }
                if (i < iMin) {
                    return i;
                }
            }
        }
    }
}
