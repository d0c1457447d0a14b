// Stand-in for a piece of the outside media library (Media3's TrackGroup, shrunk and renamed): the
// number of tracks in the group.
package c;

public final class TrackGroup {
    public final int length;

    public TrackGroup(int length) {
        this.length = length;
    }
}
