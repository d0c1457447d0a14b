// Stand-in for a piece of the outside media library (shrunk and renamed): the playback side's
// playlist message.
package j;

import java.util.List;

public final class MediaSourceListUpdateMessage {
    public final List mediaSourceHolders;
    public final q.DefaultShuffleOrder shuffleOrder;
    public final int windowIndex;
    public final long positionUs;

    public MediaSourceListUpdateMessage(List holders, q.DefaultShuffleOrder shuffleOrder, int windowIndex, long positionUs) {
        mediaSourceHolders = holders;
        this.shuffleOrder = shuffleOrder;
        this.windowIndex = windowIndex;
        this.positionUs = positionUs;
    }
}
