// Stand-in for a piece of the outside media library (Media3's MediaSourceEventListener, shrunk and
// renamed).
package q;

import java.io.IOException;

public interface h0_2 {
    /** onLoadError */
    void C(int windowIndex, b0_2 mediaPeriodId, s_2 loadEventInfo, x_2 mediaLoadData, IOException error,
            boolean wasCanceled);
}
