// Stand-in for a piece of the outside media library: a timeline joining the windows of a playlist.
package player;

import audio.Assertions;
import common.Period;
import common.Timeline;

import java.util.ArrayList;
import java.util.Collections;

public final class PlaylistTimeline extends Timeline {
    public final Timeline[] windows;

    public PlaylistTimeline(Timeline... windows) {
        super(periodUids(windows), periodDurations(windows));
        this.windows = windows;
    }

    /** The period's position counts from the start of its own window. */
    @Override
    public Period getPeriodByUid(Object uid, Period period) {
        for (Timeline window : windows) {
            if (window.getIndexOfPeriod(uid) != -1) return window.getPeriodByUid(uid, period);
        }
        return super.getPeriodByUid(uid, period);
    }

    private static Object[] periodUids(Timeline[] windows) {
        ArrayList<Object> uids = new ArrayList<>();
        for (Timeline window : windows) {
            Collections.addAll(uids, window.periodUids);
        }
        return uids.toArray();
    }

    private static long[] periodDurations(Timeline[] windows) {
        long[][] durations = new long[windows.length][];
        for (int i = 0; i < windows.length; i++) {
            durations[i] = windows[i].periodDurationsUs;
        }
        return Assertions.concat(durations);
    }
}
