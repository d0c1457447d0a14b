// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): the analytics
// collector, with its period queue tracker and its player.
package k;

import app.download.StreamResolver;
import j.PlayerEngineImpl;

public final class AnalyticsCollector {
    /** The period queue tracker. */
    public StreamResolver mediaPeriodQueueTracker;
    /** The player. */
    public PlayerEngineImpl player;
    /** The handler its work is posted to. */
    public f.SystemHandlerWrapper handler;
}
