// Stand-in for a piece of the outside media library: the analytics collector. It keeps the last
// event sent; nothing is reported anywhere.
package metrics;

import android.os.SystemClock;

import source.MediaPeriodId;

public class MetricsReporter {
    public final PeriodTracker periodTracker = new PeriodTracker();
    public EventTime lastEventTime;
    public int lastEventType;
    public Object lastEventCallback;

    public EventTime createEventTime(MediaPeriodId periodId) {
        return new EventTime(SystemClock.elapsedRealtime(), periodId);
    }

    public void sendEvent(EventTime eventTime, int eventType, Object callback) {
        lastEventTime = eventTime;
        lastEventType = eventType;
        lastEventCallback = callback;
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
