// Stand-in for a piece of the outside media library (shrunk and renamed): a listener registration
// of the player, on its handler.
package f;

public final class f0_2 {
    public final j0_2 f;
    public final j.c0_2 a;
    public final a0_2 b;

    public f0_2(j0_2 handler, j.c0_2 player, a0_2 listener) {
        f = handler;
        a = player;
        b = listener;
    }
}
