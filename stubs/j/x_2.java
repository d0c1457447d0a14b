// Stand-in for a piece of the outside media library (shrunk and renamed): the engine's listener for
// its audio renderer.
package j;

public final class x_2 {
    public final c0_2 a;

    public x_2(c0_2 player) {
        a = player;
    }
}
