// Stand-in for a piece of the outside media library (Media3's MediaSourceEventListener
// EventDispatcher, shrunk and renamed): the window index and period id that events carry.
package m;

public final class MediaSourceEventDispatcher {
    public final int windowIndex;
    public final q.PeriodId mediaPeriodId;

    public MediaSourceEventDispatcher(int windowIndex, q.PeriodId mediaPeriodId) {
        this.windowIndex = windowIndex;
        this.mediaPeriodId = mediaPeriodId;
    }
}
