/*
 * Holds one stream piece: URL, optional key URL and IV, sequence number and byte range.
 */
package app.download;

import java.net.URL;

public final class StreamSource {

	public final URL url;
	public final URL keyUrl;
	public final byte[] iv;
	public final long sequence;
	public final boolean hasRange;
	public final long offset;
	public final long length;

	public StreamSource(URL url, URL keyUrl, byte[] iv, long sequence, boolean hasRange, long offset, long length) {
		this.url = url;
		this.keyUrl = keyUrl;
		// Cloned, so the caller changing its array cannot alter this IV.
		this.iv = iv == null ? null : iv.clone();
		this.sequence = sequence;
		this.hasRange = hasRange;
		this.offset = offset;
		this.length = length;
	}

}
