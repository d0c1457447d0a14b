package app.download;

/**
 * Pairs a NAL header's byte offset in the stream with its NAL type.
 */
public final class SampleEntry {

	public final long byteOffset;
	public final int nalType;

	public SampleEntry(long byteOffset, int nalType) {
		this.byteOffset = byteOffset;
		this.nalType = nalType;
	}
}
