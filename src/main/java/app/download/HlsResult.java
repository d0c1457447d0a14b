package app.download;

import java.net.URL;

/**
 * What loadHlsPlaylist found: the media playlist, and the audio rendition chosen above it or null.
 */
public final class HlsResult {
    public final HlsPlaylistParser playlist;
    public URL audioUrl;

    public HlsResult(HlsPlaylistParser playlist) {
        this.playlist = playlist;
    }
}
