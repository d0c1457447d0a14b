/*
 * An IOException that carries only a message string.
 */
package app.download;

import java.io.IOException;

public final class EncodeException extends IOException {

public EncodeException(String message)
    {
        super(message);
    }
}
