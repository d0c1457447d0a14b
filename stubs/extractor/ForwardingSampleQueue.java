// Stand-in for a piece of the outside media library (Media3): a SampleQueue that subclasses can
// adjust. It holds no sample data; it keeps the metadata of the last sample.
package extractor;

public class ForwardingSampleQueue {
    public final Allocator allocator;
    public long timeUs;
    public int flags;
    public int size;
    public int offset;
    public DrmInitData drmInitData;

    public ForwardingSampleQueue(Allocator allocator) {
        this.allocator = allocator;
    }

    public void sampleMetadata(long timeUs, int flags, int size, int offset, DrmInitData drmInitData) {
        this.timeUs = timeUs;
        this.flags = flags;
        this.size = size;
        this.offset = offset;
        this.drmInitData = drmInitData;
    }
}
