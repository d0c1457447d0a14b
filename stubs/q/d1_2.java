// Stand-in for a piece of the outside media library (Media3's DefaultShuffleOrder, shrunk and
// renamed).
package q;

import java.util.Random;

public final class d1_2 {
    public final Random a;
    /** The shuffled indices. */
    public final int[] b;

    public d1_2(Random random) {
        this(random, new int[0]);
    }

    private d1_2(Random random, int[] order) {
        a = random;
        b = order;
    }

    /** An order of length indices, shuffled with this order's random. */
    public d1_2 a(int length) {
        int[] order = new int[length];
        for (int i = 0; i < length; i++) {
            int swap = a.nextInt(i + 1);
            order[i] = order[swap];
            order[swap] = i;
        }
        return new d1_2(a, order);
    }
}
