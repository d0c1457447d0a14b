// Stand-in for a piece of the outside media library: the analytics collector, as the player's
// internal handler names it.
package app.analytics;

import metrics.MetricsReporter;
import source.MediaPeriodId;

public final class PlaybackSession extends MetricsReporter {
    public EventTime currentEventTime() {
        return createEventTime((MediaPeriodId) periodTracker.currentPeriodId);
    }
}
