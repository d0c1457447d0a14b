package app.download;

import java.net.URL;

public final class StreamSource {

	public final URL url;
	public final URL backupUrl;
	public final byte[] data;
	public final long startOffset;
	public final boolean hasRange;
	public final long length;
	public final long totalLength;

	public StreamSource(URL url, URL fallback, byte[] data, long startOffset, boolean hasRange, long length, long totalLength) {
		this.url = url;
		this.backupUrl = fallback;
		// The array is cloned, so later changes to the caller's array do not reach this source.
		// Null stays null.
		this.data = data == null ? null : data.clone();
		this.startOffset = startOffset;
		this.hasRange = hasRange;
		this.length = length;
		this.totalLength = totalLength;
	}

}
