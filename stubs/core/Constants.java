// Stand-in for a piece of the outside media library: shared constants.
package core;

import java.util.UUID;

public final class Constants {
    public static final UUID EMPTY_UUID = new UUID(0L, 0L);

    private Constants() {
    }
}
