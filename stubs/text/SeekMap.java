// Stand-in for a piece of the outside media library: timed cues with event times.
package text;

import java.util.List;

public interface SeekMap {
    List getSeekPoints(long timeUs);

    long getEventTime(int index);

    int getEventCount();

    int compareTimestamp(long timeUs);
}
