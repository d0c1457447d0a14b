// Stand-in for a piece of the outside media library (Media3's MediaSourceEventListener, shrunk and
// renamed).
package q;

import java.io.IOException;

public interface MediaSourceEventListener {
    void onLoadError(int windowIndex, PeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled);
}
