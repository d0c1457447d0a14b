// Stand-in for a piece of the outside media library (shrunk and renamed): the playback side's
// playlist message.
package j;

import java.util.List;

public final class MediaSourceListUpdateMessage {
    public final List a;
    public final q.DefaultShuffleOrder b;
    public final int c;
    public final long d;

    public MediaSourceListUpdateMessage(List holders, q.DefaultShuffleOrder shuffleOrder, int windowIndex, long positionUs) {
        a = holders;
        b = shuffleOrder;
        c = windowIndex;
        d = positionUs;
    }
}
