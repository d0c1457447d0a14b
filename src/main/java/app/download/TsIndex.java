package app.download;

import util.DashLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;

/**
 * Key-frame index of a single MPEG-TS video stream. timesUs and positions are parallel arrays of
 * equal length; times are relative to the first PTS and strictly increasing.
 */
public final class TsIndex {

	/**
	 * The first entry is always 0, because parse returns null otherwise.
	 */
	public final long[] timesUs;
	public final long[] positions;
	public final long startTimeUs;
	//  Largest step between consecutive increasing video timestamps.
	public final long maxFrameGapUs;
	public final boolean hasRandomAccess;

	/**
	 * The highest relative time seen plus the smallest forward frame step. For example, 9,966,667
	 * + 33,333 gives 10,000,000.
	 */
	public final long durationUs;

	public TsIndex(long[] timesUs, long[] positions, long startTimeUs, long durationUs,
			boolean hasRandomAccess, long maxFrameGapUs) {
		this.timesUs = timesUs;
		this.positions = positions;
		this.startTimeUs = startTimeUs;
		this.durationUs = durationUs;
        this.hasRandomAccess = hasRandomAccess;
		this.maxFrameGapUs = maxFrameGapUs;
	}

	/**
	 * Reads to end of stream and returns null for any layout it does not support. Cancellation is
	 * checked only between reads and surfaces as InterruptedIOException.
	 */
	public static TsIndex parse(PushbackInputStream inputStream, CancellableProgress cancel) throws IOException {
		// Read buffer holding 1024 TS packets.
		final int MAX_SCAN_BYTES = 1024 * 188;
		final byte[] data = new byte[MAX_SCAN_BYTES];
		int offset = 0;
		long streamOffset = 0;
		int videoPid = -1;
		boolean hasRandomAccess = false;
		int probedAudioBytes = 0;
		long ptsWrap = 0;
		long previousPts = -1;
		long firstTimeUs = -1;
		long smallestFrameDeltaUs = Long.MAX_VALUE;
		long largestFrameDeltaUs = 0;
		long previousTimeUs = -1;
		final ArrayList<Long> timesUs = new ArrayList<>();
		final ArrayList<Long> positions = new ArrayList<>();
		while (!cancel.getAsBoolean()) {
			// offset is the count of leftover bytes from a partial packet, already moved to the
			// front of data.
			int read = inputStream.read(data, offset, MAX_SCAN_BYTES - offset);
			if (read < 0) {
				// A usable index needs at least two key frames, the first at time 0, and a
				// positive end time.
				if (firstTimeUs < 0 || timesUs.size() < 2 || timesUs.get(0) != 0 || previousTimeUs <= 0) {
					DashLog.warn("No usable TS random-access index");
					return null;
				}
				long[] keyTimes = new long[timesUs.size()];
				long[] keyPositions = new long[timesUs.size()];
				for (int i = 0; i < keyTimes.length; i++) {
					keyTimes[i] = timesUs.get(i);
					keyPositions[i] = positions.get(i);
				}
				if (smallestFrameDeltaUs == Long.MAX_VALUE) {
					smallestFrameDeltaUs = 33333;// 30 fps default, in microseconds
				}
				return new TsIndex(keyTimes, keyPositions, firstTimeUs, previousTimeUs + smallestFrameDeltaUs, hasRandomAccess, largestFrameDeltaUs);
			}
			int total = offset + read;
			// Only whole packets are scanned. For example, total 1000 gives scanLimit 940 (5
			// packets), and 60 bytes carry over.
			int scanLimit = total / 188 * 188;
			int packetOffset = 0;
			while (packetOffset < scanLimit) {
				if ((data[packetOffset] & 0xff) != 0x47) {
					//  every packet must start with the sync byte
					DashLog.warn("Unsupported TS alignment");
					return null;
				}
				if ((data[packetOffset + 1] & 0x80) != 0 || (data[packetOffset + 3] & 0xc0) != 0) {
					//  transport error indicator or scrambling control bits are set
					DashLog.warn("Damaged or encrypted TS");
					return null;
				}
				boolean unitStart = (data[packetOffset + 1] & 0x40) != 0;
				boolean hasPayload = (data[packetOffset + 3] & 0x10) != 0;
				if (!unitStart || !hasPayload) {
					packetOffset += 188;
					continue;
				}
				// The PID is 13 bits: the low 5 bits of byte 1 followed by byte 2.
				int pid = ((data[packetOffset + 1] & 0x1f) << 8) | (data[packetOffset + 2] & 0xff);
				int payloadOffset = packetOffset + 4;
				boolean randomAccess = false;
				if ((data[packetOffset + 3] & 0x20) != 0) {
					//  adaptation field is present
					int adaptationLength = data[payloadOffset] & 0xff;
					// A length above 0 guarantees the flags byte at packetOffset + 5 exists.
					if (adaptationLength > 0 && adaptationLength < 183 &&
							(data[packetOffset + 5] & 0x40) != 0) {
						//  random access indicator
						randomAccess = true;
					}
					payloadOffset += 1 + adaptationLength;
				}
				// The PES start code, stream id, flags, header length and the 5 PTS bytes occupy
				// payloadOffset..payloadOffset+13. All of them must fall inside this packet.
				if (payloadOffset + 14 > packetOffset + 188 ||  // need 14 bytes to read up to the PTS
						data[payloadOffset] != 0 ||
						data[payloadOffset + 1] != 0 ||
						data[payloadOffset + 2] != 1) {
					//  not the start of a PES packet with a complete header
					packetOffset += 188;
					continue;
				}
				int streamId = data[payloadOffset + 3] & 0xff;
				if (streamId < 0xe0 || streamId > 0xef) {
					// ignore anything not starting with E0..EF, (which is the range for video)
					packetOffset += 188;
					continue;
				}
				if (videoPid < 0) {
					videoPid = pid;
					//  the first video PID seen is the one that gets indexed
				}
				if (videoPid != pid) {
					DashLog.warn("Multiple TS video tracks");
					return null;
				}
				int headerFlags = data[payloadOffset + 7] & 0xff;
				if ((headerFlags & 0x80) == 0) {
					//  PTS is not present
					packetOffset += 188;
					continue;
				}
				int pesHeaderLength = data[payloadOffset + 8] & 0xff;
				if (pesHeaderLength < 5) {
					//  pes header length < 5 means there is no room for the PTS field
					packetOffset += 188;
					continue;
				}
				// Parse the PTS (33 bits)
				int ptsStart = payloadOffset + 9;
				// The marker bits in PTS bytes 0, 2 and 4 must each be 1.
				if ((data[ptsStart] & 0x01) == 0) {
					DashLog.warn("Invalid PES timestamp");
					return null;
				}
				if ((data[ptsStart + 2] & 0x01) == 0) {
					DashLog.warn("Invalid PES timestamp");
					return null;
				}
				if ((data[ptsStart + 4] & 0x01) == 0) {
					DashLog.warn("Invalid PES timestamp");
					return null;
				}
				// 3 + 8 + 7 + 8 + 7 bits make up the 33-bit PTS.
				long pts = ((long) (data[ptsStart] & 0x0e) << 29) |
						((long) (data[ptsStart + 1] & 0xff) << 22) |
						((long) (data[ptsStart + 2] & 0xfe) << 14) |
						((long) (data[ptsStart + 3] & 0xff) << 7) |
						((long) (data[ptsStart + 4] & 0xfe) >> 1);
				// Detect PTS wrap-around
				if (previousPts >= 0) {
					long delta = pts - previousPts;
					// A jump larger than 2^32 ticks (half the 33-bit range) is treated as a wrap.
					// It shifts the offset by 2^33 ticks, which is about 26.5 hours at 90 kHz.
					if (delta < -(1L << 32)) {
						ptsWrap += (1L << 33);
					} else if (delta > (1L << 32)) {
						ptsWrap -= (1L << 33);
					}
				}
				if (!hasRandomAccess && probedAudioBytes < (1 << 20)) {
					//  look for an H.264 access unit delimiter within the first megabyte of video payload
					int payloadStart = ptsStart + pesHeaderLength;
					int audioScan = payloadStart;
					for (; audioScan + 4 < packetOffset + 188; audioScan++) {
						if (data[audioScan] == 0 && data[audioScan + 1] == 0 &&
								data[audioScan + 2] == 1 &&
								data[audioScan + 3] == 0x09 && (data[audioScan + 4] & 0x1f) == 0x10) {
							hasRandomAccess = true;
							break;
						}
					}
					probedAudioBytes += Math.max(0, packetOffset + 188 - payloadStart);//  can be 0 if the header length is large enough to end up outside of the packet
				}
				// Converts 90 kHz ticks to microseconds, so 90,000 ticks become 1,000,000 us.
				long timeUs = (pts + ptsWrap) * 1000000L / 90000L;
				if (firstTimeUs < 0) {
					firstTimeUs = timeUs;
				}
				timeUs -= firstTimeUs;
				//  work with timestamps relative to the first one, so they start from zero

				if (previousTimeUs >= 0 && timeUs < previousTimeUs + -10_000_000L) {
					//  backward jumps of up to 10 seconds are tolerated
					DashLog.warn("TS timestamp discontinuity");
					return null;
				}
				if (timeUs > previousTimeUs && previousTimeUs >= 0) {
					//  only forward steps count toward the frame gap statistics
					long frameDelta = timeUs - previousTimeUs;
					smallestFrameDeltaUs = Math.min(smallestFrameDeltaUs, frameDelta);
					largestFrameDeltaUs = Math.max(largestFrameDeltaUs, frameDelta);
				}
				//  highest timestamp seen so far
				previousTimeUs = Math.max(previousTimeUs, timeUs);
				// Only random-access packets later than the last entry are recorded. This keeps
				// timesUs strictly increasing for findIndex.
				if (randomAccess && (timesUs.isEmpty() || timeUs > timesUs.get(timesUs.size() - 1))) {
					if (timesUs.size() >= 65536) {
						DashLog.warn("TS index exceeds limit");
						return null;
					}
					// A key frame timed before the first PTS is clamped to 0.
					timesUs.add(Math.max(0, timeUs));
					//  the recorded position starts 64 packets before the random-access packet
					positions.add(Math.max(0, streamOffset + packetOffset - 12032L));
				}
				// The raw PTS is kept, so wrap detection compares unadjusted values.
				previousPts = pts;
				packetOffset += 188;
			}
			//  only whole packets advance the stream offset; the remainder moves to the front of the buffer
			streamOffset += scanLimit;
			total -= scanLimit;
			System.arraycopy(data, scanLimit, data, 0, total);
			offset = total;
		}
		throw new InterruptedIOException("TS indexing cancelled");
	}

	//  index of the last entry whose time is at most the given time, or 0
	public final int findIndex(long time) {
		long[] timesUs = this.timesUs;
		int lastIndex = timesUs.length - 1;
		int lower = 0;
		int upper = lastIndex;
		while (lower < upper) {
			int middle = (lower + upper + 1) >>> 1;
			if (timesUs[middle] <= time) {
				lower = middle;
			} else {
				upper = middle - 1;
			}
		}
		return lower;
	}

}
