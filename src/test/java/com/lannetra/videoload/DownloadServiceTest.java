/*
 * Drives DownloadService end to end under Robolectric. Each test saves a DownloadRecord in a
 * VideoDatabase and starts the service through start(), either as the app does or with a list
 * action. LocalServer handlers answer every fetch, and the recording ones append the Range header
 * to requests. Helpers poll the stored record (await, finished, awaitSaved), move the shadow
 * clock, or inspect worker threads, with real sleeps bounded by iteration caps. Three shadows
 * stand in for MediaMuxer, MediaExtractor and WebView; their static state and the service's static
 * id sets are cleared in setUp so every test starts empty. MediaStoreProvider maps content URIs to
 * real files so content() can read what was written.
 */
package com.lannetra.videoload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.WebView;

import app.download.ByteRange;
import app.download.DownloadRecord;
import app.download.MediaUtils;
import com.cjcj.videoload.R;
import com.sun.net.httpserver.HttpExchange;
import data.VideoDatabase;
import testsupport.LocalServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * DownloadService started as the app starts it, its records in the real repository,
 * everything served by LocalServer; then the rules its main uses rest on. The service's package is
 * instrumented so that its waits (retry delays, progress windows) run on the clock the tests move.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DownloadServiceTest.Muxer.class, DownloadServiceTest.Extractor.class, DownloadServiceTest.Page.class},
        instrumentedPackages = "com.lannetra.videoload")
public class DownloadServiceTest {
    // MIME type given to every HLS playlist served here.
    private static final String PLAYLIST = "application/vnd.apple.mpegurl";

