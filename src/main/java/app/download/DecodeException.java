/*
 * An IOException that carries only a message string.
 */
package app.download;

import java.io.IOException;

public final class DecodeException extends IOException {

public DecodeException(String message)
    {
        super(message);
    }
}
