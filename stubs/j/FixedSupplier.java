// Stand-in for a piece of the outside media library (shrunk and renamed): a supplier of a fixed
// value (kind 0 load control, 1 media source factory).
package j;

import java.util.function.Supplier;

public final class FixedSupplier implements Supplier<Object> {
    public final int kind;
    public final Object value;

    public FixedSupplier(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
