// Stand-in for a piece of the outside media library (Media3's MediaPeriodId, shrunk and renamed).
// Not an ad: b, c, e are -1.
package q;

import java.util.Objects;

public final class PeriodId {
    public final Object periodUid;
    /** Ad group, ad in the group, window sequence number, next ad group. */
    public final int adGroupIndex;
    public final int adIndexInAdGroup;
    public final long windowSequenceNumber;
    public final int nextAdGroupIndex;

    public PeriodId(Object periodUid) {
        this.periodUid = periodUid;
        adGroupIndex = -1;
        adIndexInAdGroup = -1;
        windowSequenceNumber = -1;
        nextAdGroupIndex = -1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PeriodId)) {
            return false;
        }
        PeriodId other = (PeriodId) o;
        return periodUid.equals(other.periodUid) && adGroupIndex == other.adGroupIndex && adIndexInAdGroup == other.adIndexInAdGroup && windowSequenceNumber == other.windowSequenceNumber && nextAdGroupIndex == other.nextAdGroupIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(periodUid, adGroupIndex, adIndexInAdGroup, windowSequenceNumber, nextAdGroupIndex);
    }
}
