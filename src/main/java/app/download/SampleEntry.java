package app.download;

/**
 * Pairs a sample time in microseconds with its size in bytes.
 */
public final class SampleEntry {

	public final long timeUs;
	public final int sizeBytes;

	public SampleEntry(long timeUs, int sizeBytes) {
		this.timeUs = timeUs;
		this.sizeBytes = sizeBytes;
	}
}
