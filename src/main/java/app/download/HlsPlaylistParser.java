package app.download;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One parsed HLS playlist, with the parsers for its tag values. tracks holds the variants of a
 * master playlist; segments and durationMs belong to a media playlist.
 */
public final class HlsPlaylistParser {
    public final List<StreamUrls> tracks;
    public final List<StreamSource> segments;
    public final long durationMs;

    public HlsPlaylistParser(List<StreamUrls> tracks, List<StreamSource> segments, long durationMs) {
        this.tracks = tracks;
        this.segments = segments;
        this.durationMs = durationMs;
    }

    /**
     * Splits an attribute list such as BANDWIDTH=800000,CODECS="avc1,mp4a" into its pairs, in
     * order. Quoted values lose their quotes and may hold commas.
     */
    public static LinkedHashMap<String, String> parseAttributes(String text) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        int start = 0;
        while (start < text.length()) {
            int equals = text.indexOf('=', start);
            if (equals < 0) {
                break;
            }
            String key = text.substring(start, equals).trim();
            String value;
            int end;
            if (equals + 1 < text.length() && text.charAt(equals + 1) == '"') {
                int close = text.indexOf('"', equals + 2);
                if (close < 0) {
                    close = text.length();
                }
                value = text.substring(equals + 2, close);
                end = text.indexOf(',', close);
            } else {
                end = text.indexOf(',', equals + 1);
                value = text.substring(equals + 1, end < 0 ? text.length() : end).trim();
            }
            attributes.put(key, value);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return attributes;
    }

    public static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * "1000@500" gives {500, 1000}; without "@offset" the given default offset is used.
     */
    public static long[] parseByteRange(String value, long defaultOffset) {
        int at = value.indexOf('@');
        long length = parseLong(at < 0 ? value : value.substring(0, at), -1L);
        long offset = at < 0 ? defaultOffset : parseLong(value.substring(at + 1), defaultOffset);
        return new long[]{offset, length};
    }

    // A zero byte after each value keeps "ab"+"c" and "a"+"bc" apart.
    public static void updateDigest(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }
}
