package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.DownloadService;
import com.lannetra.videoload.MediaSegment;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static helpers shared by the download engine and the download list.
 */
public final class DeleteHelper {
    private DeleteHelper() {
    }

    // Download engine members.

    // How long a hidden page may take to offer a link that matches the download.
    public static final long RELOAD_TIMEOUT_MS = 30_000L;
    // ISO-8601 duration: years, months, days, hours, minutes, seconds.
    public static final Pattern DURATION = Pattern.compile(
            "P(?:([\\d.]+)Y)?(?:([\\d.]+)M)?(?:([\\d.]+)D)?(?:T(?:([\\d.]+)H)?(?:([\\d.]+)M)?(?:([\\d.]+)S)?)?");

    public static Context wrapContext(Context context) {
        return WindowUtils.wrapContext(context);
    }

    public static HttpURLConnection openConnection(URL url, DownloadRecord item) throws IOException {
        return MediaUtils.createConnection(url, item.pageUrl, item.userAgent, item.cookies);
    }

    // "PT1M30.5S" gives 90500; a year counts 365 days and a month 30. Absent or unreadable gives 0.
    public static long parseDuration(String value) {
        final double[] unitMs = {365 * 86_400_000.0, 30 * 86_400_000.0, 86_400_000.0, 3_600_000.0, 60_000.0, 1_000.0};
        try {
            Matcher matcher = DURATION.matcher(value.trim());
            if (!matcher.matches()) {
                return 0;
            }
            double total = 0;
            for (int i = 0; i < unitMs.length; i++) {
                if (matcher.group(i + 1) != null) {
                    total += Double.parseDouble(matcher.group(i + 1)) * unitMs[i];
                }
            }
            return Math.round(total);
        } catch (Exception ignored) {
            return 0;
        }
    }

