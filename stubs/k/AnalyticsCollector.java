// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): the analytics
// collector, with its period queue tracker and its player.
package k;

import app.download.StreamResolver;
import j.PlayerEngineImpl;

public final class AnalyticsCollector {
    /** The period queue tracker. */
    public StreamResolver d_3;
    /** The player. */
    public PlayerEngineImpl g;
    /** The handler its work is posted to. */
    public f.SystemHandlerWrapper h;
}
