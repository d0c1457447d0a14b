// Stand-in for a piece of the outside media library: a table of chunks (size, offset, duration,
// start time).
package extractor;

public final class SeekTable {
    public final int[] sizes;
    public final long[] offsets;
    public final long[] durations;
    public final long[] times;

    public SeekTable(int[] sizes, long[] offsets, long[] durations, long[] times) {
        this.sizes = sizes;
        this.offsets = offsets;
        this.durations = durations;
        this.times = times;
    }
}