    // Created fresh for each test and closed in tearDown; every URL placed in a record comes from
    // server.url, so the service only talks to this server.
    private LocalServer server;
    private Application app;
    // The repository the service reads and writes; tests watch progress by reading records back
    // from it, not by asking the service.
    private VideoDatabase store;
    // Registered under the "media" authority, so the service's MediaStore inserts, renames, opens
    // and deletes land in real files that content() can read.
    private MediaStoreProvider media;
    // Built by the first start() and reused afterwards, so every later intent reaches the same
    // service instance; null until then, which tearDown checks.
    private ServiceController<DownloadService> controller;
    // Pre-incremented on each command, so the first start id is 1 and each command gets a distinct
    // one.
    private int startId;
    // Range headers seen by the recording handlers, in arrival order, with "" for none;
    // copy-on-write because server threads append while the test thread reads.
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new LocalServer();
        app = RuntimeEnvironment.getApplication();
        store = new VideoDatabase(app, 7);
        media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Both id sets are static on the service and would otherwise carry ids from an earlier
        // test into this one.
        DownloadService.queuedIds.clear();
        DownloadService.activeIds.clear();
        // The shadows keep static lists and maps; leftovers would shift track indexes in
        // Muxer.written and make awaitHiddenPage count an old page.
        Muxer.tracks.clear();
        Extractor.formats.clear();
        Page.loaded.clear();
    }

    @After
    public void tearDown() {
        // Tests that never call start() leave controller null.
        if (controller != null) controller.destroy();
        server.close();
    }

    @Test
    public void directFileIsFetchedInRangedPartsAndNamedAfterThePage() throws Exception {
        // With the default four threads, 200000 bytes split into four parts of 50000 bytes each.
        byte[] body = bytes(200_000, 1);
        serve("/v/clip.mp4", body, true);
        start(record(1, "/v/clip.mp4", "clip.mp4", "Holiday Clip").id, null);

        DownloadRecord done = finished(1);
        assertArrayEquals(body, content(done));
        // The stored name takes the page title, not the link's file name, with the served
        // extension kept.
        assertEquals("Holiday Clip.mp4.1", done.fileName);
        // The probe, then one ranged request per part of download_threads (4 by default).
        assertEquals("bytes=0-0", requests.get(0));
        // Parts run concurrently and reach the server in any order, so their ranges are sorted
        // before comparing; subList(1, 5) skips the probe at index 0.
        assertEquals(List.of("bytes=0-49999", "bytes=100000-149999", "bytes=150000-199999", "bytes=50000-99999"),
                requests.subList(1, 5).stream().sorted().toList());
    }

    @Test
    public void hlsVariantWithAesSegmentsAndAudioRenditionIsMergedIntoOneMp4() throws Exception {
        // Key and IV are seeded random bytes, 16 each as AES-128 needs.
        byte[] key = bytes(16, 2);
        byte[] iv = bytes(16, 3);
        byte[] v0 = bytes(3000, 4);
        byte[] v1 = bytes(5000, 5);
        // The audio is ADTS, as TS audio comes: frames of 350, 350 | 450, 450 bytes, each a 7-byte
        // header (AAC LC, 44100 Hz, 2 channels, its length, one raw block) and its raw frame.
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int length : new int[]{350, 350, 450, 450}) {
            // Each frame's payload is seeded by its length plus the bytes collected so far, so no
            // two frames hold the same content.
            byte[] frame = bytes(length - 7, length + raw.size());
            audio.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) (0x80 | length >> 11), (byte) (length >> 3),
                    (byte) (length << 5 | 0x1f), (byte) 0xfc});
            audio.write(frame);
            // raw collects the frames without headers: what the muxer's audio track is expected to
            // receive.
            raw.write(frame);
        }
        // The IV is the media sequence number as a 16-byte big-endian integer, so 8 sits in the
        // last byte and the other fifteen stay zero.
        byte[] sequenceIv = new byte[16];
        sequenceIv[15] = 8;
        // Two variants share the "aud" rendition group; the service is expected to take the
        // 1200000 bandwidth one and fetch the group's default audio playlist.
        server.text("/hls/master.m3u8", """
                #EXTM3U
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="en",DEFAULT=YES,URI="audio/a.m3u8"
                #EXT-X-STREAM-INF:BANDWIDTH=400000,AUDIO="aud"
                low/v.m3u8
                #EXT-X-STREAM-INF:BANDWIDTH=1200000,AUDIO="aud"
                high/v.m3u8
                """, PLAYLIST);
        // The first segment has its IV in the playlist, the second takes its media sequence (8).
        server.text("/hls/high/v.m3u8", """
                #EXTM3U
                #EXT-X-MEDIA-SEQUENCE:7
                #EXT-X-KEY:METHOD=AES-128,URI="../key.bin",IV=0x%s
                #EXTINF:4.0,
                s0.ts
                #EXT-X-KEY:METHOD=AES-128,URI="../key.bin"
                #EXTINF:4.0,
                s1.ts
                #EXT-X-ENDLIST
                """.formatted(HexFormat.of().formatHex(iv)), PLAYLIST);
        // Both audio segments are byte ranges of one file: 700 bytes at 0 (the two 350-byte
        // frames), then 900 bytes continuing at 700 (the two 450-byte frames), 1600 bytes in all.
        server.text("/hls/audio/a.m3u8", """
                #EXTM3U
                #EXTINF:4.0,
                #EXT-X-BYTERANGE:700@0
                a.aac
                #EXTINF:4.0,
                #EXT-X-BYTERANGE:900
                a.aac
                #EXT-X-ENDLIST
                """, PLAYLIST);
        // server.file handlers do not go through recordRange, so these fetches leave requests
        // empty.
        server.file("/hls/key.bin", key, "application/octet-stream", false);
        // aes pads to whole 16-byte blocks, so 3000 plain bytes go out as 3008 and 5000 as 5008;
        // decryption has to strip the padding to match v0 and v1.
        server.file("/hls/high/s0.ts", aes(key, iv, v0), "video/mp2t", false);
        server.file("/hls/high/s1.ts", aes(key, sequenceIv, v1), "video/mp2t", false);
        server.file("/hls/audio/a.aac", audio.toByteArray(), "audio/aac", true);
        // A recording handler on the lower variant's path: any fetch there would add to requests
        // and fail the check at the end.
        serve("/hls/low/", new byte[0], false);
        // The extractor shadow matches formats by file name, so the service's intermediate video
        // and audio files are expected under these two names.
        Extractor.formats.put("video-track.mp4", MediaFormat.createVideoFormat("video/avc", 640, 360));
        MediaFormat adts = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // The "is-adts" key marks the extracted audio as ADTS; the test checks below that the
        // muxer's track format comes without it.
        adts.setInteger("is-adts", 1);
        Extractor.formats.put("audio-track.mp4", adts);
        start(record(2, "/hls/master.m3u8", "stream.ts", "Concert").id, null);

        DownloadRecord done = finished(2);
        // Track indexes follow the order of addTrack calls in the Muxer shadow: video first, then
        // audio.
        assertEquals(2, Muxer.tracks.size());
        assertEquals("video/avc", Muxer.tracks.get(0).getKey().getString("mime"));
        assertArrayEquals(concat(v0, v1), Muxer.written(0));
        assertEquals("audio/mp4a-latm", Muxer.tracks.get(1).getKey().getString("mime"));
        assertFalse("the muxer gets plain AAC", Muxer.tracks.get(1).getKey().containsKey("is-adts"));
        assertArrayEquals("the frames without their headers", raw.toByteArray(), Muxer.written(1));
        // The Muxer shadow also appends each sample to the output file in write order, so the
        // saved file is all video samples then all audio samples.
        assertArrayEquals(concat(v0, v1, raw.toByteArray()), content(done));
        assertEquals("Concert.mp4.1", done.fileName);
        // Two segments of #EXTINF 4.0 give 8000 ms.
        assertEquals(8000, done.durationMs);
        assertTrue("the lower variant is not fetched", requests.isEmpty());
        // The per-download HLS cache directory is expected to be gone once the merge ends.
        assertFalse(MediaUtils.hlsCacheDir(app, 2).exists());
    }

    @Test
    public void dashVideoAndAudioTracksAreMerged() throws Exception {
        // The video set's template gives v720/init.mp4 and seg-001 to seg-003: PT6S at 2000/1000 s
        // per segment is three segments, numbered from startNumber 1 with three-digit padding. The
        // audio timeline's r="1" repeats the first entry, giving times 0 and 96000, and the next
        // entry continues at 192000.
        server.text("/dash/manifest.mpd", """
                <?xml version="1.0"?>
                <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT6S"><Period>
                 <AdaptationSet contentType="video" mimeType="video/mp4">
                  <SegmentTemplate initialization="$RepresentationID$/init.mp4" media="$RepresentationID$/seg-$Number%03d$.m4s"
                      startNumber="1" timescale="1000" duration="2000"/>
                  <Representation id="v480" bandwidth="500000"/><Representation id="v720" bandwidth="1500000"/>
                 </AdaptationSet>
                 <AdaptationSet contentType="audio" mimeType="audio/mp4"><Representation id="a" bandwidth="64000">
                  <SegmentTemplate initialization="a/init.mp4" media="a/$Time$.m4s" timescale="48000">
                   <SegmentTimeline><S t="0" d="96000" r="1"/><S d="96000"/></SegmentTimeline>
                  </SegmentTemplate>
                 </Representation></AdaptationSet>
                </Period></MPD>
                """, "application/dash+xml");
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Sizes grow with the seed (1010 bytes, 1011, and so on) so every part differs and a
        // misordered or missing segment fails the byte comparison.
        int seed = 10;
        for (String name : new String[]{"v720/init.mp4", "v720/seg-001.m4s", "v720/seg-002.m4s", "v720/seg-003.m4s",
                "a/init.mp4", "a/0.m4s", "a/96000.m4s", "a/192000.m4s"}) {
            byte[] part = bytes(1000 + seed, seed++);
            server.file("/dash/" + name, part, "video/mp4", false);
            (name.startsWith("a/") ? audio : video).write(part);
        }
        // Recording handler for the lower representation; it must stay unfetched.
        serve("/dash/v480/", new byte[0], false);
        // Unlike the HLS test, the intermediate files here are expected as track-0.mp4 and
        // track-1.mp4.
        Extractor.formats.put("track-0.mp4", MediaFormat.createVideoFormat("video/avc", 1280, 720));
        Extractor.formats.put("track-1.mp4", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2));
        start(record(3, "/dash/manifest.mpd", "movie.mp4", "Trailer").id, null);

        DownloadRecord done = finished(3);
        assertEquals(2, Muxer.tracks.size());
        assertArrayEquals(video.toByteArray(), Muxer.written(0));
        assertArrayEquals(audio.toByteArray(), Muxer.written(1));
        assertArrayEquals(concat(video.toByteArray(), audio.toByteArray()), content(done));
        assertEquals("Trailer.mp4.1", done.fileName);
        // mediaPresentationDuration PT6S gives 6000 ms.
        assertEquals(6000, done.durationMs);
        assertTrue("the lower representation is not fetched", requests.isEmpty());
    }

    @Test
    public void threeDownloadsRunAtATimeAndDownloadNowStartsAQueuedOne() throws Exception {
        // The gate holds every non-probe response of all four downloads until opened.
        CountDownLatch gate = new CountDownLatch(1);
        byte[][] bodies = new byte[4][];
        for (int i = 0; i < 4; i++) {
            bodies[i] = bytes(20_000, 20 + i);
            // A stallAfter of 0 sends no body bytes before the gate opens, so each started
            // download stays busy.
            serveStalled("/q/" + i + ".mp4", bodies[i], 0, gate, false);
            start(record(40 + i, "/q/" + i + ".mp4", i + ".mp4", "").id, null);
        }
        // Three run while their responses stall; the fourth has to wait in the queue.
        for (int i = 0; i < 3; i++) await(40 + i, r -> "downloading".equals(r.status));
        assertEquals("queued", store.findById(43).status);
        assertTrue(DownloadService.isQueued(43));

        // The list's action starts the queued download even though three are still running.
        start(43, "START_DOWNLOAD_NOW");
        await(43, r -> "downloading".equals(r.status));
        gate.countDown();
        for (int i = 0; i < 4; i++) {
            DownloadRecord done = finished(40 + i);
            assertArrayEquals(bodies[i], content(done));
            assertEquals(i + ".mp4.1", done.fileName);
        }
    }

    @Test
    public void pauseKeepsThePartsResumeFetchesTheRestAndCancelDeletes() throws Exception {
        // Two threads split 100000 bytes into parts 0-49999 and 50000-99999.
        settings().putInt("download_threads", 2).commit();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch resumed = new CountDownLatch(1);
        byte[] body = bytes(100_000, 30);
        // Each part stalls after 10000 bytes; abort drops those connections when the gate opens,
        // and the requests made after that wait on resumed.
        serveStalled("/p/clip.mp4", body, 10_000, gate, true, resumed);
        start(record(5, "/p/clip.mp4", "clip.mp4", "Paused Clip").id, null);
        // Two parts of 10000 bytes each give 20000 saved bytes.
        awaitSaved(5, 20_000);

        // Paused, and resumed at once while the paused parts still wait on the server: the
        // resume waits for them to stop, then goes on with what they hold.
        start(5, "TOGGLE_DOWNLOAD");
        await(5, r -> "paused".equals(r.status));
        // Clearing here leaves only the resume's own requests for the check below.
        requests.clear();
        start(5, "START_DOWNLOAD_NOW");
        gate.countDown();
        // The resume's probe and its two part requests, all held by resumed.
        awaitRequests(3);
        assertEquals("downloading", store.findById(5).status);
        // While its part requests are held, the test expects the id still in the queued set.
        assertTrue(DownloadService.isQueued(5));
        resumed.countDown();
        DownloadRecord done = finished(5);
        assertArrayEquals(body, content(done));
        assertEquals("Paused Clip.mp4.1", done.fileName);
        // Each part goes on where it stopped.
        assertEquals(List.of("bytes=0-0", "bytes=10000-49999", "bytes=60000-99999"), requests.stream().sorted().toList());

        // A second download, cancelled while its only response stalls after 10000 bytes.
        CountDownLatch stall = new CountDownLatch(1);
        serveStalled("/p/other.mp4", body, 10_000, stall, true);
        start(record(6, "/p/other.mp4", "other.mp4", "").id, null);
        // Waits until the MediaStore file exists so the cancel has a file to delete.
        String uri = await(6, r -> !r.contentUri.isEmpty()).contentUri;
        start(6, "CANCEL_DOWNLOAD");
        // Opening the gate aborts the stalled response, so the worker stops reading and returns.
        stall.countDown();
        // The cancel's deletions may be queued behind the worker; idleWorkers waits for both.
        idleWorkers();
        assertNull(store.findById(6));
        // The provider's row is removed too, so file() finds no row and returns null.
        assertNull(media.file(uri));
    }

    @Test
    public void failedLinkIsRetriedFiveTimesThenRefreshedFromItsPage() throws Exception {
        // A null body makes serve answer 404 under /old, so every attempt on this link fails.
        serve("/old/clip.mp4", null, false);
        byte[] body = bytes(30_000, 40);
        server.file("/fresh/clip.mp4", body, "video/mp4", true);
        start(record(7, "/old/clip.mp4", "clip.mp4", "Refreshed").id, null);
        // The first attempt, before any retry delay.
        awaitRequests(1);
        for (int i = 0; i < 5; i++) {
            // Each retry waits its delay of the back-off (1.5, 3, 5, 8, 12 s), not a moment less:
            // a moment short of it, the worker looks at the clock again and sleeps on.
            retryWait(-1);
            assertEquals(i + 1, store.findById(7).retryAttempt);
            // One millisecond short of this attempt's delay.
            ShadowSystemClock.advanceBy(Duration.ofMillis(DownloadService.RETRY_DELAYS_MS[i] - 1));
            // The worker has to wake, recheck the clock and sleep again (its waited count grows),
            // proving it does not fetch early.
            retryWait(retryWait(-1) + 1);
            assertEquals(i + 1, requests.size());
            // The final millisecond lets the next attempt through.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            awaitRequests(i + 2);
        }

        // After the fifth failed retry the service loads the record's page in a hidden WebView.
        WebView page = awaitHiddenPage();
        assertTrue(store.findById(7).refreshingLink);
        // A different link with a query string, so the record's url can be checked for
        // replacement.
        String fresh = server.url("/fresh/clip.mp4?token=2");
        playPage(page, fresh);
        DownloadRecord done = finished(7);
        assertArrayEquals(body, content(done));
        assertEquals(fresh, done.url);
        assertEquals("Refreshed.mp4.1", done.fileName);
        // The hidden page is expected to be destroyed once its link is taken.
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void progressIsSavedNotifiedAndBroadcast() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        byte[] body = bytes(200_000, 50);
        // Four default threads give 50000-byte parts; each stalls after 10000 bytes, so 40000
        // bytes get saved.
        serveStalled("/g/clip.mp4", body, 10_000, gate, false);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(record(8, "/g/clip.mp4", "clip.mp4", "Progress").id, null);

        DownloadRecord saved = awaitSaved(8, 40_000);
        // The probe's reply gives the total length.
        assertEquals(200_000, saved.totalBytes);
        // The worker notifies and schedules the tick just after the save.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) Thread.sleep(10);
        // Once notifications are allowed, each saved progress updates the shown notification.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4102);
        // 40000 of 200000 bytes is 20 percent.
        assertEquals(20, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The progress tick tells the list 350 ms after a save.
        shadowOf(app).clearBroadcastIntents();
        // 400 ms passes the 350 ms tick; idling the main looper then runs it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadService.ACTION_DOWNLOAD_UPDATED, shadowOf(app).getBroadcastIntents().get(0).getAction());
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(4102, shadowOf(controller.get()).getLastForegroundNotificationId());
        assertEquals("clip.mp4", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification opens DownloadActivity.
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        gate.countDown();
        DownloadRecord done = finished(8);
        assertArrayEquals(body, content(done));
        assertEquals("Progress.mp4.1", done.fileName);
    }

    @Test
    public void posterThenAFrameOfTheFinishedFileBecomeTheThumbnail() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        byte[] body = bytes(50_000, 60);
        // The body stalls before any byte, so the poster thumbnail shows up while the download is
        // still running.
        serveStalled("/t/clip.mp4", body, 0, gate, false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 48 PNG served as the poster, told apart from the later 32-pixel frame by its
        // width.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        server.file("/t/poster.png", png.toByteArray(), "image/png", false);
        DownloadRecord item = record(9, "/t/clip.mp4", "clip.mp4", "Thumbs");
        item.posterUrl = server.url("/t/poster.png");
        store.save(item);
        start(9, null);

        // Both the poster thumbnail and the MediaStore file have to exist before the retriever
        // data can be keyed by the file's URI.
        DownloadRecord withPoster = await(9, r -> !r.thumbnailPath.isEmpty() && !r.contentUri.isEmpty());
        assertEquals(app.getFilesDir() + "/thumbnails/9.jpg", withPoster.thumbnailPath);
        assertEquals(64, BitmapFactory.decodeFile(withPoster.thumbnailPath).getWidth());
        DataSource file = DataSource.toDataSource(withPoster.contentUri);
        // Duration and frame are registered for this URI, so reading them after completion finds
        // 4321 ms and a 32 by 18 bitmap.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "4321");
        ShadowMediaMetadataRetriever.addFrame(file, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
        gate.countDown();

        DownloadRecord done = finished(9);
        // The frame is written over the same thumbnail path, and its width of 32 shows it replaced
        // the poster.
        assertEquals(withPoster.thumbnailPath, done.thumbnailPath);
        assertEquals(32, BitmapFactory.decodeFile(done.thumbnailPath).getWidth());
        assertEquals(4321, done.durationMs);
        assertArrayEquals(body, content(done));
        assertEquals("Thumbs.mp4.1", done.fileName);
    }

    @Test
    public void finishedFileLandsInDownloadsNamedAfterThePageAndSyncedToTheGallery() throws Exception {
        // sync_gallery turned on in the app's settings.
        settings().putBoolean("sync_gallery", true).commit();
        // A completed record already holding "Holiday Clip.mp4", so the new download with the same
        // page title is expected to get " (2)" before its extension.
        DownloadRecord earlier = record(10, "/none", "Holiday Clip.mp4", "");
        earlier.status = "completed";
        store.save(earlier);
        byte[] body = bytes(1000, 70);
        serve("/f/clip.mp4", body, true);
        start(record(11, "/f/clip.mp4", "clip.mp4", "Holiday Clip").id, null);

        DownloadRecord done = finished(11);
        assertEquals("Holiday Clip (2).mp4", done.fileName);
        // The provider places the file under external storage, its relative path and its display
        // name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/VideoDownloader/Holiday Clip (2).mp4"),
                media.file(done.contentUri));
        assertArrayEquals(body, content(done));
        ContentValues row = media.rows.get(ContentUris.parseId(Uri.parse(done.contentUri)));
        // IS_PENDING is expected back at 0 once the file is written.
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The app's settings get a new_download flag set on completion.
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("new_download", false));
    }

    @Test
    public void refusedRangesFallBackToOneStream() throws Exception {
        byte[] body = bytes(40_000, 80);
        // With ranges off, ranged requests are answered without range support.
        serve("/r/plain.mp4", body, false);
        start(record(12, "/r/plain.mp4", "plain.mp4", "").id, null);
        assertArrayEquals(body, content(finished(12)));
        // The probe and then one request without a Range header: a single stream.
        assertEquals(List.of("bytes=0-0", ""), requests);

        // The probe is honoured but the parts are not: they give way to one stream.
        requests.clear();
        // Only the one-byte probe gets range support; the part requests get a reply without it.
        server.handle("/r/probe-only.mp4", exchange -> {
            String range = recordRange(exchange);
            LocalServer.send(exchange, body, "video/mp4", "bytes=0-0".equals(range));
        });
        start(record(13, "/r/probe-only.mp4", "probe-only.mp4", "").id, null);
        DownloadRecord done = finished(13);
        assertArrayEquals(body, content(done));
        // Probe, four refused part requests, then the single stream as the sixth with no Range
        // header.
        assertEquals(6, requests.size());
        assertEquals("", requests.get(5));
        // The record ends with one segment covering the stream.
        assertEquals(1, done.segments.size());
    }

    @Test
    public void oneStreamResumesFromItsSavedBytesAnd416MeansComplete() throws Exception {
        byte[] body = bytes(60_000, 90);
        serve("/s/clip.mp4", body, true);
        // Paused after 25000 of 60000 bytes.
        savedTransfer(14, "/s/clip.mp4", body, 25_000);
        // Paused with every byte already saved.
        savedTransfer(15, "/s/clip.mp4", body, body.length);

        start(14, null);
        assertArrayEquals(body, content(finished(14)));
        // The stream resumes with an open-ended range from its saved count.
        assertEquals(List.of("bytes=0-0", "bytes=25000-"), requests);
        requests.clear();
        start(15, null);
        assertArrayEquals(body, content(finished(15)));
        // Bytes run from 0 to 59999, so the request starts at the length; the test name has the
        // resulting 416 count as complete.
        assertEquals(List.of("bytes=0-0", "bytes=60000-"), requests);
    }

    @Test
    public void exhaustedRetriesFailWithTheirDetailsAndAFailedMergeIsNotRetried() throws Exception {
        // Refused with 403, since the path is not under /old.
        serve("/e/clip.mp4", null, false);
        AtomicInteger freshRequests = new AtomicInteger();
        server.handle("/e2/clip.mp4", exchange -> {
            // The new link answers the page's probe, then refuses the download.
            if (freshRequests.incrementAndGet() == 1) {
                // Answers the first request with range support, as the page's probe; every later
                // one is refused.
                LocalServer.send(exchange, new byte[10], "video/mp4", true);
            } else {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            }
        });
        start(record(16, "/e/clip.mp4", "clip.mp4", "").id, null);
        playPage(awaitHiddenPage(), server.url("/e2/clip.mp4"));
        // advance moves the clock 500 ms per poll so the retry delays on the new link pass.
        DownloadRecord failed = await(16, r -> "failed".equals(r.status), true);
        // One answered probe plus six refused requests.
        assertEquals(7, freshRequests.get());
        assertEquals(app.getString(R.string.second_retry_failed), failed.error);
        // The details list, in order: the analysis, the retry summary, the exception's simple
        // name, the server's code, the bytes fetched and an empty marker.
        assertEquals(app.getString(R.string.download_error_details_format, app.getString(R.string.analysis_authorization_failed),
                app.getString(R.string.retry_summary_refreshed), "IllegalStateException",
                app.getString(R.string.server_returned_code, 403), "0 B", "—"), failed.errorDetails);

        requests.clear();
        // One representation with a whole-file BaseURL; no format is registered with the extractor
        // shadow, so no track is added and the merge fails.
        server.text("/e/m.mpd", """
                <MPD type="static"><Period><AdaptationSet contentType="video">
                <Representation id="v" bandwidth="1"><BaseURL>whole.mp4</BaseURL></Representation>
                </AdaptationSet></Period></MPD>""", "application/dash+xml");
        serve("/e/whole.mp4", bytes(500, 91), false);
        start(record(17, "/e/m.mpd", "m.mp4", "").id, null);
        DownloadRecord unmerged = await(17, r -> "failed".equals(r.status));
        assertEquals(app.getString(R.string.merge_failed), unmerged.error);
        assertTrue(unmerged.errorDetails.startsWith("Analysis: " + app.getString(R.string.analysis_merge_failed)));
        // The whole file is fetched once, and the failed merge brings no second fetch.
        assertEquals(1, requests.size());
    }

    @Test
    public void dashSegmentListRangesAndAWholeBaseUrlTrack() throws Exception {
        byte[] video = bytes(3000, 100);
        byte[] audio = bytes(800, 101);
        // The top-level BaseURL media/ resolves v.mp4 and a.mp4 under /l/media/; the
        // initialization and two media ranges cover bytes 0-2999 of v.mp4, and the audio comes as
        // one whole file.
        server.text("/l/m.mpd", """
                <MPD type="static"><BaseURL>media/</BaseURL><Period>
                 <AdaptationSet mimeType="video/mp4"><Representation id="v" bandwidth="9"><SegmentList>
                  <Initialization sourceURL="v.mp4" range="0-499"/>
                  <SegmentURL media="v.mp4" mediaRange="500-1799"/><SegmentURL media="v.mp4" mediaRange="1800-2999"/>
                 </SegmentList></Representation></AdaptationSet>
                 <AdaptationSet mimeType="audio/mp4"><Representation id="a" bandwidth="1"><BaseURL>a.mp4</BaseURL>
                 </Representation></AdaptationSet>
                </Period></MPD>""", "application/dash+xml");
        serve("/l/media/v.mp4", video, true);
        // Not recorded, so requests holds only the video's ranges.
        server.file("/l/media/a.mp4", audio, "audio/mp4", false);
        Extractor.formats.put("track-0.mp4", MediaFormat.createVideoFormat("video/avc", 320, 240));
        Extractor.formats.put("track-1.mp4", MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1));
        start(record(18, "/l/m.mpd", "m.mp4", "List").id, null);

        DownloadRecord done = finished(18);
        assertArrayEquals(video, Muxer.written(0));
        assertArrayEquals(audio, Muxer.written(1));
        // Three ranged requests on v.mp4, sorted since they can run concurrently.
        assertEquals(List.of("bytes=0-499", "bytes=1800-2999", "bytes=500-1799"), requests.stream().sorted().toList());
        assertEquals("List.mp4.1", done.fileName);
    }

    @Test
    public void hlsPauseStopsItsSegmentsAndResumeFetchesOnlyTheMissingOnes() throws Exception {
        // One thread, so segments are fetched one at a time in order.
        settings().putInt("download_threads", 1).commit();
        CountDownLatch gate = new CountDownLatch(1);
        byte[][] parts = new byte[3][];
        for (int i = 0; i < 3; i++) {
            parts[i] = bytes(4000, 110 + i);
            parts[i][0] = 0x47; // TS sync byte
        }
        server.text("/h/v.m3u8", "#EXTM3U\n#EXTINF:2,\n0.ts\n#EXTINF:2,\n1.ts\n#EXTINF:2,\n2.ts\n#EXT-X-ENDLIST\n", PLAYLIST);
        serve("/h/0.ts", parts[0], false);
        // Segment 1 stalls after 1000 bytes until the gate opens, then sends the rest.
        serveStalled("/h/1.ts", parts[1], 1000, gate, false);
        serve("/h/2.ts", parts[2], false);
        start(record(19, "/h/v.m3u8", "clip.ts", "").id, null);
        // Name of segment 1's file while it is being written in the HLS cache directory.
        File part = new File(MediaUtils.hlsCacheDir(app, 19), "segment-00001.bin.part");
        // Waits up to about 20 s for segment 1 to start.
        for (int i = 0; i < 2000 && !part.exists(); i++) Thread.sleep(10);
        assertTrue(part.exists());

        start(19, "TOGGLE_DOWNLOAD");
        await(19, r -> "paused".equals(r.status));
        // The stalled response goes on, but the paused worker is expected to stop reading it.
        gate.countDown();
        idleWorkers();
        // The stalled segment ended at its next read, and no further one was fetched.
        assertEquals(2, requests.size());
        // The unfinished segment's file is removed.
        assertFalse(part.exists());
        requests.clear();
        start(19, "TOGGLE_DOWNLOAD");
        DownloadRecord done = finished(19);
        // Segment 0 is kept; only segments 1 and 2 are fetched again.
        assertEquals(2, requests.size());
        assertArrayEquals(concat(parts[0], parts[1], parts[2]), content(done));
    }

    @Test
    public void aFrameOfThePartialFileBecomesTheThumbnailWhenThereIsNoPoster() throws Exception {
        // 13 MiB body, with 12 MiB plus 1000 bytes already saved before the start.
        byte[] body = bytes(13 << 20, 120);
        int saved = (12 << 20) + 1000;
        Semaphore more = new Semaphore(0);
        CountDownLatch rest = new CountDownLatch(1);
        // Full reply to the probe; every other request gets bytes from saved to the end.
        server.handle("/b/big.mp4", exchange -> {
            if ("bytes=0-0".equals(exchange.getRequestHeaders().getFirst("Range"))) {
                LocalServer.send(exchange, body, "video/mp4", true);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + saved + "-" + (body.length - 1) + "/" + body.length);
            exchange.sendResponseHeaders(206, body.length - saved);
            try (OutputStream out = exchange.getResponseBody()) {
                // A trickle, one small piece each time the test lets one through, then the rest.
                int sent = saved;
                // Sends 100 bytes for each permit the test releases until rest opens, polling
                // every 10 ms.
                while (rest.getCount() > 0) {
                    if (more.tryAcquire(10, TimeUnit.MILLISECONDS)) {
                        out.write(body, sent, 100);
                        out.flush();
                        sent += 100;
                    }
                }
                // The remainder once rest opens.
                out.write(body, sent, body.length - sent);
            } catch (InterruptedException ignored) {
            }
        });
        // A paused single stream with saved bytes already in its MediaStore file.
        DownloadRecord item = savedTransfer(20, "/b/big.mp4", body, saved);
        // A 24 by 16 frame for the partial file, so its width identifies the thumbnail's source.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(item.contentUri), 0,
                Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888));
        start(20, null);

        // Once a second has passed between pieces, the progress is published with 12 MiB in place.
        DownloadRecord partial = store.findById(20);
        // Each round moves the clock 2 s, lets one 100-byte piece through and reads the record
        // again; capped at 500 rounds.
        for (int i = 0; i < 500 && partial.thumbnailPath.isEmpty(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            more.release();
            Thread.sleep(20);
            partial = store.findById(20);
        }
        assertEquals("downloading", partial.status);
        assertEquals(app.getFilesDir() + "/thumbnails/20.jpg", partial.thumbnailPath);
        // Width 24 matches the frame registered for the partial file.
        assertEquals(24, BitmapFactory.decodeFile(partial.thumbnailPath).getWidth());
        rest.countDown();
        assertArrayEquals(body, content(finished(20)));
    }

    // Seeded, so the same seed gives the same bytes and different seeds give distinct content.
    private static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    private static byte[] aes(byte[] key, byte[] iv, byte[] plain) throws Exception {
        // CBC with PKCS5 padding, as AES-128 HLS segments are encrypted; the output is rounded up
        // to whole 16-byte blocks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(plain);
    }

    /** Notes the request's Range header in requests ("" when none) and returns it. */
    private String recordRange(HttpExchange exchange) {
        // null when the request has no Range header.
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(range == null ? "" : range);
        return range;
    }

    /** Serves body at path (refusing with 404 under /old, else 403, when it is null), recording requests. */
    private void serve(String path, byte[] body, boolean ranges) {
        server.handle(path, exchange -> {
            String range = recordRange(exchange);
            if (body != null) {
                LocalServer.send(exchange, body, "video/mp4", ranges);
                return;
            }
            // /old links give 404 and all other null bodies 403; both tests that use a null body
            // rely on which code comes back.
            exchange.sendResponseHeaders(path.startsWith("/old") ? 404 : 403, -1);
            exchange.close();
        });
    }

    /**
     * Serves responses that stall after their first bytes until the gate opens; then the rest
     * follows, or the connection drops (abort). The one-byte probe is answered at once.
     */
    private void serveStalled(String path, byte[] body, int stallAfter, CountDownLatch gate, boolean abort) {
        serveStalled(path, body, stallAfter, gate, abort, new CountDownLatch(0));
    }

    /** As above; ranged responses asked for once the gate is open wait for `later` to open. */
    private void serveStalled(String path, byte[] body, int stallAfter, CountDownLatch gate, boolean abort, CountDownLatch later) {
        server.handle(path, exchange -> {
            String range = recordRange(exchange);
            // The probe is answered at once; once the gate is open, every request gets the full
            // reply.
            if (gate.getCount() == 0 || "bytes=0-0".equals(range)) {
                try {
                    // Only non-probe requests wait on later; the default latch of 0 lets them
                    // through at once.
                    if (!"bytes=0-0".equals(range)) later.await();
                } catch (InterruptedException ignored) {
                }
                LocalServer.send(exchange, body, "video/mp4", true);
                return;
            }
            // String.valueOf turns a missing header into "null", which does not match, so unranged
            // requests get a 200 with the whole body.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(range));
            boolean ranged = m.matches();
            int from = ranged ? Integer.parseInt(m.group(1)) : 0;
            // An open end such as "bytes=25000-" runs to the last byte.
            int to = ranged && !m.group(2).isEmpty() ? Integer.parseInt(m.group(2)) : body.length - 1;
            if (ranged) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            exchange.sendResponseHeaders(ranged ? 206 : 200, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            // Capped at the reply's length: for part 0-49999 with stallAfter 10000 it sends 10000
            // bytes, and a stallAfter of 0 sends none.
            int head = Math.min(stallAfter, to - from + 1);
            out.write(body, from, head);
            out.flush();
            try {
                gate.await();
                // With abort, the rest is never written, so the reply ends shorter than its
                // declared length.
                if (!abort) out.write(body, from + head, to - from + 1 - head);
                exchange.close();
            } catch (InterruptedException | IOException | RuntimeException ignored) {
                // An aborted response ends the connection.
            }
        });
    }

    // Saves a fresh record pointing at the server; pageUrl is the page that playPage expects the
    // hidden WebView to load.
    private DownloadRecord record(long id, String path, String fileName, String pageTitle) {
        DownloadRecord item = new DownloadRecord();
        item.id = id;
        item.url = server.url(path);
        item.fileName = fileName;
        item.pageTitle = pageTitle;
        item.pageUrl = server.url("/page.html");
        item.userAgent = "TestAgent/1.0";
        store.save(item);
        return item;
    }

    /** A single-stream transfer paused with its first bytes already in its MediaStore file. */
    private DownloadRecord savedTransfer(long id, String path, byte[] body, int saved) throws IOException {
        DownloadRecord item = record(id, path, "clip" + id + ".mp4", "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/VideoDownloader");
        // Goes through the resolver, so the provider creates the empty file and its row.
        item.contentUri = app.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values).toString();
        // Writes the first saved bytes into that file.
        Files.write(media.file(item.contentUri).toPath(), Arrays.copyOf(body, saved));
        item.status = "paused";
        item.threadCount = 1;
        item.totalBytes = body.length;
        item.downloadedBytes = saved;
        // One range over the whole body, 0 to length-1, carrying saved.
        item.segments.add(new ByteRange(0, body.length - 1, saved));
        store.save(item);
        return item;
    }

    /** Starts a download as the app does (VideoDatabase.startDownload), or sends the list's action. */
    private void start(long id, String action) {
        Intent intent;
        if (action == null) {
            // startDownload is expected to start the service; the intent it sent is read back from
            // the application shadow.
            store.startDownload(id);
            intent = shadowOf(app).getNextStartedService();
        } else {
            intent = new Intent(app, DownloadService.class).setAction("com.lannetra.videoload." + action)
                    .putExtra("download_id", id);
        }
        if (controller == null) {
            // The first command creates the service; later ones reuse it.
            controller = Robolectric.buildService(DownloadService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        // startCommand is called synchronously on the test thread.
        controller.startCommand(0, ++startId);
    }

    private DownloadRecord await(long id, Predicate<DownloadRecord> condition) throws InterruptedException {
        return await(id, condition, false);
    }
    /** Waits until the download is completed and its task gone, so that every last step has run. */
    private DownloadRecord finished(long id) throws InterruptedException {
        // Completed alone is not enough: the task has to leave activeTasks too, so that steps
        // after the status change have finished.
        return await(id, r -> "completed".equals(r.status) && !controller.get().activeTasks.containsKey(id));
    }

    /** Polls the stored record with real sleeps; with advance, the clock moves so that retry delays pass. */
    private DownloadRecord await(long id, Predicate<DownloadRecord> condition, boolean advance) throws InterruptedException {
        DownloadRecord item = null;
        for (int i = 0; i < 2000; i++) {
            // Runs work posted to the main looper, which the service's main-thread steps need.
            shadowOf(Looper.getMainLooper()).idle();
            item = store.findById(id);
            if (item != null && condition.test(item)) return item;
            // Without this the clock stands still while the test sleeps, and a retry delay never
            // passes.
            if (advance) ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Thread.sleep(10);
        }
        // About 2000 rounds of 10 ms, then fails with the last status and details.
        throw new AssertionError("timed out; last state: " + (item == null ? null : item.status + " " + item.errorDetails));
    }

    /** Moves the clock on until the transfer's progress is saved with at least the given bytes. */
    private DownloadRecord awaitSaved(long id, long bytes) throws InterruptedException {
        DownloadRecord item = store.findById(id);
        for (int i = 0; i < 300 && item.downloadedBytes < bytes; i++) {
            // 2-second jumps let the progress windows pass so the worker saves again.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            Thread.sleep(30);
            item = store.findById(id);
        }
        // Exact, so callers must wait for a byte count where the transfer stalls.
        assertEquals(bytes, item.downloadedBytes);
        return item;
    }

    private void awaitRequests(int count) throws InterruptedException {
        // At least count, within about 20 s.
        for (int i = 0; i < 2000 && requests.size() < count; i++) Thread.sleep(10);
        assertTrue(requests.size() >= count);
    }

    /** Waits until the service's downloads have returned and their queued removals have run. */
    private void idleWorkers() throws Exception {
        ThreadPoolExecutor workers = (ThreadPoolExecutor) controller.get().workerPool;
        // Waits for the pool's running tasks to end, up to about 20 s.
        for (int i = 0; i < 2000 && workers.getActiveCount() > 0; i++) Thread.sleep(10);
        // An empty task on the serial executor, waited on, lets the removals queued ahead of it
        // run first.
        controller.get().serialExecutor.submit(() -> { }).get();
    }

    /**
     * Waits until a worker sleeps in the service's retry wait (its deadline set) with more than
     * `past` sleeps behind it, and returns their number.
     */
    private long retryWait(long past) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            // Searches every live thread's stack, since the worker threads belong to the service's
            // pool.
            for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                StackTraceElement[] stack = thread.getStackTrace();
                for (int f = 1; f < stack.length; f++) {
                    // A sleep frame whose caller is DownloadService marks a worker in the retry
                    // wait.
                    if ("sleep".equals(stack[f - 1].getMethodName()) && DownloadService.class.getName().equals(stack[f].getClassName())
                            && thread.getWaitedCount() > past) return thread.getWaitedCount();
                }
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no retry wait");
    }

    /** Moves the clock through the retry delays until the service loads the hidden page, and returns it. */
    private WebView awaitHiddenPage() throws InterruptedException {
        for (int i = 0; i < 2000 && Page.loaded.isEmpty(); i++) {
            // Moves the clock 500 ms each round so the retry delays pass and the refresh starts.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Exactly one page, so each failure chain is expected to refresh the link once.
        assertEquals("one link refresh", 1, Page.loaded.size());
        return Page.loaded.get(0);
    }

    /** Plays the page: it loads, and the app's page scan returns the page's video sources. */
    private void playPage(WebView page, String videoUrl) {
        assertEquals(server.url("/page.html"), shadowOf(page).getLastLoadedUrl());
        // Fires the page-finished callback the service waits on before it runs its script.
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url("/page.html"));
        // evaluateJavascript results come back JSON-encoded, so the array of sources is serialized
        // and then quoted as a JSON string.
        shadowOf(page).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSONObject.quote(new JSONArray(List.of(videoUrl)).toString()));
    }

    private SharedPreferences.Editor settings() {
        // The same "settings" file that the finished-file test reads new_download from.
        return app.getSharedPreferences("settings", 0).edit();
    }

    private byte[] content(DownloadRecord item) throws IOException {
        // Reads the file behind the record's content URI.
        return Files.readAllBytes(media.file(item.contentUri).toPath());
    }

    /** MediaStore's downloads as the device keeps them: one file per row, under its relative path. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Concurrent because worker threads insert, update and delete rows while the test reads
         * them.
         */
        final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
        /**
         * Ids start at 1.
         */
        final AtomicLong ids = new AtomicLong();

        /**
         * Builds the path from external storage, the row's relative path and its display name;
         * null when the id has no row.
         */
        File file(String uri) {
            ContentValues row = rows.get(ContentUris.parseId(Uri.parse(uri)));
            return row == null ? null : new File(new File(Environment.getExternalStorageDirectory(),
                    row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = ids.incrementAndGet();
            // Kept as a copy, so later changes to the caller's values do not reach the row.
            rows.put(id, new ContentValues(values));
            Uri inserted = ContentUris.withAppendedId(uri, id);
            File file = file(inserted.toString());
            try {
                // Creates the directories and an empty file, so openFile succeeds right after
                // insert.
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return inserted;
        }

        // The same id serves the Downloads and the Files row, as on the device.
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The row is found by id alone, whichever table the URI names.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) return 0;
            File before = file(uri.toString());
            row.putAll(values);
            // 1 when the file moved to its new name or the name did not change; 0 when the rename
            // failed.
            return before.renameTo(file(uri.toString())) || before.equals(file(uri.toString())) ? 1 : 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // A delete with a selection returns 0 and leaves the row; a plain URI delete removes
            // both row and file.
            File file = selection == null ? file(uri.toString()) : null;
            if (file == null) return 0;
            rows.remove(ContentUris.parseId(uri));
            return file.delete() ? 1 : 0;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the real file in the mode the caller asked for.
            return ParcelFileDescriptor.open(file(uri.toString()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No queries are answered; null stands for no results.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The device's muxer as the app sees it: what each track received, written in order to the caller's file. */
    @Implements(MediaMuxer.class)
    public static class Muxer {
        /**
         * Static and ordered: a track's index in this list is the index nativeAddTrack returns.
         */
        static final List<Map.Entry<MediaFormat, ByteArrayOutputStream>> tracks = new CopyOnWriteArrayList<>();
        /**
         * Output streams keyed by muxer handle; ids start at 1.
         */
        static final Map<Long, FileOutputStream> outputs = new ConcurrentHashMap<>();
        static final AtomicLong handles = new AtomicLong();

        static byte[] written(int track) {
            return tracks.get(track).getValue().toByteArray();
        }

        @Implementation
        protected static long nativeSetup(FileDescriptor fd, int format) {
            long handle = handles.incrementAndGet();
            // Wraps the caller's descriptor, so written samples land in the caller's file.
            outputs.put(handle, new FileOutputStream(fd));
            return handle;
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                // Only String and Integer values are copied; keys of other types are dropped from
                // the recorded format.
                if (values[i] instanceof String) format.setString(keys[i], (String) values[i]);
                else if (values[i] instanceof Integer) format.setInteger(keys[i], (Integer) values[i]);
            }
            tracks.add(Map.entry(format, new ByteArrayOutputStream()));
            return tracks.size() - 1;
        }

        @Implementation
        protected static void nativeWriteSampleData(long handle, int track, ByteBuffer buffer, int offset, int size,
                                                    long timeUs, int flags) throws IOException {
            byte[] sample = new byte[size];
            // Copies size bytes starting at offset.
            buffer.position(offset);
            buffer.get(sample);
            tracks.get(track).getValue().write(sample);
            // The same bytes go to the output file, so the file holds samples in the order they
            // were written across tracks.
            outputs.get(handle).write(sample);
        }

        /**
         * Nothing is buffered, so stopping has nothing to flush.
         */
        @Implementation
        protected static void nativeStop(long handle) {
        }

        // The stream is let go, not closed: closing it would close the caller's descriptor, which
        // the device's muxer (writing through its own copy) leaves open.
        @Implementation
        protected static void nativeRelease(long handle) {
            outputs.remove(handle);
        }
    }

    /** The device's WebView, noting each one that loads a page. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static final List<WebView> loaded = new CopyOnWriteArrayList<>();
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Noted after loading, so awaitHiddenPage sees a page with its URL set.
            loaded.add(view);
        }
    }

    /** The device's extractor: the test tells each file's track format; its samples are the file's bytes. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        static final Map<String, MediaFormat> formats = new ConcurrentHashMap<>();

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Matched by file name; files without an entry get no track.
            MediaFormat format = formats.get(new File(path).getName());
            if (format != null) {
                try {
                    // The whole file becomes the track's sample data in one piece.
                    addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(new File(path).toPath()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Called in every case, so the data source is also set for files without a track.
            super.setDataSource(path);
        }
    }
}
