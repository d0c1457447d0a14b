// Stand-in for a piece of the outside media library: the analytics collector. Nothing is reported
// anywhere.
package metrics;

import android.os.SystemClock;

import source.MediaPeriodId;

public class MetricsReporter {
    public final PeriodTracker periodTracker = new PeriodTracker();

    public EventTime createEventTime(MediaPeriodId periodId) {
        // Only the clock time and period are kept; the library's event time also records the
        // timeline and positions.
        return new EventTime(SystemClock.elapsedRealtime(), periodId);
    }

    public void sendEvent(EventTime eventTime, int eventType, Object callback) {
    }

    public static final class PeriodTracker {
        public Object currentPeriodId;
    }

    public static final class EventTime {
        public final long realtimeMs;
        public final MediaPeriodId periodId;

        public EventTime(long realtimeMs, MediaPeriodId periodId) {
            this.realtimeMs = realtimeMs;
            this.periodId = periodId;
        }
    }
}
