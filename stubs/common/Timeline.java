// Stand-in for a piece of the outside media library: a timeline of periods, each with a uid and
// a duration.
package common;

public class Timeline {
    public static final Timeline EMPTY = new Timeline(new Object[0], new long[0]);
    public final Object[] periodUids;
    public final long[] periodDurationsUs;

    public Timeline(Object[] periodUids, long[] periodDurationsUs) {
        this.periodUids = periodUids;
        this.periodDurationsUs = periodDurationsUs;
    }

    public final boolean isEmpty() {
        return periodUids.length == 0;
    }

    /** -1 when no period has this uid. */
    public final int getIndexOfPeriod(Object uid) {
        for (int i = 0; i < periodUids.length; i++) {
            if (periodUids[i].equals(uid)) {
                return i;
            }
        }
        return -1;
    }

    /** Fills period with the uid's period; an unknown uid throws. This timeline is one window. */
    public Period getPeriodByUid(Object uid, Period period) {
        int index = getIndexOfPeriod(uid);
        period.durationUs = periodDurationsUs[index];
        period.uid = uid;
        period.positionInWindowUs = 0;
        for (int i = 0; i < index; i++) period.positionInWindowUs += periodDurationsUs[i];
        return period;
    }
}
