package com.lannetra.videoload;

import java.io.IOException;

/**
 * The server answered a ranged request with the whole resource.
 */
public final class RangeNotSupportedException extends IOException {
    public RangeNotSupportedException(String message) {
        super(message);
    }
}
