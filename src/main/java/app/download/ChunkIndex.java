/*
 * Keeps one ordered list used in one of two ways. As ranges, it holds merged integer ranges that
 * can be parsed from and written to "start:end;" text, and findGap finds the first covered
 * position from a point. As cues, addCues inserts groups in startTimeUs order, and the query and
 * discard methods rely on that order to find the cues shown at a time and the nearest change
 * times. An end time of -9223372036854775807L is treated as open-ended throughout.
 */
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
     * Null gives an empty index. Pairs without exactly one ':' and non-numeric bounds are skipped.
     * For "0:500;1000:1200;" the second range is only 200 long and is dropped by addRange, and the
     * empty piece after the last ';' is removed by split, so serialize output parses back.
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
    public ImmutableList getCuesAtTimeUs(long timeUs) {
        // Only the latest-starting group at or before timeUs is checked. With groups starting 0
        // (ending 1000) and 2000, time 1500 gives index 1, group 0 has ended, and the result is
        // empty.
        int insertIndex = findInsertIndex(timeUs);
        if (insertIndex == 0) {
            return ImmutableList.of();
        }
        u0.CuesWithTiming group = (u0.CuesWithTiming) this.entries.get(insertIndex - 1);
        long endTimeUs = group.endTimeUs;
        if (endTimeUs == -9223372036854775807L || timeUs < endTimeUs) {
            return group.cues;
        }
        return ImmutableList.of();
    }

    @Override
    public boolean addCues(u0.CuesWithTiming group, long timeUs) {
        long startTimeUs = group.startTimeUs;
        d.MediaAssertions.checkArgument(startTimeUs != -9223372036854775807L);
        boolean changesShownCues = startTimeUs <= timeUs && (group.endTimeUs == -9223372036854775807L || timeUs < group.endTimeUs);
        ArrayList groups = this.entries;
        for (int index = groups.size() - 1; index >= 0; index--) {
            if (startTimeUs >= ((u0.CuesWithTiming) groups.get(index)).startTimeUs) {
                groups.add(index + 1, group);
                return changesShownCues;
            }
            if (((u0.CuesWithTiming) groups.get(index)).startTimeUs <= timeUs) {
                changesShownCues = false;
            }
        }
        groups.add(0, group);
        return changesShownCues;
    }

    @Override
    public long getNextCueChangeTimeUs(long timeUs) {
        ArrayList groups = this.entries;
        if (groups.isEmpty()) {
            return Long.MIN_VALUE;
        }
        if (timeUs < ((u0.CuesWithTiming) groups.get(0)).startTimeUs) {
            return ((u0.CuesWithTiming) groups.get(0)).startTimeUs;
        }
        for (int i = 1; i < groups.size(); i++) {
            u0.CuesWithTiming group = (u0.CuesWithTiming) groups.get(i);
            long startTimeUs = group.startTimeUs;
            if (timeUs < startTimeUs) {
                long previousEndTimeUs = ((u0.CuesWithTiming) groups.get(i - 1)).endTimeUs;
                return (previousEndTimeUs == -9223372036854775807L || previousEndTimeUs <= timeUs || previousEndTimeUs >= startTimeUs) ? startTimeUs : previousEndTimeUs;
            }
        }
        long lastEndTimeUs = ((u0.CuesWithTiming) Iterables.getLast(groups)).endTimeUs;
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
    public long getPreviousCueChangeTimeUs(long timeUs) {
        ArrayList groups = this.entries;
        if (groups.isEmpty() || timeUs < ((u0.CuesWithTiming) groups.get(0)).startTimeUs) {
            return -9223372036854775807L;
        }
        for (int i = 1; i < groups.size(); i++) {
            long startTimeUs = ((u0.CuesWithTiming) groups.get(i)).startTimeUs;
            if (timeUs == startTimeUs) {
                return startTimeUs;
            }
            if (timeUs < startTimeUs) {
                u0.CuesWithTiming group = (u0.CuesWithTiming) groups.get(i - 1);
                long endTimeUs = group.endTimeUs;
                return (endTimeUs == -9223372036854775807L || endTimeUs > timeUs) ? group.startTimeUs : endTimeUs;
            }
        }
        u0.CuesWithTiming lastGroup = (u0.CuesWithTiming) Iterables.getLast(groups);
        long lastEndTimeUs = lastGroup.endTimeUs;
        return (lastEndTimeUs == -9223372036854775807L || timeUs < lastEndTimeUs) ? lastGroup.startTimeUs : lastEndTimeUs;
    }

    @Override
    public void discardCuesBeforeTimeUs(long timeUs) {
        int insertIndex = findInsertIndex(timeUs);
        if (insertIndex == 0) {
            return;
        }
        int i = insertIndex - 1;
        long endTimeUs = ((u0.CuesWithTiming) this.entries.get(i)).endTimeUs;
        if (endTimeUs != -9223372036854775807L && endTimeUs < timeUs) {
            i = insertIndex;
        }
        this.entries.subList(0, i).clear();
    }

    // Ranges shorter than 300 are ignored; overlapping ranges are merged.
    public boolean addRange(int start, int end) {
        int nStart = Math.max(0, start);
        if ((long) end - nStart < 300L) {
            return false;
        }
        Size newRange = new Size(nStart, end);
        ArrayList<Size> currentRanges = this.entries;
        currentRanges.add(newRange);
        // The merge loop only compares neighbours, so it relies on this sort putting ranges in
        // start order.
        currentRanges.sort(new RangeComparator(4));

        int i = 1;
        while (i < currentRanges.size()) {
            Size current = currentRanges.get(i - 1);
            Size next = currentRanges.get(i);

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
        // Returns a read-only copy, so callers cannot change the stored ranges.
        return Collections.unmodifiableList(new ArrayList<>(this.entries));
    }

    public String serialize() {
        // Every range ends with ';', including the last, e.g. "0:500;1000:1400;".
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
     * Linear scan for the first entry whose startTimeUs is after timeUs; returns the size if there is none.
     */
    public int findInsertIndex(long timeUs) {
        int i = 0;
        while (true) {
            ArrayList groups = this.entries;
            if (i >= groups.size()) {
                return groups.size();
            }
            if (timeUs < ((u0.CuesWithTiming) groups.get(i)).startTimeUs) {
                return i;
            }
            i++;
        }
    }

    // First covered position at or after from, with range ends clipped to limit when it is positive; -1 if none.
    public int findGap(int from, int limit) {
        // Ranges are visited in list order, so the result is the earliest only while the list
        // stays sorted. With [100,200) and [300,400), from 150 gives 150, from 250 gives 300, from
        // 450 gives -1, and limit 350 clips the second range to [300,350).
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
            // A range that starts at or past limit is clipped to end before its start and is
            // skipped.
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
