// Stand-in for a piece of the outside media library: the Matroska/WebM extractor's state, filled by
// the element callbacks. Samples are read past, not rendered.
package matroska;

import android.util.SparseArray;

import base.ParsableBuffer;
import core.ParserException;
import extractor.ExtractorInput;

import java.util.Arrays;

public final class MatroskaReader {
    /** Times and positions not known yet. */
    private static final long UNSET = -9223372036854775807L;

    public Object output;
    public final ElementReader varintReader = new ElementReader();
    public final SparseArray<TrackInfo> tracks = new SparseArray<>();
    public final ParsableBuffer scratch = new ParsableBuffer(4);
    public final ParsableBuffer seekEntryIdBytes = new ParsableBuffer(4);
    public final ParsableBuffer blockAdditionalData = new ParsableBuffer(0);
    public boolean isWebm;
    public boolean rawBlockAdditions;
    public long timecodeScale = UNSET;
    public long segmentContentPosition = -1;
    public long segmentContentSize = UNSET;
    public int seekEntryId = -1;
    public long seekEntryPosition = -1;
    public boolean seekMapSent;
    public long cuesContentPosition = -1;
    public boolean seekForCues;
    public boolean cuesSeekDone;
    public boolean inCues;
    public long cueTimeUs = UNSET;
    public int cueTrackNumber = -1;
    public long cueClusterPosition = -1;
    public long cueRelativePosition = -1;
    public TrackInfo currentTrack;
    public TimeInfo currentChapter;
    public long clusterTimecodeUs = UNSET;
    public int blockState;
    public int blockTrackNumber;
    public int blockTrackNumberLength;
    public long blockTimeUs;
    public long blockDurationUs;
    public int blockFlags;
    public int blockSampleCount;
    public int[] blockSampleSizes;
    public int blockSampleIndex;
    public int blockAdditionalId;
    public boolean blockHasReferenceBlock;
    public long blockDiscardPadding;

    public void assertInTrackEntry(int id) throws ParserException {
        if (currentTrack == null) {
            throw ParserException.createMalformed("no track entry open for element " + id, null);
        }
    }

    public void assertInCues(int id) throws ParserException {
        if (!inCues) {
            throw ParserException.createMalformed("no cues open for element " + id, null);
        }
    }

    public TimeInfo requireChapter(int id) throws ParserException {
        if (currentChapter == null) {
            throw ParserException.createMalformed("no chapter open for element " + id, null);
        }
        return currentChapter;
    }

    /** Clusters start: from here on the seek map can no longer change. */
    public void onClusterStart() {
        // Only the flag is set, and no seek map reaches output; the library's extractor, at a
        // cluster start with no seek map sent, sends an unseekable one or first seeks for the
        // cues.
        seekMapSent = true;
    }

    /** Reads into scratch until it holds length bytes, keeping what it already holds. */
    public void readScratch(ExtractorInput input, int length) {
        if (scratch.limit >= length) {
            return;
        }
        if (scratch.data.length < length) {
            scratch.data = Arrays.copyOf(scratch.data, Math.max(scratch.data.length * 2, length));
        }
        input.readFully(scratch.data, scratch.limit, length - scratch.limit);
        scratch.limit = length;
    }

    public long scaleTimecodeToUs(long timecode) throws ParserException {
        if (timecodeScale == UNSET) {
            throw ParserException.createMalformed("timecode before the timecode scale", null);
        }
        return timecode * timecodeScale / 1000L;
    }

    /** Reads past the sample and returns its size. */
    public int writeSampleData(ExtractorInput input, TrackInfo track, int size, boolean isBlockGroup) {
        // The track and isBlockGroup are ignored, whereas the library's extractor also writes the
        // bytes to the track's output, adding stripped header bytes where the track has them.
        input.skipFully(size);
        return size;
    }

    /** Samples go to no output here. */
    public void commitSampleToOutput(TrackInfo track, long timeUs, int flags, int size, int offset) {
    }
}
