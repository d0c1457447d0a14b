package app.download;

import java.io.File;

/**
 * The segments of one HLS playlist downloaded into directory. audio is the session of a separate
 * audio rendition, if any.
 */
public final class HlsSession {
    public final HlsPlaylistParser playlist;
    public final File directory;
    public final long bytes;
    // True when a segment holds bare ADTS audio, which only an MP4 output can carry.
    public final boolean hasAudio;
    public HlsSession audio;

    public HlsSession(HlsPlaylistParser playlist, File directory, long bytes, boolean hasAudio) {
        this.playlist = playlist;
        this.directory = directory;
        this.bytes = bytes;
        this.hasAudio = hasAudio;
    }
}
