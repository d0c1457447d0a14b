// Stand-in for a piece of the outside media library (shrunk and renamed): a supplier of a fixed
// value (kind 0 load control, 1 media source factory).
package j;

import java.util.function.Supplier;

public final class FixedSupplier implements Supplier<Object> {
    public final int a;
    public final Object b;

    public FixedSupplier(int kind, Object value) {
        a = kind;
        b = value;
    }

    @Override
    public Object get() {
        return b;
    }
}
