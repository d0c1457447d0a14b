// Stand-in for a piece of the outside media library (shrunk and renamed): the playback side's
// playlist message.
package j;

import java.util.List;

public final class MediaSourceListUpdateMessage {
    public final List a;
    public final q.d1_2 b;
    public final int c;
    public final long d;

    public MediaSourceListUpdateMessage(List holders, q.d1_2 shuffleOrder, int windowIndex, long positionUs) {
        a = holders;
        b = shuffleOrder;
        c = windowIndex;
        d = positionUs;
    }
}
