/*
 * Static helpers behind a video downloader: they classify URLs, MIME types and leading response
 * bytes into media type codes, derive file names, and fetch, parse, download and assemble HLS
 * playlists. The HLS path runs loadHlsPlaylist, then downloadHlsSegments, which hashes the segment
 * list to decide whether the per-download cache directory can be resumed and spreads segment work
 * over worker threads, then downloadHlsTrack or muxHlsSession to decrypt and join the stored
 * segment files. Other helpers re-encode marked time ranges of a saved video, hide or show
 * finished downloads in the gallery through a ".1" name suffix and a .nomedia marker, and check,
 * rename or delete saved files. The one static field that is not final is the cached page-title
 * script.
 */
package app.download;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;

import data.DeviceIdHolder;
import data.ItemComparator;
import data.VideoDatabase;
import ui.ViewTask;
import util.Errors;
import util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntConsumer;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class MediaUtils {
    /**
     * Cache for loadPageTitleScript; it is public and not final, so code outside that synchronized
     * method can also read or replace it.
     */
    public static String pageTitleScript;
    /**
     * Indexed by the 4-bit sampling-frequency index of an ADTS header; copyAacTrimmed rejects
     * indexes of 13 or more and frames whose indexed rate differs from the track's format.
     */
    public static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    /**
     * Suffixes that urlToMediaType treats as progressive video; its loop bound of 13 matches this
     * array's length, so an added entry also needs that bound raised.
     */
    public static final String[] VIDEO_EXTENSIONS = {"mp4", "m4v", "mov", "webm", "mkv", "avi", "flv", "ts", "m2ts", "mpeg", "mpg", "3gp", "3g2"};

    // Shows the muted-speaker notice unless playback is routed to a Bluetooth device
    public static void checkAudioRoute(final Activity activity, MediaPlayer mediaPlayer) {
        boolean bluetoothOutput = false;
        // Labeled block: each break check ends the probing as soon as one source gives a definite
        // answer, leaving bluetoothOutput as set at that point.
        check:
        {
            // From API 28 the player's routed device decides when it is non-null; a null device or
            // a RuntimeException falls through to the audio service checks.
            if (mediaPlayer != null && Build.VERSION.SDK_INT >= 28) {
                try {
                    AudioDeviceInfo routedDevice = mediaPlayer.getRoutedDevice();
                    if (routedDevice != null) {
                        bluetoothOutput = isBluetoothOutput(routedDevice);
                        break check;
                    }
                } catch (RuntimeException unused) {
                }
            }
            // With no audio service the result stays false and the notice is shown.
            AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
            if (audioManager == null) {
                break check;
            }
            // From API 33 the devices that would play media with these attributes are asked; a
            // Bluetooth device among them ends the search with true.
            if (Build.VERSION.SDK_INT >= 33) {
                try {
                    List<AudioDeviceInfo> audioDevicesForAttributes = audioManager.getAudioDevicesForAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(3).build());
                    if (audioDevicesForAttributes != null && !audioDevicesForAttributes.isEmpty()) {
                        for (AudioDeviceInfo device : audioDevicesForAttributes) {
                            if (isBluetoothOutput(device)) {
                                bluetoothOutput = true;
                                break check;
                            }
                        }
                        // A non-empty list without a Bluetooth device is final, so the legacy
                        // flags below are not consulted; an empty or null list, or an exception,
                        // falls through to them.
                        break check;
                    }
                } catch (RuntimeException unused) {
                }
            }
            // Oldest probe: Bluetooth counts when either the A2DP or the SCO flag is on; an
            // exception leaves the result false.
            try {
                bluetoothOutput = audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn();
            } catch (RuntimeException unused) {
            }
        }
        if (bluetoothOutput) {
            return;
        }
        // Reached whenever no Bluetooth route was found, including when every probe failed.
        showAudioNotice(activity, activity.getString(R.string.initial_speaker_volume_notice));
    }

    /**
     * Tries the filename, file_name and download query parameters in turn and returns the first
     * non-blank one, trimmed; then a name from a response-content-disposition parameter. Finding
     * nothing, or any exception while reading the URI, gives an empty string.
     */
    public static String extractFileName(Uri uri) {
        try {
            String queryParameter = uri.getQueryParameter("filename");
            if (queryParameter == null || queryParameter.trim().isEmpty()) {
                queryParameter = uri.getQueryParameter("file_name");
            }
            if (queryParameter == null || queryParameter.trim().isEmpty()) {
                queryParameter = uri.getQueryParameter("download");
            }
            if (queryParameter != null && !queryParameter.trim().isEmpty()) {
                return queryParameter.trim();
            }
            String dispositionName = parseContentDispositionName(uri.getQueryParameter("response-content-disposition"));
            if (!dispositionName.isEmpty()) {
                return dispositionName;
            }
            for (String name : new String[]{"url", "src", "source", "file", "path", "media", "playlist", "manifest", "name"}) {
                String value = uri.getQueryParameter(name);
                if (value != null && urlToMediaType(value.trim()) != 4) {
                    return value.trim();
                }
            }
        } catch (Exception unused) {
        }
        return "";
    }

    /**
     * When extractFileName finds nothing recognisable as media, including an explicit filename
     * without a known suffix, the URL's last path segment is used instead; null input gives an
     * empty string.
     */
    public static String extractFileNameFromUrl(String url) {
        if (url == null) {
            return "";
        }
        Uri parse = Uri.parse(url);
        String fileName = extractFileName(parse);
        if (urlToMediaType(fileName) == 4) {
            String lastPathSegment = parse.getLastPathSegment();
            return lastPathSegment != null ? lastPathSegment : "";
        }
        String normalized = fileName.replace('\\', '/');
        int lastSlash = normalized.lastIndexOf('/');
        return lastSlash >= 0 ? normalized.substring(lastSlash + 1) : normalized;
    }

    // The muxer rejects ADTS-flagged AAC formats, so rebuild a plain AAC format
    public static MediaFormat fixAdtsFormat(MediaFormat mediaFormat) {
        // Only the MIME type, sample rate, channel count, csd-0 and aac-profile are carried into
        // the rebuilt format; every other key of the source is dropped. Formats without a non-zero
        // is-adts key are returned as the same object.
        if (mediaFormat.containsKey("is-adts") && mediaFormat.getInteger("is-adts") != 0) {
            MediaFormat createAudioFormat = MediaFormat.createAudioFormat(mediaFormat.getString("mime"), mediaFormat.getInteger("sample-rate"), mediaFormat.getInteger("channel-count"));
            if (mediaFormat.containsKey("csd-0")) {
                createAudioFormat.setByteBuffer("csd-0", mediaFormat.getByteBuffer("csd-0"));
            }
            if (mediaFormat.containsKey("aac-profile")) {
                createAudioFormat.setInteger("aac-profile", mediaFormat.getInteger("aac-profile"));
            }
            return createAudioFormat;
        }
        return mediaFormat;
    }

    /**
     * The canonical path resolves relative parts and links to one spelling, so two routes to one
     * file give equal keys; if canonicalisation throws, the raw path is used after the same
     * prefix.
     */
    public static String canonicalPathKey(String path) {
        try {
            return "path:" + new File(path).getCanonicalPath();
        } catch (Exception unused) {
            return "path:" + path;
        }
    }

    /**
     * Builds a key under which two URIs for the same stored file compare equal. Attempts run in
     * order: file URIs, external-storage document ids, the provider's _data column, a document id
     * key, and finally the URI text itself. The first three produce path keys comparable with
     * canonicalPathKey and isInAppDownloadFolder.
     */
    public static String storageKey(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return canonicalPathKey(uri.getPath());
        }
        if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
            try {
                String documentId = DocumentsContract.getDocumentId(uri);
                if (documentId.startsWith("primary:")) {
                    // The 8 characters of "primary:" are dropped, so primary:Download/a.mp4
                    // becomes a path key for Download/a.mp4 under the external storage root; ids
                    // on other volumes keep a document key.
                    return canonicalPathKey(Environment.getExternalStorageDirectory() + "/" + documentId.substring(8));
                }
                return "document:" + uri.getAuthority() + ":" + documentId;
            } catch (Exception unused) {
            }
        }
        // A null cursor, no rows, a null value or a query failure all fall through to the
        // document-id key.
        try (Cursor query = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (query != null && query.moveToFirst() && !query.isNull(0)) {
                return canonicalPathKey(query.getString(0));
            }
        } catch (Exception unused) {
        }
        // getDocumentId throws for URIs that are not document URIs, which leaves the plain URI
        // string as the key.
        try {
            return "document:" + uri.getAuthority() + ":" + DocumentsContract.getDocumentId(uri);
        } catch (Exception unused) {
            return uri.toString();
        }
    }

    /**
     * Expects a key from canonicalPathKey or storageKey. The folder key gets a trailing slash
     * before the prefix test, so only entries inside the folder match, not the folder itself or a
     * sibling such as VideoDownloader2.
     */
    public static boolean isInAppDownloadFolder(String pathKey) {
        return pathKey.startsWith(canonicalPathKey(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader").getAbsolutePath()).concat("/"));
    }

    /**
     * Types 8 and 7 count on every API level; type 23 counts from API 28, types 26 and 27 from API
     * 31 and type 30 from API 33. Null gives false.
     */
    public static boolean isBluetoothOutput(AudioDeviceInfo audioDeviceInfo) {
        if (audioDeviceInfo == null) {
            return false;
        }
        int type = audioDeviceInfo.getType();
        if (type == 8 || type == 7) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 28 || type != 23) {
            return (Build.VERSION.SDK_INT < 31 || !(type == 26 || type == 27)) ? Build.VERSION.SDK_INT >= 33 && type == 30 : true;
        }
        return true;
    }

    /**
     * A negative expected length means the size is unknown, so any non-empty file passes;
     * otherwise the length must match exactly. An empty file never counts as complete.
     */
    public static boolean isSegmentComplete(File file, long expectedLength) {
        return file.isFile() && file.length() > 0 && (expectedLength < 0 || file.length() == expectedLength);
    }

    /**
     * Requires the video.twimg.com host, compared without case; null or unparsable URLs give
     * false.
     */
    public static boolean isTwimgVideoUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            if (!"video.twimg.com".equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            String path = uri.getPath().toLowerCase(Locale.US);
            // The lowercased path must contain /vid/<codec>/<digits>/<digits>/ for one of the
            // listed codecs, or an mp4a audio path under /vid/ or /pl/.
            return path.matches(".*/vid/(?:avc1|hev1|hvc1|av01|vp09)/[0-9]+/[0-9]+/.*") || path.contains("/vid/mp4a/") || path.contains("/pl/mp4a/");
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * True when the playlist path holds no further slash after its "/pl/" marker. For
     * /x/pl/abc.m3u8 the prefix is "/x", the check starts after its 2 characters plus 4 for
     * "/pl/", and "abc.m3u8" has no slash, so true; /x/pl/avc1/1/a.m3u8 gives false.
     */
    public static boolean isTwimgRootPlaylist(String url) {
        String twimgPathPrefix = twimgPathPrefix(url);
        if (twimgPathPrefix.isEmpty()) {
            return false;
        }
        return !URI.create(url).getPath().substring(twimgPathPrefix.length() + 4).contains("/");
    }

    // Media type codes: 1 progressive video, 2 HLS, 3 DASH, 4 unknown
    public static int detectMediaType(String url) {
        if (url == null) {
            return 4;
        }
        Uri parse = Uri.parse(url);
        // The path is tested first because a query string defeats the suffix tests in
        // urlToMediaType: the whole of a.mp4?x=1 is unknown, but its path /a.mp4 gives 1.
        int pathType = urlToMediaType(parse.getPath());
        if (pathType != 4) {
            return pathType;
        }
        int fileNameType = urlToMediaType(extractFileName(parse));
        if (fileNameType != 4) {
            return fileNameType;
        }
        try {
            // Last resort: every value of every query parameter, in the order the URI reports
            // them; the first recognised value wins, and a parsing error ends with unknown.
            for (String name : parse.getQueryParameterNames()) {
                for (String value : parse.getQueryParameters(name)) {
                    int valueType = urlToMediaType(value == null ? "" : value.trim());
                    if (valueType != 4) {
                        return valueType;
                    }
                }
            }
        } catch (Exception unused) {
        }
        return 4;
    }

    public static int mimeToMediaType(String mimeType) {
        if (mimeType == null) {
            return 4;
        }
        // Parameters after the first semicolon are dropped and case is ignored, so "Video/MP4;
        // codecs=avc1" gives 1; the four HLS playlist types give 2, DASH gives 3, any other video/
        // type 1 and everything else 4.
        String lowerCase = mimeType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        return (lowerCase.equals("application/vnd.apple.mpegurl") || lowerCase.equals("application/x-mpegurl") || lowerCase.equals("audio/mpegurl") || lowerCase.equals("audio/x-mpegurl")) ? 2 : lowerCase.equals("application/dash+xml") ? 3 : !lowerCase.startsWith("video/") ? 4 : 1;
    }

    /**
     * Decides purely by suffix, case-insensitively, with null treated as empty; HLS and DASH
     * suffixes are tested before the video list, and trailing text such as a query string makes
     * the result 4.
     */
    public static int urlToMediaType(String url) {
        if (url == null) {
            url = "";
        }
        String lowerCase = url.toLowerCase(Locale.US);
        if (lowerCase.endsWith(".m3u8")) {
            return 2;
        }
        if (lowerCase.endsWith(".mpd")) {
            return 3;
        }
        for (int i = 0; i < 13; i++) {
            if (lowerCase.endsWith("." + VIDEO_EXTENSIONS[i])) {
                return 1;
            }
        }
        return 4;
    }

    // Detects the media type from the first bytes of a response body
    public static int sniffMediaType(byte[] data, int length) {
        // length is clamped to the array size, and only the first 512 bytes are decoded as text,
        // with surrounding whitespace trimmed, for the playlist and manifest checks; a length of
        // zero or less gives 4.
        if (length > 0) {
            int size = Math.min(length, data.length);
            String head = new String(data, 0, Math.min(size, 512), StandardCharsets.UTF_8).trim();
            if (head.startsWith("#EXTM3U")) {
                return 2;
            }
            if (head.startsWith("<?xml") && head.contains("<MPD") || head.startsWith("<MPD")) {
                return 3;
            }
            // "ftyp" box, EBML header, "FLV" signature or two MPEG-TS sync bytes
            if (size >= 8 && data[4] == 102 && data[5] == 116 && data[6] == 121 && data[7] == 112
                    || size >= 4 && (data[0] & 0xff) == 26 && (data[1] & 0xff) == 69 && (data[2] & 0xff) == 223 && (data[3] & 0xff) == 163
                    || size >= 3 && data[0] == 70 && data[1] == 76 && data[2] == 86
                    || size >= 376 && (data[0] & 0xff) == 71 && (data[188] & 0xff) == 71) {
                // Each binary signature is tested only when enough bytes exist; the
                // transport-stream test needs 376 so that offset 188, where a second 188-byte
                // packet would begin, is in range.
                return 1;
            }
        }
        return 4;
    }

    /**
     * Returns the first non-blank filename* value, with any charset prefix up to two single quotes
     * removed and percent-decoding applied; otherwise the last plain filename value with
     * surrounding quotes stripped. attachment; filename="a.mp4"; filename*=UTF-8''b%20c.mp4 gives
     * "b c.mp4". Null, blank or name-less headers give an empty string.
     */
    public static String parseContentDispositionName(String header) {
        String fallback = "";
        if (header != null && !header.trim().isEmpty()) {
            for (String part : header.split(";")) {
                String trimmed = part.trim();
                String lowerCase = trimmed.toLowerCase(Locale.US);
                boolean extended = lowerCase.startsWith("filename*=");
                if (extended || lowerCase.startsWith("filename=")) {
                    int equals = trimmed.indexOf('=');
                    if (equals >= 0 && equals + 1 < trimmed.length()) {
                        String value = trimmed.substring(equals + 1).trim();
                        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        // A decoding error keeps the undecoded value; a blank result moves on to
                        // later parts instead of returning.
                        if (extended) {
                            int charsetEnd = value.indexOf("''");
                            if (charsetEnd >= 0) {
                                value = value.substring(charsetEnd + 2);
                            }
                            try {
                                value = URLDecoder.decode(value, "UTF-8");
                            } catch (Exception unused) {
                            }
                            if (!value.trim().isEmpty()) {
                                return value.trim();
                            }
                        } else {
                            // A later plain filename overwrites an earlier one, and it is returned
                            // only if no usable filename* appears.
                            fallback = value.trim();
                        }
                    }
                }
            }
        }
        return fallback;
    }

    /**
     * Returns fallback when the title is null, blank, an http or https URL, or reduces to nothing.
     * Traced: title "My: Clip.MP4 " with extension "MP4" is trimmed, the colon becomes an
     * underscore, the .MP4 suffix is dropped, giving "My_ Clip.mp4". A null or symbol-only
     * extension becomes mp4.
     */
    public static String buildFileName(String title, String extension, String fallback) {
        String cleanExtension = "";
        String trimmed;
        if (title == null) {
            trimmed = "";
        } else {
            trimmed = title.trim();
        }
        if (!trimmed.isEmpty() && !trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            // Order matters: forbidden and control characters become underscores, whitespace runs
            // collapse, trailing dots and spaces go, then one known video suffix is removed so the
            // chosen extension is not doubled.
            String name = trimmed.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]", "_").replaceAll("\\s+", " ").trim()
                    .replaceAll("[. ]+$", "")
                    .replaceFirst("(?i)\\.(mp4|m4v|mov|webm|mkv|avi|flv|ts|m2ts|mpeg|mpg|3gp|3g2)$", "").trim();
            // Capped at 80 characters and trimmed again, since the cut can end on a space; the
            // extension is added after the cap.
            if (name.length() > 80) {
                name = name.substring(0, 80).trim();
            }
            if (!name.isEmpty()) {
                if (extension != null) {
                    cleanExtension = extension.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
                }
                return name + "." + (cleanExtension.isEmpty() ? "mp4" : cleanExtension);
            }
        }
        return fallback;
    }

    /**
     * Characters invalid in file names become underscores; a null or blank result returns false
     * without touching anything. The rename itself and the saving of the record happen in
     * applyDisplayName.
     */
    public static boolean renameDownload(Context context, DownloadRecord downloadRecord, String newName) {
        String name;
        if (newName != null) {
            name = newName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        } else {
            name = "";
        }
        if (name.isEmpty()) {
            return false;
        }
        // A new name without any dot inherits the current extension, read after removing a
        // trailing ".1": current "clip.mp4.1" and new "holiday" give "holiday.mp4".
        if (!name.contains(".")) {
            String currentName = stripPendingSuffix(downloadRecord.fileName);
            int lastDot = currentName.lastIndexOf('.');
            if (lastDot >= 0) {
                name = name.concat(currentName.substring(lastDot));
            }
        }
        // For records without otherFile the gallery setting decides the suffix: with sync_gallery
        // on a trailing ".1" is removed, with it off (the default) one is added, so "holiday.mp4"
        // becomes "holiday.mp4.1".
        if (!downloadRecord.otherFile) {
            if (context.getSharedPreferences("settings", 0).getBoolean("sync_gallery", false)) {
                name = stripPendingSuffix(name);
            } else if (!name.endsWith(".1")) {
                name = name.concat(".1");
            }
        }
        return applyDisplayName(context, downloadRecord, name);
    }

    /**
     * Walks the picked document tree breadth-first and passes every child that looks like video to
     * scanUri. The visited set keeps a directory id from being listed twice; interruption is
     * checked before each folder and each row, so a cancelled scan stops by throwing
     * InterruptedException.
     */
    public static void scanTreeForVideos(Context context, Uri uri, UriScanTask uriScanTask) throws IOException, InterruptedException {
        ArrayDeque<String> pending = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        pending.add(DocumentsContract.getTreeDocumentId(uri));
        while (!pending.isEmpty()) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            String documentId = pending.removeFirst();
            if (!visited.add(documentId)) {
                continue;
            }
            try (Cursor query = context.getContentResolver().query(DocumentsContract.buildChildDocumentsUriUsingTree(uri, documentId), new String[]{"document_id", "_display_name", "mime_type"}, null, null, null)) {
                if (query == null) {
                    // A provider that returns no cursor stops the whole scan, not just this
                    // folder.
                    throw new IOException("Cannot read folder");
                }
                while (query.moveToNext()) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    String childId = query.getString(0);
                    String mimeType = query.getString(2);
                    // Directories are only queued; their own names are never tested.
                    if ("vnd.android.document/directory".equals(mimeType)) {
                        pending.add(childId);
                        continue;
                    }
                    String displayName = query.getString(1);
                    String lowerName;
                    if (displayName == null) {
                        lowerName = "";
                    } else {
                        lowerName = displayName.toLowerCase(Locale.ROOT);
                    }
                    // A file qualifies by a video/ MIME type, by the ".1" suffix of hidden
                    // downloads, whose MIME type is generic, or by one of the listed extensions.
                    if ((mimeType != null && mimeType.startsWith("video/")) || lowerName.endsWith(".1") || lowerName.matches(".*\\.(mp4|m4v|mkv|webm|mov|avi|3gp|ts|mpeg|mpg)$")) {
                        uriScanTask.scanUri(DocumentsContract.buildDocumentUriUsingTree(uri, childId));
                    }
                }
            }
        }
    }

    // File state codes: 1 present, 2 missing, 3 not accessible
    public static int statFileState(String path) {
        if (path == null || path.isEmpty()) {
            return 2;
        }
        try {
            Os.stat(path);
            return 1;
        } catch (ErrnoException e) {
            int errno = e.errno;
            // ENOENT and ENOTDIR mean some part of the path does not exist; any other errno, such
            // as a permission error, leaves the state unknown rather than missing.
            return (errno == OsConstants.ENOENT || errno == OsConstants.ENOTDIR) ? 2 : 3;
        } catch (SecurityException e) {
            return 3;
        }
    }

    /**
     * Returns the path before the first "/pl/" for video.twimg.com URLs ending in .m3u8, else an
     * empty string; a "/pl/" at index 0 also gives empty, so a returned prefix is never blank:
     * /x/pl/a.m3u8 gives "/x".
     */
    public static String twimgPathPrefix(String url) {
        try {
            URI uri = new URI(url);
            if (!"video.twimg.com".equalsIgnoreCase(uri.getHost())) {
                return "";
            }
            String path = uri.getPath();
            int indexOf = path.indexOf("/pl/");
            return (indexOf <= 0 || !path.endsWith(".m3u8")) ? "" : path.substring(0, indexOf);
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Places the message in a rounded, elevated label centred over the activity's content view and
     * announces it for accessibility.
     */
    public static void showAudioNotice(Activity activity, String message) {
        AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
        if (audioManager != null) {
            try {
                // Sets stream 3 to volume index 0 before anything is shown; a RuntimeException
                // from the audio service is ignored.
                audioManager.setStreamVolume(3, 0, 0);
            } catch (RuntimeException unused) {
            }
        }
        // Without the content view no label is added, but the volume change above has already been
        // applied.
        ViewGroup viewGroup = (ViewGroup) activity.findViewById(16908290);
        if (viewGroup == null) {
            return;
        }
        // The tag lets a repeated call find and remove the previous label, so each call leaves at
        // most one tagged notice attached.
        View findViewWithTag = viewGroup.findViewWithTag("playback_audio_notice");
        if (findViewWithTag != null) {
            viewGroup.removeView(findViewWithTag);
        }
        TextView textView = new TextView(activity);
        textView.setTag("playback_audio_notice");
        textView.setText(message);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16.0f);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dpToPx(activity, 24), dpToPx(activity, 14), dpToPx(activity, 24), dpToPx(activity, 14));
        textView.setElevation(dpToPx(activity, 24));
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.argb(232, 24, 27, 34));
        gradientDrawable.setCornerRadius(dpToPx(activity, 12));
        textView.setBackground(gradientDrawable);
        viewGroup.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        textView.announceForAccessibility(message);
        // A ViewTask for the label runs on the main looper 3000 ms later; the Handler is bound to
        // the main looper whichever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new ViewTask(8, textView), 3000);
    }

    /**
     * Switches label, icon and selected state together; the icon is 24 dp square, converted with
     * the display density.
     */
    public static void updateFavoriteButton(Button button, boolean favorite) {
        Context context = button.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        button.setText(favorite ? R.string.unfavorite_current_page : R.string.favorite_current_page);
        // mutate() gives this button its own drawable state, so the tint does not carry over to
        // other users of the same drawable resource.
        Drawable drawable = context.getDrawable(favorite ? R.drawable.ic_bookmark_filled : R.drawable.ic_bookmark).mutate();
        drawable.setTint(-14326805);
        int size = (int) (density * 24.0f);
        drawable.setBounds(0, 0, size, size);
        button.setCompoundDrawablesRelative(drawable, null, null, null);
        button.setSelected(favorite);
    }

    /**
     * Removes exactly one trailing ".1": "a.mp4.1" becomes "a.mp4", while "a.mp4" is returned
     * unchanged.
     */
    public static String stripPendingSuffix(String name) {
        return name.endsWith(".1") ? name.substring(0, name.length() - 2) : name;
    }

    /**
     * Reads the raw script resource once and caches it in pageTitleScript; being synchronized,
     * concurrent first calls read the resource only once.
     */
    public static synchronized String loadPageTitleScript(MainActivity activity) {
        if (pageTitleScript == null) {
            try (InputStream in = activity.getResources().openRawResource(R.raw.media_page_title);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                pageTitleScript = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception unused) {
                // A read failure caches this minimal script instead, so the resource is not read
                // again on later calls.
                pageTitleScript = "({pageUrl:location.href,title:document.title,matched:false})";
            }
        }
        return pageTitleScript;
    }

    /**
     * Fetches a playlist and, while it lists variants, follows whichever variant sorts first.
     * Throws an IOException when the body is not HLS, uses an unsupported key method, or lists
     * neither variants nor segments.
     */
    public static HlsResult loadHlsPlaylist(String playlistUrl, String referer, String userAgent, String cookie) throws IOException {
        URL url = new URL(playlistUrl);
        // Remembers the audio rendition URL of the latest followed variant that named one, across
        // nesting levels; it is attached only to the final media playlist's result.
        URL audioUrl = null;
        // Follows master playlists down to a media playlist
        for (int depth = 0; depth < 4; depth++) {
            // No Range header is sent; referer and cookie are passed on, and openHttpConnection
            // may retry without them.
            HttpURLConnection connection = openHttpConnection(url, referer, userAgent, cookie, "");
            String body;
            URL baseUrl;
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("HLS playlist server returned " + responseCode);
                }
                byte[] data;
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[32768];
                    while (true) {
                        int read = in.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        if (read == 0) {
                            continue;
                        }
                        // Bodies over 2 MiB (2097152 bytes) are rejected before the excess is
                        // buffered.
                        if (out.size() + read > 2097152) {
                            throw new IOException("HLS playlist is too large");
                        }
                        out.write(buffer, 0, read);
                    }
                    data = out.toByteArray();
                }
                body = new String(data, StandardCharsets.UTF_8);
                // Read after the body, so it reflects any redirects followed; all relative URIs in
                // the playlist resolve against this final URL.
                baseUrl = connection.getURL();
            } finally {
                connection.disconnect();
            }
            if (!body.trim().startsWith("#EXTM3U")) {
                Errors.formatError("The server did not return a valid HLS playlist");
                return null;
            }
            ArrayList<StreamUrls> variants = new ArrayList<>();
            ArrayList<StreamSource> segments = new ArrayList<>();
            String[] lines = body.replace("\r", "").split("\n");
            // First pass: audio renditions with a URI are collected by GROUP-ID. The first entry
            // of a group is kept unless a later one says DEFAULT=YES, which replaces it.
            LinkedHashMap<String, URL> audioGroups = new LinkedHashMap<>();
            for (String line : lines) {
                if (line.trim().startsWith("#EXT-X-MEDIA:")) {
                    LinkedHashMap<?, ?> attributes = HlsPlaylistParser.parseAttributes(line.substring(line.indexOf(':') + 1));
                    if ("AUDIO".equals(attributes.get("TYPE")) && attributes.containsKey("URI")) {
                        String groupId = (String) attributes.get("GROUP-ID");
                        if (!audioGroups.containsKey(groupId) || "YES".equals(attributes.get("DEFAULT"))) {
                            audioGroups.put(groupId, new URL(baseUrl, (String) attributes.get("URI")));
                        }
                    }
                }
            }
            // Second-pass state. bandwidth of -1 and segmentDurationMs of -1 mean no pending tag:
            // the next URI line is read as a variant when bandwidth is set, as a segment when a
            // duration is set, and is ignored otherwise.
            String audioGroup = null;
            URL keyUrl = null;
            byte[] iv = null;
            String rangeUrl = "";
            long durationMs = 0L;
            long nextOffset = 0L;
            long bandwidth = -1L;
            long segmentDurationMs = -1L;
            long mediaSequence = 0L;
            long segmentIndex = 0L;
            long rangeOffset = -1L;
            long rangeLength = -1L;
            for (String rawLine : lines) {
                String line = rawLine.trim();
                if (line.isEmpty()) {
                    continue;
                }
                // Only AUDIO and BANDWIDTH are read; a missing or bad BANDWIDTH parses as 0, which
                // still marks the next URI line as a variant because the test is bandwidth >= 0.
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    audioGroup = HlsPlaylistParser.parseAttributes(line.substring(line.indexOf(':') + 1)).get("AUDIO");
                    bandwidth = HlsPlaylistParser.parseLong(HlsPlaylistParser.parseAttributes(line.substring(line.indexOf(':') + 1)).get("BANDWIDTH"), 0L);
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = HlsPlaylistParser.parseLong(line.substring(line.indexOf(':') + 1), 0L);
                } else if (line.startsWith("#EXTINF:")) {
                    // The duration is the text before the first comma, in seconds, so
                    // "#EXTINF:6.006,title" gives 6006 ms; an unparsable value leaves 0, so the
                    // segment is still taken but adds no duration.
                    String duration = line.substring(line.indexOf(':') + 1).split(",", 2)[0];
                    segmentDurationMs = 0L;
                    try {
                        segmentDurationMs = Math.max(0L, Math.round(Double.parseDouble(duration) * 1000.0));
                    } catch (Exception unused) {
                    }
                } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                    // An offset-less range keeps -1 here; the URI line below picks its offset.
                    long[] range = HlsPlaylistParser.parseByteRange(line.substring(line.indexOf(':') + 1), -1L);
                    rangeLength = range[1];
                    rangeOffset = range[0];
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    LinkedHashMap<?, ?> attributes = HlsPlaylistParser.parseAttributes(line.substring(line.indexOf(':') + 1));
                    String method = (String) attributes.get("METHOD");
                    // Each key tag replaces the key for the segments that follow; METHOD=NONE or
                    // no METHOD clears both key and IV.
                    if (method != null && !"NONE".equalsIgnoreCase(method)) {
                        if (!"AES-128".equalsIgnoreCase(method)) {
                            Errors.formatError("Unsupported HLS encryption method: ".concat(method));
                            return null;
                        }
                        String keyUri = (String) attributes.get("URI");
                        if (keyUri == null || keyUri.isEmpty()) {
                            Errors.formatError("HLS key URL is missing");
                            return null;
                        }
                        // The key URI resolves against the playlist's final URL, like segment
                        // URIs.
                        keyUrl = new URL(baseUrl, keyUri);
                        // The IV is hex: an optional 0x prefix is removed, only the last 32 digits
                        // are kept, and shorter values are left-padded with zeros to 16 bytes, so
                        // IV=0x1A gives fifteen zero bytes then 0x1A. A non-hex digit makes
                        // Integer.parseInt throw out of this method.
                        String ivHex = (String) attributes.get("IV");
                        if (ivHex != null && !ivHex.isEmpty()) {
                            if (ivHex.toLowerCase(Locale.US).startsWith("0x")) {
                                ivHex = ivHex.substring(2);
                            }
                            if (ivHex.length() > 32) {
                                ivHex = ivHex.substring(ivHex.length() - 32);
                            }
                            while (ivHex.length() < 32) {
                                ivHex = "0".concat(ivHex);
                            }
                            iv = new byte[16];
                            for (int k = 0; k < 16; k++) {
                                int start = k * 2;
                                iv[k] = (byte) Integer.parseInt(ivHex.substring(start, start + 2), 16);
                            }
                        } else {
                            // Without an IV attribute each segment later gets an IV derived from
                            // its media sequence number.
                            iv = null;
                        }
                    } else {
                        keyUrl = null;
                        iv = null;
                    }
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    LinkedHashMap<?, ?> attributes = HlsPlaylistParser.parseAttributes(line.substring(line.indexOf(':') + 1));
                    String mapUri = (String) attributes.get("URI");
                    if (mapUri != null && !mapUri.isEmpty()) {
                        long mapOffset;
                        long mapLength;
                        if (attributes.containsKey("BYTERANGE")) {
                            long[] range = HlsPlaylistParser.parseByteRange((String) attributes.get("BYTERANGE"), 0L);
                            mapOffset = range[0];
                            mapLength = range[1];
                        } else {
                            mapOffset = -1L;
                            mapLength = -1L;
                        }
                        // An initialization section takes the sequence of the next media segment
                        // without using up an index and is stored as its own entry ahead of those
                        // segments; without BYTERANGE its offset and length stay -1, so it is
                        // fetched whole.
                        long sequence = mediaSequence + segmentIndex;
                        segments.add(new StreamSource(new URL(baseUrl, mapUri), keyUrl, iv, sequence, true, mapOffset, mapLength));
                    }
                } else if (!line.startsWith("#")) {
                    // Variant URIs resolve against the base URL and take the rendition URL of
                    // their AUDIO group, null when the group is unknown; resetting bandwidth stops
                    // later URI lines from being read as variants until another stream tag
                    // appears.
                    if (bandwidth >= 0L) {
                        variants.add(new StreamUrls(new URL(baseUrl, line), bandwidth, audioGroups.get(audioGroup)));
                        bandwidth = -1L;
                    } else if (segmentDurationMs >= 0L) {
                        long sequence = mediaSequence + segmentIndex;
                        URL segmentUrl = new URL(baseUrl, line);
                        if (rangeLength > 0L) {
                            // An offset-less range continues right after the previous range only
                            // when it names the same URL, else it starts at 0: a.ts with 1000@0
                            // and then 500 gets offset 1000 for the second range, and nextOffset
                            // becomes 1500.
                            if (rangeOffset < 0L) {
                                rangeOffset = segmentUrl.toString().equals(rangeUrl) ? nextOffset : 0L;
                            }
                            nextOffset = rangeOffset + rangeLength;
                            rangeUrl = segmentUrl.toString();
                        } else {
                            // A segment without a byte range breaks the chain, so a later
                            // offset-less range restarts at 0.
                            rangeUrl = "";
                            nextOffset = 0L;
                        }
                        segments.add(new StreamSource(segmentUrl, keyUrl, iv, sequence, false, rangeOffset, rangeLength));
                        durationMs += segmentDurationMs;
                        segmentIndex++;
                        // Per-segment tags are reset after each URI so they never leak into the
                        // next segment; key and IV persist until the next key tag.
                        segmentDurationMs = -1L;
                        rangeOffset = -1L;
                        rangeLength = -1L;
                    }
                }
            }
            variants.sort(new ItemComparator(3));
            if (variants.isEmpty() && segments.isEmpty()) {
                Errors.formatError("The HLS playlist contains no video segments");
                return null;
            }
            List<StreamUrls> variantList = Collections.unmodifiableList(variants);
            HlsPlaylistParser playlist = new HlsPlaylistParser(variantList, Collections.unmodifiableList(segments), durationMs);
            // A playlist without variants is a media playlist and is returned with its segments,
            // summed duration and any audio URL picked up on the way.
            if (variantList.isEmpty()) {
                HlsResult result = new HlsResult(playlist);
                result.audioUrl = audioUrl;
                return result;
            }
            // Otherwise the first variant's playlist is fetched on the next pass; the audio URL is
            // only overwritten by a variant that has one.
            StreamUrls variant = variantList.get(0);
            if (variant.audioUrl != null) {
                audioUrl = variant.audioUrl;
            }
            url = variant.url;
        }
        // Reached after four fetches that each returned another list of variants.
        Errors.ioError("HLS variant playlist nesting is too deep");
        return null;
    }

    /**
     * Downloads every segment of a media playlist into directory, reusing complete files left by
     * an earlier run of the same playlist, and reports progress through the callback about once
     * per second. Ends by throwing DownloadCancelledException when paused, the exception a worker
     * stored, or an IOException naming the first incomplete segment.
     */
    public static HlsSession downloadHlsSegments(final HlsPlaylistParser playlist, final File directory, final DownloadRecord downloadRecord, int threads, final MergeCallback callback) throws Exception {
        // The playlist identity is a SHA-256 over each segment's URL path, key path, sequence,
        // offset:length pair and IV. Paths exclude query strings, so a refreshed playlist whose
        // segment URLs differ only in query tokens keeps its id and its finished segments.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        List<?> segments = playlist.segments;
        for (Object item : segments) {
            StreamSource segment = (StreamSource) item;
            HlsPlaylistParser.updateDigest(digest, segment.url.getPath());
            URL keyUrl = segment.keyUrl;
            HlsPlaylistParser.updateDigest(digest, keyUrl == null ? "" : keyUrl.getPath());
            HlsPlaylistParser.updateDigest(digest, Long.toString(segment.sequence));
            HlsPlaylistParser.updateDigest(digest, segment.offset + ":" + segment.length);
            if (segment.iv != null) {
                digest.update(segment.iv);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            builder.append(String.format(Locale.US, "%02x", value));
        }
        String playlistId = builder.toString();
        String storedId = "";
        File idFile = new File(directory, "playlist.id");
        if (idFile.isFile()) {
            try (FileInputStream in = new FileInputStream(idFile);
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    if (read < 0) {
                        break;
                    } else if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                }
                storedId = out.toString("UTF-8");
            }
        }
        // A different playlist invalidates previously downloaded segments
        if (!playlistId.equals(storedId)) {
            deleteRecursively(directory);
        }
        // The directory is recreated when it was wiped or never existed, and the id file is
        // written only when it was absent or different.
        if (!directory.exists() && !directory.mkdirs()) {
            Errors.ioError("Unable to create HLS temporary directory");
            return null;
        }
        if (!playlistId.equals(storedId)) {
            try (FileOutputStream out = new FileOutputStream(idFile)) {
                out.write(playlistId.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Leftover .part files are partial fetches from an interrupted run; downloadSegment writes
        // to these names and renames only on success.
        File[] listFiles = directory.listFiles();
        if (listFiles != null) {
            for (File child : listFiles) {
                if (child.getName().endsWith(".part")) {
                    child.delete();
                }
            }
        }
        // Workers are capped by the segment count but kept at least 1: 8 threads and 3 segments
        // give 3 workers, and an empty playlist still starts one.
        int workers = Math.max(1, Math.min(threads, segments.size()));
        int count = segments.size();
        long[] sizes = new long[count];
        Arrays.fill(sizes, -1L);
        // Expected sizes are known only for byte-range segments; -1 marks the rest, which
        // isSegmentComplete then accepts at any non-zero size.
        for (int i = 0; i < count; i++) {
            long length = ((StreamSource) segments.get(i)).length;
            if (length > 0) {
                sizes[i] = length;
            }
        }
        long totalBytes = 0;
        boolean allKnown = true;
        for (int i = 0; i < count; i++) {
            long size = sizes[i];
            if (size < 0) {
                allKnown = false;
            } else {
                totalBytes += size;
            }
        }
        // The total is reported as -1 unless every segment's size is known; one unknown size hides
        // the whole sum.
        if (!allKnown) {
            totalBytes = -1;
        }
        // Starts from the bytes already complete on disk, so a resumed download does not report
        // zero.
        final AtomicLong downloaded = new AtomicLong(sumSegmentBytes(directory, sizes));
        callback.onProgress(downloaded.get(), totalBytes, 0L);
        final AtomicInteger nextIndex = new AtomicInteger(0);
        final AtomicBoolean failed = new AtomicBoolean(false);
        final AtomicReference failure = new AtomicReference();
        ExecutorService executor = Executors.newFixedThreadPool(workers);
        CountDownLatch done = new CountDownLatch(workers);
        for (int i = 0; i < workers; i++) {
            // All workers share nextIndex, the failed flag, the failure slot, the size table and
            // the downloaded counter; done holds one count per worker and is awaited below.
            executor.execute(new DownloadWorker(callback, failed, nextIndex, playlist, directory, sizes, downloadRecord, downloaded, failure, done));
        }
        // shutdown only refuses new tasks; the submitted workers keep running.
        executor.shutdown();
        long lastBytes = downloaded.get();
        long lastTime = System.currentTimeMillis();
        // Polls every 250 ms until the latch opens. A pause calls shutdownNow, which interrupts
        // the workers, but waiting continues until the latch opens.
        while (!done.await(250L, TimeUnit.MILLISECONDS)) {
            if (callback.isPaused()) {
                executor.shutdownNow();
            }
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            if (elapsed >= 1000) {
                long currentBytes = downloaded.get();
                // Speed is bytes gained since the last report scaled to one second: 3,000,000
                // bytes over 1500 ms reports 2,000,000 bytes per second; a negative difference
                // counts as 0.
                callback.onProgress(currentBytes, totalBytes, (Math.max(0L, currentBytes - lastBytes) * 1000) / Math.max(1L, elapsed));
                lastTime = now;
                lastBytes = currentBytes;
            }
        }
        // Interrupts anything still running once the latch opened, whatever the outcome.
        executor.shutdownNow();
        // Pause is checked before the stored failure, so a pause that made workers fail surfaces
        // as a cancellation.
        if (callback.isPaused()) {
            throw new DownloadCancelledException();
        }
        if (failure.get() != null) {
            throw ((Exception) failure.get());
        }
        // Every file is re-checked against its expected size even when no worker failed; the
        // message numbers segments from 1.
        for (int i = 0; i < segments.size(); i++) {
            if (!isSegmentComplete(segmentFile(directory, i), sizes[i])) {
                throw new IOException("HLS segment " + (i + 1) + " is incomplete");
            }
        }
        long completeBytes = sumSegmentBytes(directory, sizes);
        // With an unknown total the final report uses the completed bytes as the total.
        callback.onProgress(completeBytes, totalBytes > 0 ? totalBytes : completeBytes, 0L);
        // Records whether any stored segment's layout has kind 3; the first such file ends the
        // scan.
        boolean hasKind3Segment = false;
        for (int i = 0; i < segments.size(); i++) {
            if (DeleteHelper.readSegmentLayout(segmentFile(directory, i)).kind == 3) {
                hasKind3Segment = true;
                break;
            }
        }
        return new HlsSession(playlist, directory, completeBytes, hasKind3Segment);
    }

    // Writes all segments of a session to the output, decrypting AES-128 segments
    public static long downloadHlsTrack(HlsSession session, FileOutputStream output, DownloadRecord downloadRecord, MergeCallback listener) {
        // Checked exceptions are caught as Throwable and rethrown through sneakyThrow, so they
        // reach the caller unchanged although the method declares none.
        try {
            // Keys are fetched once per key URL during this call and reused by later segments
            // naming the same URL.
            ConcurrentHashMap<String, byte[]> keys = new ConcurrentHashMap<>();
            DeviceIdHolder copier = new DeviceIdHolder(2);
            long total = 0;
            int i = 0;
            while (i < session.playlist.segments.size()) {
                StreamSource segment = session.playlist.segments.get(i);
                File segmentFile = segmentFile(session.directory, i);
                // The layout read from the stored file says how many leading bytes to skip and how
                // much to copy.
                Mp4SampleInfo layout = DeleteHelper.readSegmentLayout(segmentFile);
                InputStream input = new FileInputStream(segmentFile);
                // skip may move fewer bytes than asked, so it loops; a non-positive skip before
                // the count is reached is reported as unreadable.
                long remaining = layout.skipBytes;
                while (remaining > 0) {
                    long skipped = input.skip(remaining);
                    if (skipped <= 0) {
                        Errors.ioError("Unable to read HLS byte-range segment");
                        return 0L;
                    }
                    remaining -= skipped;
                }
                // Kind 1 copies to the end of the stream (-1); other kinds copy layout.length
                // bytes.
                long limit = layout.kind == 1 ? -1 : layout.length;
                URL keyUrl = segment.keyUrl;
                if (keyUrl != null) {
                    String keyId = keyUrl.toString();
                    byte[] key = keys.get(keyId);
                    if (key == null) {
                        // The key request carries the record's page URL as referer plus its user
                        // agent and cookies, with no Range header.
                        HttpURLConnection connection = openHttpConnection(segment.keyUrl, downloadRecord.pageUrl, downloadRecord.userAgent, downloadRecord.cookies, "");
                        try {
                            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                                throw new IOException("HLS key server returned " + connection.getResponseCode());
                            }
                            try (InputStream in = connection.getInputStream();
                                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                                // Key bodies over 64 bytes are refused while reading; anything
                                // other than exactly 16 bytes is then rejected as an invalid
                                // AES-128 key.
                                byte[] buffer = new byte[64];
                                while (true) {
                                    int read = in.read(buffer);
                                    if (read < 0) {
                                        break;
                                    }
                                    if (read == 0) {
                                        continue;
                                    }
                                    if (out.size() + read > 64) {
                                        throw new IOException("HLS key file is too large");
                                    }
                                    out.write(buffer, 0, read);
                                }
                                key = out.toByteArray();
                            }
                        } finally {
                            connection.disconnect();
                        }
                        if (key.length != 16) {
                            Errors.ioError("Invalid HLS AES-128 key length");
                            return 0L;
                        }
                        keys.put(keyId, key);
                    }
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
                    byte[] iv = segment.iv;
                    if (iv == null) {
                        // Without an explicit IV the media sequence number is used
                        iv = new byte[16];
                        // putLong writes big-endian into bytes 8 to 15, so sequence 5 gives
                        // fifteen zero bytes followed by 0x05.
                        ByteBuffer.wrap(iv).putLong(8, segment.sequence);
                    }
                    // CBC decryption with PKCS5 padding, so the padding of the last block is
                    // stripped from the copied bytes.
                    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                    input = new CipherInputStream(input, cipher);
                }
                // Closing the plain or decrypting stream also closes the underlying file stream.
                try (InputStream source = input) {
                    try {
                        total += copier.copy(source, limit, output, new CancellableProgress(1, listener));
                    } catch (InterruptedIOException e) {
                        throw new DownloadCancelledException();
                    }
                } catch (DownloadCancelledException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other read or decrypt failure deletes the segment file, so it no longer
                    // counts as complete, and is reported with its 1-based number.
                    segmentFile.delete();
                    throw new IOException("Failed to decrypt or read HLS segment " + (i + 1), e);
                }
                i++;
            }
            output.flush();
            return total;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Writes the video segments, and the audio session's segments when present, into separate
     * temporary MP4 files in the session directory, then muxes those files into the output
     * descriptor; each file is closed before muxing begins, and an interruption while muxing
     * becomes DownloadCancelledException.
     */
    public static void muxHlsSession(HlsSession session, FileDescriptor descriptor, DownloadRecord downloadRecord, MergeCallback listener) throws DownloadCancelledException, IOException {
        ArrayList<File> tracks = new ArrayList<>();
        File directory = session.directory;
        File videoFile = new File(directory, "video-track.mp4");
        try (FileOutputStream out = new FileOutputStream(videoFile)) {
            downloadHlsTrack(session, out, downloadRecord, listener);
        }
        tracks.add(videoFile);
        if (session.audio != null) {
            File audioFile = new File(directory, "audio-track.mp4");
            try (FileOutputStream out = new FileOutputStream(audioFile)) {
                downloadHlsTrack(session.audio, out, downloadRecord, listener);
            }
            tracks.add(audioFile);
        }
        try {
            DeleteHelper.muxTracks(tracks, descriptor, new CancellableProgress(1, listener));
        } catch (InterruptedIOException e) {
            throw new DownloadCancelledException();
        }
    }

    /**
     * Renames through the content resolver when the record has a content URI, otherwise by
     * renaming the local file in its own folder. The record's name and path change only after the
     * rename succeeded; zero updated rows, a failed rename or any exception return false.
     */
    public static boolean applyDisplayName(Context context, DownloadRecord downloadRecord, String name) {
        try {
            if (!downloadRecord.contentUri.isEmpty()) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", name);
                if (context.getContentResolver().update(Uri.parse(downloadRecord.contentUri), contentValues, null, null) <= 0) {
                    return false;
                }
            } else {
                File file = new File(downloadRecord.localPath);
                File renamed = new File(file.getParentFile(), name);
                if (!file.renameTo(renamed)) {
                    return false;
                }
                downloadRecord.localPath = renamed.getAbsolutePath();
            }
            downloadRecord.fileName = name;
            new VideoDatabase(context, 7).save(downloadRecord);
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Fetches one segment into a .part file and moves it to its final name only after the body was
     * fully written and synced, so a file under the final name is a completed fetch. Bytes are
     * added to the shared downloaded counter as they arrive.
     */
    public static void downloadSegment(StreamSource segment, File file, DownloadRecord downloadRecord, MergeCallback callback, AtomicLong downloaded) throws DownloadCancelledException, IOException {
        File partFile = new File(file.getAbsolutePath() + ".part");
        if (partFile.exists()) {
            partFile.delete();
        }
        long written = 0;
        HttpURLConnection connection = null;
        try {
            long length = segment.length;
            long offset = segment.offset;
            // HTTP ranges are inclusive: offset 1000 with length 500 requests bytes=1000-1499. A
            // length of 0 or less sends no Range header and takes the whole body.
            String range = length > 0 ? "bytes=" + offset + "-" + (offset + length - 1) : "";
            connection = openHttpConnection(segment.url, downloadRecord.pageUrl, downloadRecord.userAgent, downloadRecord.cookies, range);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HLS segment server returned " + responseCode);
            }
            // A ranged request must come back as 206; any other success code is rejected, since
            // its body would not match this range.
            if (length > 0 && responseCode != 206) {
                throw new IOException("HLS segment server did not return the requested byte range");
            }
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[262144];
                while (true) {
                    int read = in.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    // Pause is checked after each read before writing, so a pause stops the
                    // segment within one buffer of up to 256 KiB.
                    if (callback.isPaused()) {
                        throw new DownloadCancelledException();
                    }
                    if (read == 0) {
                        continue;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    downloaded.addAndGet(read);
                }
                // The data is synced to disk before the rename publishes the file.
                out.getFD().sync();
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to save HLS segment");
            }
        } catch (Exception e) {
            // On any failure the bytes this call added are taken back out of the shared counter
            // and the partial file is removed, so a retry does not count them twice.
            downloaded.addAndGet(-written);
            partFile.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Showing removes the .nomedia marker before files are renamed and retyped; hiding creates it
     * before and again after the pass. Only completed downloads without otherFile are synced.
     */
    public static void setGalleryVisibility(Context context, boolean visible) {
        if (visible) {
            if (Build.VERSION.SDK_INT >= 29) {
                String relativePath = Strings.concat(new StringBuilder(), Environment.DIRECTORY_DOWNLOADS, "/VideoDownloader");
                try {
                    // From API 29 the marker is a MediaStore Downloads row matched by name and
                    // relative path with a trailing slash; failures are ignored.
                    context.getContentResolver().delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_display_name=? AND relative_path=?", new String[]{".nomedia", relativePath.concat("/")});
                } catch (Exception unused) {
                }
            } else {
                try {
                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader/.nomedia");
                    if (file.exists()) {
                        file.delete();
                    }
                } catch (Exception unused) {
                }
            }
        } else {
            ensureNomediaFile(context);
        }
        ArrayList<?> records = new VideoDatabase(context, 7).getAll();
        for (Object item : records) {
            DownloadRecord record = (DownloadRecord) item;
            if (!record.otherFile && "completed".equals(record.status)) {
                syncDownloadToGallery(context, record, visible);
            }
        }
        if (!visible) {
            ensureNomediaFile(context);
        }
    }

    /**
     * From API 29 an existing marker row ends the call and otherwise one is inserted through
     * MediaStore; errors in either step are ignored.
     */
    public static void ensureNomediaFile(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            String relativePath = Strings.concat(new StringBuilder(), Environment.DIRECTORY_DOWNLOADS, "/VideoDownloader");
            try (Cursor query = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_display_name=? AND relative_path=?", new String[]{".nomedia", relativePath.concat("/")}, null)) {
                if (query != null && query.moveToFirst()) {
                    return;
                }
            } catch (Exception unused) {
            }
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("_display_name", ".nomedia");
                contentValues.put("mime_type", "application/octet-stream");
                contentValues.put("relative_path", relativePath);
                context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception unused) {
            }
            return;
        }
        try {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VideoDownloader");
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File nomedia = new File(folder, ".nomedia");
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
            // Below API 29 the folder and file are created directly and the media scanner is told
            // about the file.
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(nomedia)));
        } catch (Exception unused) {
        }
    }

    // Hidden downloads carry a ".1" suffix and a generic MIME type so the gallery skips them
    public static void syncDownloadToGallery(Context context, DownloadRecord downloadRecord, boolean visible) {
        // Referenced videos, other files and imported files in app storage are never touched.
        if (downloadRecord.referencedVideo || downloadRecord.otherFile || downloadRecord.localPath.startsWith(new File(context.getFilesDir(), "imports").getAbsolutePath() + File.separator)) {
            return;
        }
        // The target name follows the same ".1" rule as renameDownload: removed when visible,
        // appended when hidden and not already present.
        String name = downloadRecord.fileName;
        if (visible) {
            name = stripPendingSuffix(name);
        } else if (!name.endsWith(".1")) {
            name = name.concat(".1");
        }
        // Kept so the media scanner can also be told about the old path after a rename on the
        // file-path route.
        String previousPath = downloadRecord.localPath;
        try {
            // A failed rename abandons the sync; when the name is already right no rename is
            // attempted.
            if (!name.equals(downloadRecord.fileName) && !applyDisplayName(context, downloadRecord, name)) {
                return;
            }
            // From API 29 with a content URI the row's MIME type becomes the real type when
            // visible and a generic binary type when hidden; the same change, plus media_type 3 or
            // 0, goes through the Files entry with the same id, and a failure there is ignored.
            if (Build.VERSION.SDK_INT >= 29 && !downloadRecord.contentUri.isEmpty()) {
                Uri parse = Uri.parse(downloadRecord.contentUri);
                ContentValues contentValues = new ContentValues();
                contentValues.put("mime_type", visible ? downloadRecord.mimeType : "application/octet-stream");
                context.getContentResolver().update(parse, contentValues, null, null);
                try {
                    long parseId = ContentUris.parseId(parse);
                    Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), parseId);
                    ContentValues fileValues = new ContentValues();
                    fileValues.put("mime_type", visible ? downloadRecord.mimeType : "application/octet-stream");
                    fileValues.put("media_type", visible ? 3 : 0);
                    context.getContentResolver().update(withAppendedId, fileValues, null, null);
                } catch (Exception unused) {
                }
            } else if (!downloadRecord.localPath.isEmpty()) {
                // Otherwise, for a file path, the scanner is notified of the old path when it
                // differs and then of the new path.
                if (!previousPath.isEmpty() && !previousPath.equals(downloadRecord.localPath)) {
                    context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(previousPath))));
                }
                context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(downloadRecord.localPath))));
            }
            // The record is saved after the gallery updates; any exception before this point skips
            // the save silently.
            new VideoDatabase(context, 7).save(downloadRecord);
        } catch (Exception unused) {
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or TB is reached, then shows fewer decimals as
     * it grows: 1536 gives "1.50 KB", 150000 gives "146 KB", 10485760 gives "10.0 MB". Negative
     * sizes show a dash.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 0) {
            return "—";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = {"KB", "MB", "GB", "TB"};
        int unit = -1;
        do {
            value /= 1024.0d;
            unit++;
            if (value < 1024.0d) {
                break;
            }
        } while (unit < 3);
        return String.format(Locale.US, value >= 100.0d ? "%.0f %s" : value >= 10.0d ? "%.1f %s" : "%.2f %s", Double.valueOf(value), units[unit]);
    }

    /**
     * Rounds to the nearest pixel: 24 dp at density 2.75 gives 66.
     */
    public static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Truncates to whole seconds: 3725000 ms gives "1:02:05", 65000 ms gives "01:05", and negative
     * values give "00:00".
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0L, millis / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", Long.valueOf(hours), Long.valueOf(minutes), Long.valueOf(secs));
        }
        return String.format(Locale.US, "%02d:%02d", Long.valueOf(minutes), Long.valueOf(secs));
    }

    /**
     * Returns the local file's folder, the path itself when it has no parent, or a fixed relative
     * label when the record has only a content URI.
     */
    public static String folderPathOf(DownloadRecord downloadRecord) {
        if (!downloadRecord.localPath.isEmpty()) {
            File parentFile = new File(downloadRecord.localPath).getParentFile();
            if (parentFile == null) {
                return downloadRecord.localPath;
            }
            return parentFile.getAbsolutePath();
        }
        return "Download/VideoDownloader";
    }

    // Returns 1 when the file is readable, 2 when it is gone, 3 when its state is unknown
    public static int checkDownloadState(Context context, DownloadRecord downloadRecord) {
        // Records without a content URI are judged by their local path alone.
        if (downloadRecord.contentUri.isEmpty()) {
            return statFileState(downloadRecord.localPath);
        }
        Uri parse = Uri.parse(downloadRecord.contentUri);
        if ("file".equals(parse.getScheme())) {
            return statFileState(parse.getPath());
        }
        // Opening the URI for reading is the real test; a null descriptor counts as unknown.
        try {
            ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(parse, "r");
            int state = openFileDescriptor == null ? 3 : 1;
            if (openFileDescriptor != null) {
                openFileDescriptor.close();
            }
            return state;
        } catch (FileNotFoundException e) {
            // On FileNotFoundException the row is queried: a cursor with no rows means the item
            // was removed, and a SecurityException means unknown; other errors or a non-empty
            // result move on.
            try (Cursor query = context.getContentResolver().query(parse, null, null, null, null)) {
                if (query != null && !query.moveToFirst()) {
                    return 2;
                }
            } catch (SecurityException e2) {
                return 3;
            } catch (Exception unused) {
            }
            // Next, an ErrnoException anywhere in the cause chain decides missing versus unknown
            // the same way statFileState does.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof ErrnoException) {
                    int errno = ((ErrnoException) cause).errno;
                    return (errno == OsConstants.ENOENT || errno == OsConstants.ENOTDIR) ? 2 : 3;
                }
            }
            // Last, the item counts as missing only when a local path exists and stat reports it
            // missing; everything else stays unknown.
            if (downloadRecord.localPath.isEmpty() || statFileState(downloadRecord.localPath) != 2) {
                return 3;
            }
            return 2;
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * Index 12 maps to segment-00012.bin; padding to five digits keeps names in index order when
     * sorted as text, for indexes below 100000.
     */
    public static File segmentFile(File directory, int index) {
        return new File(directory, String.format(Locale.US, "segment-%05d.bin", Integer.valueOf(index)));
    }

    /**
     * Counts only files that pass isSegmentComplete against their expected size, so partial or
     * wrong-sized files add nothing.
     */
    public static long sumSegmentBytes(File directory, long[] sizes) {
        long total = 0;
        for (int i = 0; i < sizes.length; i++) {
            File file = segmentFile(directory, i);
            if (isSegmentComplete(file, sizes[i])) {
                total = file.length() + total;
            }
        }
        return total;
    }

    // Cookies are only sent when the request goes to the referer's host
    public static HttpURLConnection createConnection(URL url, String referer, String userAgent, String cookie) throws IOException {
        // Redirects are followed automatically; connect and read timeouts are 15 and 30 seconds.
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setConnectTimeout(15000);
        httpURLConnection.setReadTimeout(30000);
        httpURLConnection.setInstanceFollowRedirects(true);
        // With identity encoding the bytes read, and any byte range, refer to the resource's own
        // bytes rather than a compressed form.
        httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
        if (userAgent != null && !userAgent.isEmpty()) {
            httpURLConnection.setRequestProperty("User-Agent", userAgent);
        }
        if (referer != null && !referer.isEmpty()) {
            httpURLConnection.setRequestProperty("Referer", referer);
        }
        if (cookie != null && !cookie.isEmpty()) {
            boolean sameHost = false;
            if (referer != null && !referer.isEmpty()) {
                try {
                    sameHost = url.getHost().equalsIgnoreCase(new URL(referer).getHost());
                } catch (Exception unused) {
                }
            }
            if (sameHost) {
                httpURLConnection.setRequestProperty("Cookie", cookie);
            }
        }
        return httpURLConnection;
    }

    /**
     * A content URI must open for reading; otherwise the local path must name an existing regular
     * file. Unlike checkDownloadState, any failure simply gives false.
     */
    public static boolean isFileAvailable(Context context, DownloadRecord downloadRecord) {
        if (!downloadRecord.contentUri.isEmpty()) {
            try {
                ParcelFileDescriptor openFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(downloadRecord.contentUri), "r");
                boolean available = openFileDescriptor != null;
                if (openFileDescriptor != null) {
                    openFileDescriptor.close();
                }
                return available;
            } catch (Exception unused) {
                return false;
            }
        }
        return !downloadRecord.localPath.isEmpty() && new File(downloadRecord.localPath).isFile();
    }

    // Copies the audio samples inside the given ranges, splitting ADTS samples into raw AAC frames
    public static void copyAacTrimmed(MediaExtractor mediaExtractor, MediaMuxer mediaMuxer, int muxerTrack, int extractorTrack, List<Size> ranges) throws IOException, InterruptedException {
        // Ranges are in milliseconds and converted to microseconds. Output times are laid end to
        // end: each range is shifted by the summed length of the ranges before it, and each
        // timestamp is forced at least 1 µs past the previous one so the muxer gets strictly
        // rising times.
        MediaFormat trackFormat = mediaExtractor.getTrackFormat(extractorTrack);
        boolean adts = trackFormat.containsKey("is-adts") && trackFormat.getInteger("is-adts") != 0;
        int sampleRate = adts ? trackFormat.getInteger("sample-rate") : 0;
        // One 2 MiB direct buffer is reused for every sample.
        ByteBuffer buffer = ByteBuffer.allocateDirect(2097152);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long lastTime = -1;
        long offset = 0;
        for (Size range : ranges) {
            long startUs = range.start * 1000L;
            long endUs = range.end * 1000L;
            // The seek can land before startUs; earlier non-ADTS samples are read past, and ADTS
            // frames are filtered by their own computed times.
            mediaExtractor.seekTo(startUs, 0);
            while (mediaExtractor.getSampleTrackIndex() >= 0 && mediaExtractor.getSampleTime() < endUs) {
                FrameWriter.checkCancelled();
                long sampleTime = mediaExtractor.getSampleTime();
                if (adts) {
                    ((Buffer) buffer).clear();
                    int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        break;
                    }
                    int position = 0;
                    int frame = 0;
                    while (position < sampleSize) {
                        int remaining = sampleSize - position;
                        // An ADTS sample may pack several frames. Each header needs at least 7
                        // bytes, 12 sync bits set and zero layer bits; the 0xF6 mask ignores the
                        // version bit and the protection-absent bit.
                        if (remaining < 7 || (buffer.get(position) & 0xff) != 255 || (buffer.get(position + 1) & 0xf6) != 240) {
                            Errors.ioError("Invalid ADTS header");
                            return;
                        }
                        // With the protection-absent bit set the header is 7 bytes; otherwise a
                        // 2-byte CRC follows, making 9.
                        int headerSize = (buffer.get(position + 1) & 1) != 0 ? 7 : 9;
                        int rateIndex = buffer.get(position + 2) >> 2 & 0xf;
                        // The sampling index must match the format's rate, and the two low bits of
                        // byte 6, the raw-data-block count minus one, must be zero, so each frame
                        // carries one AAC block.
                        if (rateIndex >= 13 || SAMPLE_RATES[rateIndex] != sampleRate || (buffer.get(position + 6) & 3) != 0) {
                            Errors.ioError("Unsupported ADTS configuration");
                            return;
                        }
                        // The 13-bit frame length, header included, spans the low 2 bits of byte
                        // 3, all of byte 4 and the top 3 bits of byte 5.
                        int frameLength = (buffer.get(position + 3) & 3) << 11 | (buffer.get(position + 4) & 0xff) << 3 | (buffer.get(position + 5) & 0xe0) >> 5;
                        if (frameLength <= headerSize || frameLength > remaining) {
                            Errors.ioError("Truncated ADTS frame");
                            return;
                        }
                        // Each AAC frame holds 1024 samples
                        long frameTime = frame * 1024000000L / sampleRate + sampleTime;
                        // Frame k starts k × 1024 samples after the sample time: at 44100 Hz frame
                        // 2 is 2048000000 / 44100 = 46439 µs later.
                        if (frameTime >= startUs && frameTime < endUs) {
                            long time = Math.max(lastTime + 1, offset + frameTime - startUs);
                            // Only the payload after the header is written, matching the format
                            // that fixAdtsFormat rebuilt without ADTS framing; flags are 0.
                            bufferInfo.set(position + headerSize, frameLength - headerSize, time, 0);
                            mediaMuxer.writeSampleData(muxerTrack, buffer, bufferInfo);
                            lastTime = time;
                        }
                        position += frameLength;
                        frame++;
                    }
                } else if (sampleTime >= startUs) {
                    ((Buffer) buffer).clear();
                    int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                    if (sampleSize < 0) {
                        break;
                    }
                    // Non-ADTS samples are written whole, with only the lowest bit of the
                    // extractor's sample flags carried over as flag 1.
                    long time = Math.max(lastTime + 1, offset + sampleTime - startUs);
                    bufferInfo.set(0, sampleSize, time, (mediaExtractor.getSampleFlags() & 1) != 0 ? 1 : 0);
                    mediaMuxer.writeSampleData(muxerTrack, buffer, bufferInfo);
                    lastTime = time;
                }
                mediaExtractor.advance();
            }
            // offset advances by the full range length even when fewer samples were written, so
            // audio uses the same offsets as the video ranges.
            offset = endUs - startUs + offset;
        }
    }

    /**
     * Decodes one range and hands each frame inside it to frameWriter with times shifted so the
     * range starts at offsetUs. Input ends with an empty end-of-stream buffer at the first sample
     * at or past endUs, or when data runs out; the loop ends when that flag comes out of the
     * decoder.
     */
    public static void decodeVideoRange(MediaExtractor mediaExtractor, MediaFormat mediaFormat, FrameWriter frameWriter, Size range, long offsetUs, long totalUs, ImportProgressReporter importProgressReporter) throws IOException, InterruptedException {
        long startUs = range.start * 1000L;
        long endUs = range.end * 1000L;
        mediaExtractor.seekTo(startUs, 0);
        MediaCodec decoder = MediaCodec.createDecoderByType(mediaFormat.getString("mime"));
        try {
            // COLOR_FormatYUV420Flexible
            mediaFormat.setInteger("color-format", 2135033992);
            // Rotation is forced to 0 for decoding; writeTrimmedVideo passes the original rotation
            // to the muxer as an orientation hint instead.
            mediaFormat.setInteger("rotation-degrees", 0);
            decoder.configure(mediaFormat, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            long lastActivity = SystemClock.elapsedRealtime();
            boolean outputDone = false;
            boolean inputDone = false;
            while (!outputDone) {
                FrameWriter.checkCancelled();
                if (!inputDone) {
                    int inputIndex = decoder.dequeueInputBuffer(1000L);
                    if (inputIndex >= 0) {
                        long sampleTime = mediaExtractor.getSampleTime();
                        // A negative sample time means the extractor has no more data; like
                        // reaching endUs, it leads to the end-of-stream path below.
                        int sampleSize = (sampleTime >= 0 && sampleTime < endUs) ? mediaExtractor.readSampleData(decoder.getInputBuffer(inputIndex), 0) : -1;
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, 4);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
                            mediaExtractor.advance();
                        }
                        lastActivity = SystemClock.elapsedRealtime();
                    }
                }
                int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000L);
                if (outputIndex >= 0) {
                    try {
                        if (bufferInfo.size > 0) {
                            long presentationTimeUs = bufferInfo.presentationTimeUs;
                            // Frames from before startUs, which the seek can produce, and frames
                            // at or after endUs are released without writing.
                            if (presentationTimeUs >= startUs && presentationTimeUs < endUs) {
                                try (Image outputImage = decoder.getOutputImage(outputIndex)) {
                                    frameWriter.writeFrame(outputImage, offsetUs + bufferInfo.presentationTimeUs - startUs);
                                }
                                // Progress is the share of all selected time written so far,
                                // capped at 99 until writeTrimmedVideo reports 100: with 10 s in
                                // total, offset 4 s and a frame 1 s into its range this gives 50.
                                importProgressReporter.updateCount((int) Math.min(99L, ((offsetUs + bufferInfo.presentationTimeUs - startUs) * 100L) / totalUs));
                            }
                        }
                        outputDone = (bufferInfo.flags & 4) != 0;
                    } finally {
                        decoder.releaseOutputBuffer(outputIndex, false);
                    }
                    lastActivity = SystemClock.elapsedRealtime();
                }
                // Thirty seconds without a queued input or a dequeued output counts as a stall.
                if (SystemClock.elapsedRealtime() - lastActivity > 30000L) {
                    throw new IOException("Decoder stalled");
                }
            }
        } finally {
            // The nested finally releases the decoder even when stop throws.
            try {
                decoder.stop();
            } finally {
                decoder.release();
            }
        }
    }

    // Re-encodes the marked video ranges into the output file and copies the matching audio
    public static void writeTrimmedVideo(Context context, DownloadRecord downloadRecord, ChunkIndex marks, File output, ImportProgressReporter progress) throws IOException, InterruptedException {
        // Checked exceptions are rethrown unchanged via sneakyThrow, whatever the signature
        // declares.
        try {
            Uri uri;
            if (downloadRecord.contentUri.isEmpty()) {
                uri = Uri.fromFile(new File(downloadRecord.localPath));
            } else {
                uri = Uri.parse(downloadRecord.contentUri);
            }
            // Two extractors on the same source let video and audio be read independently, each
            // seeking and advancing on its own.
            MediaExtractor videoExtractor = new MediaExtractor();
            MediaExtractor audioExtractor = new MediaExtractor();
            MediaMuxer muxer = null;
            boolean finished = false;
            try {
                videoExtractor.setDataSource(context, uri, null);
                audioExtractor.setDataSource(context, uri, null);
                int videoTrack = -1;
                for (int track = 0; track < videoExtractor.getTrackCount(); track++) {
                    if (videoExtractor.getTrackFormat(track).getString("mime").startsWith("video/")) {
                        videoTrack = track;
                        break;
                    }
                }
                int audioTrack = -1;
                for (int track = 0; track < audioExtractor.getTrackCount(); track++) {
                    if (audioExtractor.getTrackFormat(track).getString("mime").startsWith("audio/")) {
                        audioTrack = track;
                        break;
                    }
                }
                if (videoTrack < 0 || marks.entries.isEmpty()) {
                    throw new IOException("No marked video");
                }
                MediaFormat trackFormat = videoExtractor.getTrackFormat(videoTrack);
                // Marks are in milliseconds and each end is clipped to the track duration; without
                // a duration key nothing is clipped.
                long durationUs = trackFormat.containsKey("durationUs") ? trackFormat.getLong("durationUs") : Long.MAX_VALUE;
                ChunkIndex clipped = new ChunkIndex(0);
                for (Size range : (List<Size>) marks.getRanges()) {
                    clipped.addRange(range.start, (int) Math.min(range.end, durationUs / 1000L));
                }
                if (clipped.entries.isEmpty()) {
                    throw new IOException("Marks outside video");
                }
                List<Size> ranges = clipped.getRanges();
                videoExtractor.selectTrack(videoTrack);
                // The audio track, if any, is added to the muxer before FrameWriter is created
                // with it.
                muxer = new MediaMuxer(output.getAbsolutePath(), 0);
                if (trackFormat.containsKey("rotation-degrees")) {
                    muxer.setOrientationHint(trackFormat.getInteger("rotation-degrees"));
                }
                int audioMuxerTrack;
                if (audioTrack >= 0) {
                    audioExtractor.selectTrack(audioTrack);
                    // The audio format goes through fixAdtsFormat, and copyAacTrimmed strips the
                    // ADTS headers to match.
                    audioMuxerTrack = muxer.addTrack(fixAdtsFormat(audioExtractor.getTrackFormat(audioTrack)));
                } else {
                    audioMuxerTrack = -1;
                }
                long totalUs = 0L;
                for (Size range : ranges) {
                    totalUs += (range.end - range.start) * 1000L;
                }
                try (FrameWriter frameWriter = new FrameWriter(trackFormat, muxer)) {
                    long offsetUs = 0L;
                    for (Size range : ranges) {
                        decodeVideoRange(videoExtractor, trackFormat, frameWriter, range, offsetUs, totalUs, progress);
                        offsetUs += (range.end - range.start) * 1000L;
                    }
                    // lastPresentationTimeUs stays negative when no frame was written, and then
                    // end of stream is never queued to the encoder.
                    if (frameWriter.lastPresentationTimeUs >= 0L) {
                        // Signal end of stream and let the encoder drain
                        frameWriter.encoder.queueInputBuffer(frameWriter.dequeueInputIndex(), 0, 0, frameWriter.lastPresentationTimeUs + 1L, 4);
                        // The drain loop gives up after 30 seconds.
                        long deadline = SystemClock.elapsedRealtime() + 30000L;
                        while (!frameWriter.outputDone) {
                            FrameWriter.checkCancelled();
                            frameWriter.drainOutput();
                            if (SystemClock.elapsedRealtime() > deadline) {
                                Errors.ioError("Encoder timed out");
                                break;
                            }
                        }
                    } else {
                        Errors.ioError("No video frames in selected ranges");
                    }
                }
                // Audio is copied only after all video has been encoded and drained, using the
                // same clipped ranges.
                if (audioMuxerTrack >= 0) {
                    copyAacTrimmed(audioExtractor, muxer, audioMuxerTrack, audioTrack, ranges);
                }
                muxer.stop();
                finished = true;
                progress.updateCount(100);
            } catch (Throwable e) {
                // On failure both extractors and the muxer are released and an unfinished output
                // file is deleted before the error is rethrown.
                videoExtractor.release();
                audioExtractor.release();
                if (muxer != null) {
                    try {
                        muxer.release();
                    } catch (Exception unused) {
                    }
                }
                if (!finished) {
                    output.delete();
                }
                throw e;
            }
            videoExtractor.release();
            audioExtractor.release();
            try {
                muxer.release();
            } catch (Exception unused) {
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Handles only records whose otherFile flag equals otherFiles and whose status is completed.
     * The result counts deletions in start, collects in marks the ids whose files were already
     * missing, and counts other skipped or failed ids in end; ids without a record are counted
     * nowhere. itemCallback gets the running count of processed ids.
     */
    public static MarkSelection deleteDownloads(Context context, List<Long> ids, boolean otherFiles, boolean deleteFiles, IntConsumer itemCallback) {
        VideoDatabase videoDatabase = new VideoDatabase(context, 7);
        MarkSelection markSelection = new MarkSelection();
        HashSet<Long> deleted = new HashSet<>();
        try {
            int processed = 0;
            for (Long id : ids) {
                DownloadRecord record = videoDatabase.findById(id);
                if (record != null) {
                    if (record.otherFile == otherFiles && "completed".equals(record.status)) {
                        if (deleteDownload(context, record, deleteFiles)) {
                            deleted.add(id);
                        } else if (deleteFiles && checkDownloadState(context, record) == 2) {
                            markSelection.marks.add(id);
                        } else {
                            markSelection.end++;
                        }
                    } else {
                        markSelection.end++;
                    }
                }
                processed++;
                itemCallback.accept(processed);
            }
        } finally {
            // Rows are removed in finally, so deletions already done are recorded even if a later
            // item throws.
            videoDatabase.delete(deleted);
        }
        markSelection.start = deleted.size();
        return markSelection;
    }

    /**
     * With deleteFiles nothing happens unless the file currently checks as present, and a failed
     * file delete returns false before anything else is touched. The thumbnail is removed in both
     * modes, the cache directories only when files are deleted.
     */
    public static boolean deleteDownload(Context context, DownloadRecord downloadRecord, boolean deleteFiles) {
        if (deleteFiles && checkDownloadState(context, downloadRecord) != 1) {
            return false;
        }
        try {
            if (deleteFiles && !downloadRecord.contentUri.isEmpty()) {
                if (context.getContentResolver().delete(Uri.parse(downloadRecord.contentUri), null, null) == 0) {
                    return false;
                }
            } else if (deleteFiles && !downloadRecord.localPath.isEmpty() && !new File(downloadRecord.localPath).delete()) {
                return false;
            }
            if (!downloadRecord.thumbnailPath.isEmpty()) {
                new File(downloadRecord.thumbnailPath).delete();
            }
            if (deleteFiles) {
                deleteRecursively(hlsCacheDir(context, downloadRecord.id));
                DeleteHelper.clearTempDir(DeleteHelper.downloadDir(context, downloadRecord.id));
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Deletes children first, since a directory must be empty to be deleted; listFiles is null for
     * plain files. Failures are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.exists()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    // Retries once without referer and cookie when the server rejects the request
    public static HttpURLConnection openHttpConnection(URL url, String referer, String userAgent, String cookie, String range) throws IOException {
        // The Range header is set before connecting, and the same value is reused on the retry.
        HttpURLConnection connection = createConnection(url, referer, userAgent, cookie);
        if (!range.isEmpty()) {
            connection.setRequestProperty("Range", range);
        }
        connection.connect();
        int responseCode = connection.getResponseCode();
        // Returns the first connection unless it got 401 or 403 and there was a referer or cookie
        // to drop.
        if ((responseCode != 401 && responseCode != 403) || ((referer == null || referer.isEmpty()) && (cookie == null || cookie.isEmpty()))) {
            return connection;
        }
        connection.disconnect();
        // Empty referer and cookie make createConnection send neither header; the retry's response
        // code is left for the caller to check.
        HttpURLConnection retry = createConnection(url, "", userAgent, "");
        if (!range.isEmpty()) {
            retry.setRequestProperty("Range", range);
        }
        retry.connect();
        return retry;
    }

    /**
     * Prefers the app's external files area and falls back to internal storage when it is
     * unavailable; each download id gets its own folder under hls.
     */
    public static File hlsCacheDir(Context context, long id) {
        File base = context.getExternalFilesDir("hls");
        if (base == null) {
            base = new File(context.getFilesDir(), "hls");
        }
        return new File(base, Long.toString(id));
    }

    /**
     * The unchecked cast to T is erased at run time, so the original throwable is thrown as it is;
     * the RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
