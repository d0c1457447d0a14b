// Stand-in for a piece of the outside media library: the adapter over a MediaCodec.
package codec;

import android.os.Bundle;

import decoder.SampleData;

public interface OutputCodec {
    void setParameters(Bundle bundle);

    void queueInputBuffer(int index, int size, long presentationTimeUs, int flags);

    void queueSecureInputBuffer(int index, SampleData sampleData, long presentationTimeUs, int flags);

    void flush();
}
