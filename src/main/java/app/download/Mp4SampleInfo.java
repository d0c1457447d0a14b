package app.download;

/**
 * How a stored HLS segment is copied into its track. kind 1: the whole file; kind 2: length bytes
 * after an ID3 tag of skipBytes; kind 3: bare ADTS audio of length bytes after skipBytes.
 */
public final class Mp4SampleInfo {
    public final int kind;
    public final long skipBytes;
    public final long length;

    public Mp4SampleInfo(int kind, long skipBytes, long length) {
        this.kind = kind;
        this.skipBytes = skipBytes;
        this.length = length;
    }
}
