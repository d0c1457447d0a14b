// Stand-in for a piece of the outside media library (Media3's MediaSourceEventListener
// EventDispatcher, shrunk and renamed): the window index and period id that events carry.
package m;

public final class MediaSourceEventDispatcher {
    public final int a;
    public final q.PeriodId b;

    public MediaSourceEventDispatcher(int windowIndex, q.PeriodId mediaPeriodId) {
        a = windowIndex;
        b = mediaPeriodId;
    }
}
