/*
 * Contract for one buffer-in, buffer-out audio stage: configure it, queue input, read output, then
 * queue end of stream until it reports ended.
 */
package audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public interface AudioProcessor {
    /**
     * Zero-capacity shared buffer; the chain feeds it to its first stage whenever the caller's
     * input is empty.
     */
    public static final ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    AudioConfig configure(AudioConfig audioConfig) throws UnhandledFormatException;

    void reset();

    void setPeriodPosition(PeriodPosition periodPosition);

    default long getAdjustedDurationUs(long durationUs) {
        return durationUs;
    }

    boolean isEnded();

    ByteBuffer getOutput();

    boolean isActive();

    void queueEndOfStream();

    void queueInput(ByteBuffer byteBuffer);
}
