// Stand-in for a piece of the outside media library (Media3's DefaultShuffleOrder, shrunk and
// renamed). Nothing plays shuffled here, so an order keeps only the Random that seeds the next one.
package q;

import java.util.Random;

public final class DefaultShuffleOrder {
    public final Random random;

    public DefaultShuffleOrder(Random random) {
        this.random = random;
    }

    /** The order for a playlist of length items. */
    public DefaultShuffleOrder a(int length) {
        return this;
    }
}
