package data;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

/**
 * Stream copier of the download engine (kind 2: an HLS segment into its track file).
 */
public final class DeviceIdHolder {
    public final int kind;

    public DeviceIdHolder(int kind) {
        this.kind = kind;
    }

    /**
     * Copies limit bytes, or everything when limit is negative, and returns the count. A cancel
     * seen between reads ends the copy with InterruptedIOException.
     */
    public long copy(InputStream input, long limit, OutputStream output, BooleanSupplier cancelled) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        long total = 0;
        while (limit < 0 || total < limit) {
            if (cancelled.getAsBoolean()) {
                throw new InterruptedIOException("Copy cancelled");
            }
            int read = input.read(buffer, 0, limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - total));
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
            total += read;
        }
        return total;
    }
}
