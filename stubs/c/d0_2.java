// Stand-in for a piece of the outside media library (Media3, shrunk and renamed): MediaItem.
package c;

public final class d0_2 {
    public final String a;
    public final x_2 c;
    public final a0_2 b;
    public final z_2 d;
    public final g0_2 e;
    public final b0_2 f;

    public d0_2(String id, x_2 clipping, a0_2 local, z_2 live, g0_2 metadata, b0_2 request) {
        a = id;
        c = clipping;
        b = local;
        d = live;
        e = metadata;
        f = request;
    }
}
