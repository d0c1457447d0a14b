/*
 * Immutable pairing of a boolean flag with a long timestamp; the constructor takes the timestamp
 * first.
 */
package app.download;

public final class TimestampedFlag {
	public final boolean enabled; public final long timestamp;
	public TimestampedFlag(long timestamp, boolean enabled) {this.enabled=enabled; this.timestamp=timestamp; }	
}
