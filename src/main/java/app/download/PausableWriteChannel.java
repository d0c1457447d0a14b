/*
 * Wraps a FileChannel so each write first asks the pause check; when the check returns true, write
 * throws InterruptedIOException without writing anything.
 */
package app.download;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.function.BooleanSupplier;

public final class PausableWriteChannel implements WritableByteChannel {

    public final FileChannel channel;
    public final BooleanSupplier pauseCheck;

    public PausableWriteChannel(BooleanSupplier pauseCheck, FileChannel channel) {
        this.pauseCheck = pauseCheck;
        this.channel = channel;
    }

    /**
     * Closing the wrapper leaves the wrapped FileChannel open, so the code that opened that
     * channel must close it.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public int write(ByteBuffer buffer) throws IOException {
        if (pauseCheck.getAsBoolean()) throw new InterruptedIOException("MP4 merge paused");
        return channel.write(buffer);
    }
}
