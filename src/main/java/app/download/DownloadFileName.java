/*
 * Derives a download's file name and extension from its source URL, page title and detected media
 * type, and holds mutable metadata about the download. The constructor sets the media type first,
 * because getExtension, isHls and isDash read it, then decodes, renames, sanitises and shortens
 * the name that MediaUtils extracts from the URL. setMediaType can change the type later and swaps
 * the name's video extension to match.
 */
package app.download;

import java.net.URLDecoder;
import java.util.Locale;

public final class DownloadFileName {
    public final String sourceUrl;
    /**
     * Mutable fields are volatile, so a write on one thread is seen by readers on others; only
     * sourceUrl and userAgent are fixed.
     */
    public volatile String pageUrl;
    public volatile String title;
    public final String userAgent;
    public volatile String fileName;
    public volatile String scriptTitle = "";
    public volatile String posterUrl = "";
    public volatile long totalBytes = -1;
    public volatile boolean hasKnownType;
    public volatile int mediaType;

    public DownloadFileName(String sourceUrl, String pageUrl, String title, String userAgent) {
        this.sourceUrl = sourceUrl;
        this.pageUrl = pageUrl;
        // A null title becomes empty, and buildNameWithExt then falls back to "video".
        this.title = title == null ? "" : title.trim();
        this.userAgent = userAgent;
        // mediaType must be set before the name is built, because getExtension and the HLS and
        // DASH branches depend on it.
        mediaType = MediaUtils.detectMediaType(sourceUrl);
        String raw = MediaUtils.extractFileNameFromUrl(sourceUrl);
        if (raw.trim().isEmpty()) {
            fileName = "video." + getExtension();
        } else {
            try {
                // A decoding failure leaves the raw text unchanged.
                raw = URLDecoder.decode(raw, "UTF-8");
            } catch (Exception ignored) {
            }
            String lower = raw.toLowerCase(Locale.US);
            // lower is only used for the suffix test, so the original casing is kept: Movie.M3U8
            // becomes Movie.ts, and list.mpd becomes list.mp4. Without that suffix, the
            // title-based name is used instead, so the title Clip gives Clip.ts.
            if (isHls()) {
                raw = lower.endsWith(".m3u8")
                        ? raw.substring(0, raw.length() - 5) + ".ts"
                        : buildNameWithExt("ts");
            } else if (isDash()) {
                raw = lower.endsWith(".mpd")
                        ? raw.substring(0, raw.length() - 4) + ".mp4"
                        : buildNameWithExt("mp4");
            } else if (mediaType == 4 && !raw.contains(".")) {
                raw = raw + ".mp4";
            }
            raw = raw.replaceAll("[\\\\/:*?\"<>|]", "_");
            // Keeping the last 120 characters preserves the extension, so a 150-character name
            // loses its first 30.
            if (raw.length() > 120) {
                raw = raw.substring(raw.length() - 120);
            }
            fileName = raw;
        }
    }

    /**
     * Type 2 always gives ts, and type 3 always gives mp4. Otherwise the text after the URL name's
     * last dot is lowercased and returned if it matches one of the first 13 VIDEO_EXTENSIONS
     * entries, so that array needs at least 13. No dot, a trailing dot or an unlisted extension
     * gives mp4.
     */
    public final String getExtension() {
        int type = mediaType;
        if (type == 2) {
            return "ts";
        }
        if (type != 3) {
            String name = MediaUtils.extractFileNameFromUrl(sourceUrl);
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                dot++;
                if (dot < name.length()) {
                    String ext = name.substring(dot).toLowerCase(Locale.US);
                    String[] extensions = MediaUtils.VIDEO_EXTENSIONS;
                    for (int i = 0; i < 13; i++) {
                        if (extensions[i].equals(ext)) {
                            return ext;
                        }
                    }
                }
            }
        }
        return "mp4";
    }

    public final boolean isDash() {
        return mediaType == 3;
    }

    public final boolean isHls() {
        return mediaType == 2;
    }

    public final String buildNameWithExt(String ext) {
        String safeTitle = title == null ? "" : title.trim();
        return (safeTitle.isEmpty() ? "video" : safeTitle) + "." + ext;
    }

    /**
     * Types 0 and 4 and the current type are ignored. Otherwise one trailing video extension is
     * stripped case-insensitively and the new type's extension is appended, so clip.MP4 with type
     * 2 becomes clip.ts.
     */
    public final void setMediaType(int detectedType) {
        if (detectedType != 0 && detectedType != 4 && detectedType != mediaType) {
            mediaType = detectedType;
            fileName = fileName.replaceFirst("(?i)\\.(mp4|m4v|mov|webm|mkv|avi|flv|ts|m2ts|mpeg|mpg|3gp|3g2)$", "") + "." + getExtension();
        }
    }

}
