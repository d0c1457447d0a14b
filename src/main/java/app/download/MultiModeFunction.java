/*
 * Function fixed by mode: mode 0 ignores its String and returns a new empty ArrayList; other modes
 * count an Integer's set bits, e.g. 0b1011 gives 3.
 */
package app.download;

import java.util.ArrayList;
import java.util.function.Function;

public final class MultiModeFunction implements Function {
    public final int mode;

    public MultiModeFunction(int mode) {
        this.mode = mode;

    }

    @Override
    public final Object apply(Object value) {
        switch (mode) {
            case 0:
                String key = (String) value;
                return new ArrayList<String>();
            default:
                int bits = (Integer) value;
                return Integer.bitCount(bits);
        }
    }
}
