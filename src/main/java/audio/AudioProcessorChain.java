/*
 * Runs audio data through an ordered list of processors, each stage reading the previous stage's
 * output buffer. The caller must keep processors and outputBuffers the same length, since process
 * indexes both with one counter. process makes repeated passes until no stage consumes or produces
 * anything. Equality depends only on the tracks list.
 */
package audio;

import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class AudioProcessorChain {
    public boolean inputEnded;
    public final ArrayList processors = new ArrayList();
    /**
     * Holds each processor's latest output at the same index as its processor; while empty,
     * getLastIndex is -1 and process does nothing.
     */
    public ByteBuffer[] outputBuffers = new ByteBuffer[0];
    public final ImmutableList tracks;

    public AudioProcessorChain(ImmutableList tracks) {
        this.tracks = tracks;
    }

    public final int getLastIndex() {
        return this.outputBuffers.length - 1;
    }

    public final boolean isActive() {
        return !this.processors.isEmpty();
    }

    public final boolean isEnded() {
        return this.inputEnded && ((AudioProcessor) this.processors.get(getLastIndex())).isEnded() && !this.outputBuffers[getLastIndex()].hasRemaining();
    }

    public final void process(ByteBuffer byteBuffer) {
        ByteBuffer input;
        boolean progressed = true;
        // Repeats whole passes, because data produced late in one pass may let an earlier stage
        // take more input in the next.
        while (progressed) {
            progressed = false;
            for (int i = 0; i <= getLastIndex(); i++) {
                // A stage whose previous output has not been read by the next stage is skipped, so
                // no output is overwritten.
                if (!this.outputBuffers[i].hasRemaining()) {
                    ArrayList arrayList = this.processors;
                    AudioProcessor audioProcessor = (AudioProcessor) arrayList.get(i);
                    if (audioProcessor.isEnded()) {
                        if (!this.outputBuffers[i].hasRemaining() && i < getLastIndex()) {
                            ((AudioProcessor) arrayList.get(i + 1)).queueEndOfStream();
                        }
                    } else {
                        // The first stage reads the caller's buffer; later stages read the
                        // previous stage's output.
                        if (i > 0) {
                            input = this.outputBuffers[i - 1];
                        } else if (!byteBuffer.hasRemaining()) {
                            input = AudioProcessor.EMPTY_BUFFER;
                        } else {
                            input = byteBuffer;
                        }
                        long remaining = input.remaining();
                        audioProcessor.queueInput(input);
                        this.outputBuffers[i] = audioProcessor.getOutput();
                        // Progress means input was consumed or output produced: if 512 of 2,048
                        // bytes are taken, 2,048 - 1,536 = 512 > 0 and another pass follows.
                        if (remaining - input.remaining() > 0 || this.outputBuffers[i].hasRemaining()) {
                            progressed = true;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioProcessorChain)) {
            return false;
        }
        ImmutableList otherTracks = ((AudioProcessorChain) obj).tracks;
        ImmutableList ownTracks = this.tracks;
        if (ownTracks.size() != otherTracks.size()) {
            return false;
        }
        for (int i = 0; i < ownTracks.size(); i++) {
            // Elements are compared by identity and in order, not with equals.
            if (ownTracks.get(i) != otherTracks.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.tracks.hashCode();
    }
}