    // The first direct child element with the given tag, or null.
    public static Element findChild(Element parent, String name) {
        ArrayList<Element> children = findChildren(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    public static ArrayList<Element> findChildren(Element parent, String name) {
        ArrayList<Element> children = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    // Applies the element's own BaseURL, if it has one, to the inherited base.
    public static URL resolveBase(URL base, Element element) throws IOException {
        Element baseUrl = findChild(element, "BaseURL");
        String text = baseUrl == null ? "" : baseUrl.getTextContent().trim();
        return text.isEmpty() ? base : new URL(base, text);
    }

    // The template's attribute, else the fallback template's, else "".
    public static String templateAttribute(Element template, Element fallback, String name) {
        if (template.hasAttribute(name) || fallback == null) {
            return template.getAttribute(name);
        }
        return fallback.getAttribute(name);
    }

    /**
     * Fills $RepresentationID$, $Bandwidth$, $Number$ and $Time$, the last three with an optional
     * width such as $Number%05d$; "$$" gives "$". Unknown identifiers stay as written.
     */
    public static String formatTemplate(String template, String representationId, long bandwidth, long number, long time) {
        StringBuilder out = new StringBuilder();
        int index = 0;
        while (index < template.length()) {
            int open = template.indexOf('$', index);
            int close = open < 0 ? -1 : template.indexOf('$', open + 1);
            if (close < 0) {
                out.append(template, index, template.length());
                break;
            }
            out.append(template, index, open);
            String name = template.substring(open + 1, close);
            int percent = name.indexOf('%');
            String format = percent < 0 ? "%d" : name.substring(percent);
            switch (percent < 0 ? name : name.substring(0, percent)) {
                case "":
                    out.append('$');
                    break;
                case "RepresentationID":
                    out.append(representationId);
                    break;
                case "Bandwidth":
                    out.append(String.format(Locale.US, format, bandwidth));
                    break;
                case "Number":
                    out.append(String.format(Locale.US, format, number));
                    break;
                case "Time":
                    out.append(String.format(Locale.US, format, time));
                    break;
                default:
                    out.append(template, open, close + 1);
                    break;
            }
            index = close + 1;
        }
        return out.toString();
    }

    // "100-199" gives {100, 199}; an empty or unreadable range gives {-1, -1}.
    public static long[] parseRange(String value) {
        try {
            int dash = value.indexOf('-');
            return new long[]{Long.parseLong(value.substring(0, dash).trim()),
                    Long.parseLong(value.substring(dash + 1).trim())};
        } catch (Exception ignored) {
            return new long[]{-1L, -1L};
        }
    }

    public static File dashCacheDir(Context context, long id) {
        File base = context.getExternalFilesDir("dash");
        if (base == null) {
            base = new File(context.getFilesDir(), "dash");
        }
        return new File(base, Long.toString(id));
    }

    public static File downloadDir(Context context, long id) {
        return dashCacheDir(context, id);
    }

    public static File segmentFile(File directory, int track, int index) {
        return new File(directory, String.format(Locale.US, "segment-%d-%05d.bin", track, index));
    }

    public static boolean isSegmentComplete(File file, long expectedLength) {
        return MediaUtils.isSegmentComplete(file, expectedLength);
    }

    public static void deleteRecursively(File file) {
        MediaUtils.deleteRecursively(file);
    }

    public static void clearTempDir(File directory) {
        deleteRecursively(directory);
    }

    // A DASH part goes through the same .part-then-rename download as an HLS segment.
    public static void downloadSegment(MediaSegment segment, File file, DownloadRecord item, MergeCallback progress, AtomicLong downloaded) throws Exception {
        MediaUtils.downloadSegment(new StreamSource(segment.url, null, null, 0L, false, segment.rangeStart, segment.length),
                file, item, progress, downloaded);
    }

    /**
     * Reads the head of a stored HLS segment. An ID3 tag in front is skipped (kind 2), bare ADTS
     * audio is kind 3, and anything else is copied whole (kind 1).
     */
    public static Mp4SampleInfo readSegmentLayout(File file) throws IOException {
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            long size = input.length();
            long skip = 0;
            byte[] head = new byte[10];
            if (size >= head.length) {
                input.readFully(head);
                if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                    // The tag size is syncsafe (7 bits a byte); a footer adds 10 more bytes.
                    skip = Math.min(size, 10 + ((head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14
                            | (head[8] & 0x7f) << 7 | (head[9] & 0x7f)) + ((head[5] & 0x10) != 0 ? 10 : 0));
                }
            }
            boolean adts = false;
            if (skip + 2 <= size) {
                input.seek(skip);
                adts = input.read() == 0xff && (input.read() & 0xf6) == 0xf0;
            }
            return new Mp4SampleInfo(adts ? 3 : skip > 0 ? 2 : 1, skip, size - skip);
        }
    }

    public static void muxTracks(ArrayList<File> files, FileDescriptor output, BooleanSupplier isPaused) throws IOException {
        MediaMerger.mergeMp4(files, output, isPaused);
    }

    // A page link is taken as the download's HLS playlist or DASH manifest when its file name matches.
    public static boolean isHlsPlaylist(String url, String downloadUrl) {
        return sameFileName(url, downloadUrl);
    }

    public static boolean isDashManifest(String url, String downloadUrl) {
        return sameFileName(url, downloadUrl);
    }

    public static boolean sameFileName(String url, String downloadUrl) {
        String name = MediaUtils.extractFileNameFromUrl(url);
        return !name.isEmpty() && name.equalsIgnoreCase(MediaUtils.extractFileNameFromUrl(downloadUrl));
    }

    // The Content-Disposition file name, or null when the header names none.
    public static String extractDispositionName(String header) {
        String name = MediaUtils.parseContentDispositionName(header);
        return name.isEmpty() ? null : name;
    }

    public static String guessNameFromUrl(String url) {
        return MediaUtils.extractFileNameFromUrl(url);
    }

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream output = new GZIPOutputStream(bytes)) {
            output.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Loads the download's page in a hidden WebView and returns the first link the page offers
     * that matches the download, or null when none turns up in time or the download is stopped.
     */
    public static StreamCandidate reloadLink(DownloadService service, DownloadRecord item, AtomicBoolean stop) {
        AtomicReference<WebView> webViewRef = new AtomicReference<>();
        AtomicReference<StreamCandidate> result = new AtomicReference<>();
        CountDownLatch found = new CountDownLatch(1);
        ExecutorService probes = Executors.newFixedThreadPool(4);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SniffTask(service, item, webViewRef, probes, ConcurrentHashMap.newKeySet(),
                result, found, handler));
        try {
            long deadline = System.currentTimeMillis() + RELOAD_TIMEOUT_MS;
            while (!stop.get() && System.currentTimeMillis() < deadline
                    && !found.await(250, TimeUnit.MILLISECONDS)) {
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } finally {
            probes.shutdownNow();
            handler.post(() -> {
                WebView webView = webViewRef.getAndSet(null);
                if (webView != null) webView.destroy();
            });
        }
        return result.get();
    }

    // Download list members.
    /** Ends a batch delete: closes its dialog and hands the number of deleted records to callback. */
    public static void finishDeletion(AlertDialog dialog, DownloadActivity activity, ActionConsumer callback, MarkSelection result) {
        if (dialog.isShowing()) dialog.dismiss();
        callback.accept(result.start);
    }

    public static void applyNewName(Activity activity, DownloadRecord record, String name) {
        Toast.makeText(activity, MediaUtils.renameDownload(activity, record, name)
                ? R.string.renamed : R.string.rename_failed, Toast.LENGTH_SHORT).show();
    }

    // Offers the file to other apps through the system chooser, with read access to the URI.
    public static void shareFile(BaseActivity activity, Uri uri, String mimeType) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
