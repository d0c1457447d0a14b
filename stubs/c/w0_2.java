// Stand-in for a piece of the outside media library (Media3's TrackGroup, shrunk and renamed): the
// number of tracks in the group.
package c;

public final class w0_2 {
    public final int a;

    public w0_2(int length) {
        a = length;
    }
}
