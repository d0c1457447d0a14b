// Stand-in for a piece of the outside media library (Media3's FlagSet.Builder, shrunk and renamed).
package f;

import java.util.BitSet;

public final class FlagSetBuilder {
    private final BitSet flags = new BitSet();

    public FlagSetBuilder add(int flag) {
        flags.set(flag);
        return this;
    }

    public BitSet build() {
        return (BitSet) flags.clone();
    }
}
