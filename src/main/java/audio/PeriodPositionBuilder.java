/*
 * Mutable builder whose public fields are set directly, then copied into a new PeriodPosition by
 * build.
 */
package audio;

import common.Timeline;

public final class PeriodPositionBuilder {
    public long positionUs;
    public Timeline timeline;
    public Object periodUid;

    public PeriodPositionBuilder() {
        this.positionUs = 0;
        this.timeline = Timeline.EMPTY;
        this.periodUid = null;
    }

    public final PeriodPosition build() {
        // A uid is checked only against a non-empty timeline, where it must resolve to a period
        // index other than -1.
        if (!this.timeline.isEmpty() && this.periodUid != null) {
            Assertions.checkArgument(this.timeline.getIndexOfPeriod(this.periodUid) != -1);
        }
        return new PeriodPosition(this);
    }

    // Leaves every field at its default value.
    public PeriodPositionBuilder(int ignored) {}
}
