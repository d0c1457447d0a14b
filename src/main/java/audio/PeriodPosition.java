/*
 * Immutable position holding microseconds, a timeline and a period uid, copied from a builder;
 * DEFAULT carries the builder defaults.
 */
package audio;

import common.Timeline;

public final class PeriodPosition {
    public static final PeriodPosition DEFAULT = new PeriodPositionBuilder().build();
    public final long positionUs;
    public final Timeline timeline;
    public final Object uid;

    public PeriodPosition(PeriodPositionBuilder periodPositionBuilder) {
        this.positionUs = periodPositionBuilder.positionUs;
        this.timeline = periodPositionBuilder.timeline;
        this.uid = periodPositionBuilder.periodUid;
    }
}
