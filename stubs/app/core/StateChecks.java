// Stand-in for a piece of the outside media library: state checks.
package app.core;

import audio.Assertions;

public final class StateChecks {
    private StateChecks() {
    }

    public static void checkState(boolean expression) {
        Assertions.checkState(expression);
    }
}
