/*
 * Robolectric tests that drive VideoPlayerActivity and DualVideoPlayerActivity through their own
 * views, seek-bar callbacks and synthesized touch events, then check playback positions, the
 * records saved in VideoDatabase and the marks kept in the "video_marks" preferences. Each test
 * calls record() to write a file and a completed row, then play() or its own builder to start the
 * activity. The view is handed its surface through showSurface(), and await() pumps the main
 * looper until playback runs. Playback time moves only when idle() advances the looper clock, so
 * each expected position is the start position plus the milliseconds idled. transportStream()
 * builds MPEG-TS bytes that send a file down the indexed TS path, and the CodecImages shadow
 * supplies the YUV planes that the export tests need.
 */
package com.lannetra.videoload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.ViewGroup;
import android.widget.SeekBar;

import app.download.DownloadRecord;
import app.download.ExportMarks;
import app.download.IndexedTsPlayer;
import app.download.PlaybackMarks;
import app.download.TsIndex;
import app.download.VideoTextureView;
import com.cjcj.videoload.R;
import data.VideoDatabase;
import extractor.SeekPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The players as DownloadActivity starts them, for records of the downloads repository:
 * VideoPlayerActivity with extra download_id and DualVideoPlayerActivity with
 * first_id and second_id. Robolectric's MediaPlayer plays a plain file once told its
 * duration (and, while preparing, its size); a .ts file the test writes plays through its
 * key-frame index. Where Robolectric has no part, the test plays the system's: it hands the
 * texture view its surface, reports a drawn frame, and the two shadows below give what a device's
 * fstat and codecs give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerActivityTest.CodecImages.class)
public class VideoPlayerActivityTest {
    /**
     * The images of the device's codecs, which Robolectric's MediaCodec does not hand out: planar
     * YUV 4:2:0 frames of W x H over the codec's own buffer.
     */
    @Implements(MediaCodec.class)
    public static class CodecImages extends ShadowMediaCodec {
        /**
         * Builds three planar views over the codec buffer at this index. Y starts at 0. U starts
         * at W*H*(1+3)/4 = W*H, and V at W*H*(2+3)/4 = W*H*5/4. For 16 x 16 that gives Y 0..255, U
         * 256..319 and V 320..383, which is exactly the W*H*3/2 = 384-byte frame the export test
         * gives the codec.
         */
        @Implementation
        protected Image getImage(boolean input, int index) {
            // The planes are slices of this buffer, so they share its content and the image shows
            // whatever the pass-through codec last wrote at this index.
            ByteBuffer buffer = getBuffer(input, index);
            Image.Plane[] planes = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                int offset = i == 0 ? 0 : W * H * (i + 3) / 4;
                // duplicate() lets each plane set its own position without moving the position of
                // the codec's buffer, and slice() makes the plane start at its offset.
                ByteBuffer slice = buffer.duplicate().position(offset).slice();
                // Chroma rows are half as wide because 4:2:0 halves both dimensions; a pixel
                // stride of 1 marks the planes as planar, not interleaved.
                int stride = i == 0 ? W : W / 2;
                planes[i] = new Image.Plane() {
                    public int getRowStride() { return stride; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return slice; }
                };
            }
            // Only format, size and planes carry data; timestamp, transform and scaling mode are
            // 0, and close() does nothing because the memory belongs to the codec.
            return new Image() {
                public int getFormat() { return ImageFormat.YUV_420_888; }
                public int getWidth() { return W; }
                public int getHeight() { return H; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Image.Plane[] getPlanes() { return planes; }
                public void close() { }
            };
        }
    }

    /**
     * Frame size shared by the codec shadow and the MP4 export test; at 16 x 16 six frames take 6
     * * 384 = 2304 bytes.
     */
    static final int W = 16;
    static final int H = 16;
    Application app;
    VideoDatabase db;
    ActivityController<VideoPlayerActivity> controller;
    /**
     * One texture serves every surface hand-off and every onSurfaceTextureUpdated call in the
     * tests.
     */
    final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh handle on the app's database for each test; records saved here are the ones the
        // activities open by id, and what the activities save is read back through it.
        db = new VideoDatabase(app, 7);
    }

    /**
     * Polls the condition, running the main-looper tasks that are already due and sleeping 2 ms
     * between polls so work on other threads can advance. It fails with "timed out" once
     * 20_000_000_000 ns (20 s of wall time) have passed.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            // idle() runs only tasks that are due now, so waiting here does not move playback
            // time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /**
     * Moves the main-looper clock forward by ms and runs every task that falls due. This is how
     * playback time passes in these tests: a start at 20000 followed by idle(1000) reads 21000.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A completed download of the given bytes; a plain file is told to the MediaPlayer as 60 s long. */
    DownloadRecord record(long id, String name, byte[] content) throws Exception {
        // Prefixing the id keeps the paths distinct when two records share a file name.
        File file = new File(app.getFilesDir(), id + "-" + name);
        Files.write(file.toPath(), content);
        DownloadRecord record = new DownloadRecord();
        record.id = id;
        record.fileName = name;
        record.localPath = file.getPath();
        record.status = "completed";
        // Total equal to downloaded marks the file as fully present.
        record.totalBytes = record.downloadedBytes = content.length;
        // Saved before the MediaPlayer is told of the file, because the activity looks the record
        // up by id.
        db.save(record);
        // MediaInfo(60000, 0) means 60 s long with no preparation delay. It is registered for .ts
        // files too, which the sparse TS case relies on when it falls back to MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return record;
    }

    /**
     * Starts the player for the record, hands the view its surface once the source is probed, and
     * waits until it plays; a MediaPlayer reports the 1280x720 size of the video while preparing.
     */
    VideoPlayerActivity play(long id) throws Exception {
        // setup() carries the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra("download_id", id)).setup();
        VideoPlayerActivity activity = controller.get();
        // The surface must arrive before the wait for isPlaying can end.
        showSurface(activity.videoView);
        await(() -> activity.prepared && activity.videoView.isPlaying());
        return activity;
    }

    void showSurface(VideoTextureView view) throws Exception {
        // The surface is handed over only after the view has probed its source, by which time it
        // has chosen between MediaPlayer and the indexed TS player.
        await(() -> view.sourceProbed);
        // The view is offered a 640 x 360 surface.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
        if (view.mediaPlayer != null) {
            // ShadowMediaPlayer never reports a video size on its own, so the framework
            // MediaPlayer's private listener field is read by reflection and called with 1280 x
            // 720. That size is the aspect the fit and fill checks compute from. The step is
            // skipped on the TS path, where mediaPlayer is null.
            MediaPlayer.OnVideoSizeChangedListener size =
                    ReflectionHelpers.getField(view.mediaPlayer, "mOnVideoSizeChangedListener");
            size.onVideoSizeChanged(view.mediaPlayer, 1280, 720);
        }
    }

    /** One finger: down at (x, y), moves by (dx, dy) in steps, then up after the given pause. */
    static void swipe(View view, float x, float y, float dx, float dy) {
        // The down event is stamped with the current uptime. Moves follow at 20 ms steps, each
        // covering another quarter of the offset (dx = 100 gives x + 25, 50, 75, 100), and the up
        // comes at 100 ms on the end point.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            // Only event times are synthesized; the looper clock does not advance during the
            // swipe.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE,
                    x + dx * step / 4, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Two 30 ms taps whose downs are 100 ms apart, well inside the platform's default double-tap
     * timeout.
     */
    static void doubleTap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * An MPEG-TS file of one H.264 stream at 25 frames a second: every frame is one packet with a
     * PES header and its PTS, an access unit delimiter, and a key frame (random access) each second.
     */
    static byte[] transportStream(int seconds, int frameMs) {
        // Builds frames while frame * frameMs < seconds * 1000. (10, 40) gives 250 frames, (4, 40)
        // gives 100 and (4, 250) gives 16, each frame one 188-byte packet.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int frame = 0; frame * frameMs < seconds * 1000; frame++) {
            byte[] p = new byte[188];
            // PTS in 90 kHz ticks, starting at 90000 (1 s). Frame 25 at 40 ms is 90000 + 25 * 40 *
            // 90 = 180000, so the second key frame lands at 2 s of PTS, or 1 s into the stream.
            long pts = 90_000L + frame * frameMs * 90L;
            // 0x47 is the TS sync byte. 0x41 sets payload_unit_start, and with p[2] left at 0 the
            // PID is 0x100.
            p[0] = 0x47;
            p[1] = 0x41;
            // 0x30 announces an adaptation field followed by payload; the low nibble is the
            // continuity counter, frame mod 16.
            p[3] = (byte) (0x30 | frame & 15);
            // The adaptation field takes 7 bytes after its length byte: one flags byte at index 5
            // and six stuffing bytes at 6..11.
            p[4] = 7;
            // 0x40 is the random access indicator, set only where a frame falls on a whole second.
            // With 40 ms frames that is frames 0, 25, 50…; with 250 ms frames it is frames 0, 4,
            // 8, 12.
            p[5] = (byte) (frame * frameMs % 1000 == 0 ? 0x40 : 0);
            for (int i = 6; i < 12; i++) p[i] = (byte) 0xFF;
            // PES header: start code with stream id 0xE0, length 0 (unbounded), then flags 0x80
            // 0x80 for a PTS-only header of 5 bytes. The 33-bit PTS is spread over those 5 bytes
            // with marker bits per the MPEG-TS layout, and the start code 00 00 01 with NAL type 9
            // follows.
            byte[] pes = {0, 0, 1, (byte) 0xE0, 0, 0, (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | pts >> 29 & 0x0E), (byte) (pts >> 22), (byte) (pts >> 14 | 1),
                    (byte) (pts >> 7), (byte) (pts << 1 | 1), 0, 0, 1, 9, 0x10};
            // Payload starts at 12, after the 4-byte header and the 8-byte adaptation field. The
            // 19 PES bytes end at 31 and the rest of the packet stays zero.
            System.arraycopy(pes, 0, p, 12, pes.length);
            out.write(p, 0, 188);
        }
        return out.toByteArray();
    }

    View gestureLayer(VideoPlayerActivity activity) {
        // Child 1 of the root layout is taken to be the view that receives the player's touch
        // gestures.
        return activity.rootLayout.getChildAt(1);
    }

    @Test
    public void playsFromTheSavedPositionSavesItAndLoops() throws Exception {
        // The file's bytes do not matter here; ShadowMediaPlayer plays from the 60 s duration
        // registered by record().
        DownloadRecord record = record(11, "clip.mp4", new byte[4096]);
        // A position saved before opening is where playback resumes: 20000 plus idle(1000) reads
        // 21000.
        record.playbackPositionMs = 20000;
        db.save(record);
        VideoPlayerActivity activity = play(11);
        idle(1000);
        assertEquals(21000, activity.getPosition());
        // Pausing the activity stores the current position and the 60000 ms duration on the
        // record.
        controller.pause();
        DownloadRecord saved = db.findById(11);
        assertEquals(21000, saved.playbackPositionMs);
        assertEquals(60000, saved.durationMs);
        controller.resume();
        assertTrue(activity.videoView.isPlaying());
        // At the end the position is stored as 0 and playback starts over.
        idle(40000);
        // idle(40000) from 21000 runs past the 60000 end. The stored position resets to 0 and
        // playback restarts, about 1000 ms in.
        assertEquals(0, db.findById(11).playbackPositionMs);
        assertTrue(activity.videoView.isPlaying());
        int position = activity.getPosition();
        assertTrue(position > 0 && position < 2000);
        // The exit button saves the position as it closes the player.
        ((ViewGroup) activity.topBar).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(position, db.findById(11).playbackPositionMs);
    }

    @Test
    public void playPauseSeekBarDoubleTapAndScrub() throws Exception {
        record(12, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(12);
        // A click pauses and shows "▶"; a second click resumes.
        activity.playPauseText.performClick();
        assertFalse(activity.videoView.isPlaying());
        assertEquals("▶", activity.playPauseText.getText().toString());
        activity.playPauseText.performClick();
        assertTrue(activity.videoView.isPlaying());
        // Progress 500 of 1000 maps to half of 60000, so 30000, and idle(100) gives 30100.
        seekBar(activity.seekBar, 500);
        idle(100);
        assertEquals(30100, activity.videoView.mediaPlayer.getCurrentPosition(), 50);
        View layer = gestureLayer(activity);
        int width = layer.getWidth();
        assertTrue(width > 0);
        // A double tap at 90% of the width jumps forward 10 s: 30100 + 10000 + 100 = 40200. At 10%
        // it jumps back: 40200 - 10000 + 100 = 30300.
        doubleTap(layer, width * 0.9f, layer.getHeight() / 2f);
        idle(100);
        assertEquals(40200, activity.videoView.mediaPlayer.getCurrentPosition(), 100);
        doubleTap(layer, width * 0.1f, layer.getHeight() / 2f);
        idle(100);
        assertEquals(30300, activity.videoView.mediaPlayer.getCurrentPosition(), 100);
        // A swipe over half the width moves by half of 30 s, to where the drag ended.
        swipe(layer, width * 0.25f, layer.getHeight() / 2f, width * 0.5f, 0);
        idle(100);
        // 30300 + 15000 for half the width + 100 idled = 45400; the wider tolerance covers the
        // drag's rounding.
        assertEquals(45400, activity.videoView.mediaPlayer.getCurrentPosition(), 150);
    }

    @Test
    public void tsFilePlaysThroughItsKeyFrameIndexWithAccurateSeeks() throws Exception {
        // 10 s of 40 ms frames. mediaPlayer being null shows the indexed player took the file, and
        // the 10000 ms duration comes from the index, not from the 60 s MediaPlayer info.
        record(13, "live.ts", transportStream(10, 40));
        VideoPlayerActivity activity = play(13);
        assertNull(activity.videoView.mediaPlayer);
        IndexedTsPlayer player = activity.videoView.player;
        assertEquals(10000, activity.getDuration());
        // The source reads from the key frame at or before a target, as the app's seek map gives it.
        TsIndex index = activity.videoView.tsIndex;
        // Asking the source's seek map for 6.48 s returns the key frame at 6 s, together with the
        // file position the index holds for entry 6.
        SeekPoint from = ((j.MediaSourceHolderSnapshot) player.exoPlayer.mediaSourceHolderSnapshots.get(0)).mediaSource.seekMap.getSeekPoints(6_480_000L).first;
        assertEquals(6_000_000L, from.timeUs);
        assertEquals(index.positions[6], from.position);
        // The seek ends once a frame at the target is drawn: the key frame before it does not end it.
        seekBar(activity.seekBar, 648);
        while (player.pendingSeekPositionUs < 0) shadowOf(Looper.getMainLooper()).runOneTask();
        ((v.VideoFrameMetadataListener) player.exoPlayer.frameMetadataTarget.get()).a(6_000_000L, System.nanoTime(), null, null);
        // A drawn frame at 6,000,000 µs, the key frame below the 6,480,000 target, leaves the seek
        // open with its data not ready.
        activity.videoView.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        assertTrue(player.seeking && !player.seekDataReady);
        idle(10);
        // After 10 ms more of clock, the next drawn frame closes the seek. Playback resumes and
        // reports exactly 6480.
        activity.videoView.getSurfaceTextureListener().onSurfaceTextureUpdated(texture);
        assertFalse(player.seeking);
        assertTrue(player.exoPlayer.isPlaying());
        assertEquals(6480, activity.getPosition());
    }

    /**
     * Two finger pointers, ids 0 and 1, on one row y at x[0] and x[1]. Precision is 1 and every
     * other flag is 0, so the event differs from a real one only in those two coordinates.
     */
    static MotionEvent twoFingers(long down, long time, int action, float y, float... x) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x[i];
            coords[i].y = y;
        }
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void speedCyclesThroughTheSpeedsOfTheList() throws Exception {
        // A TS record, so ExoPlayer, which accepts speed changes, is the player. The first click
        // moves 1× to 1.25×, and three more clicks reach 0.5×; the chosen speed is also shown in
        // the overlay text.
        record(21, "live.ts", transportStream(20, 40));
        VideoPlayerActivity activity = play(21);
        activity.speedText.performClick();
        assertEquals("1.25×", activity.speedText.getText().toString());
        assertEquals(1.25f, activity.videoView.player.exoPlayer.playbackInfo.playbackParameters.speed, 0f);
        activity.speedText.performClick();
        activity.speedText.performClick();
        activity.speedText.performClick();
        assertEquals("0.5×", activity.speedText.getText().toString());
        assertEquals(activity.getString(R.string.playback_speed_value, "0.5×"), activity.overlayText.getText().toString());
        assertEquals(0.5f, activity.videoView.player.exoPlayer.playbackInfo.playbackParameters.speed, 0f);
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void pinchZoomResetFitAndFill() throws Exception {
        record(22, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(22);
        View layer = gestureLayer(activity);
        long t = SystemClock.uptimeMillis();
        float y = layer.getHeight() / 2f;
        float cx = layer.getWidth() / 2f;
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 40, y, 0));
        // The second finger comes down 80 px from the first and the two spread to 160 px, so the
        // zoom is 160 / 80 = 2.
        layer.dispatchTouchEvent(twoFingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, y, cx - 40, cx + 40));
        layer.dispatchTouchEvent(twoFingers(t, t + 30, MotionEvent.ACTION_MOVE, y, cx - 80, cx + 80));
        layer.dispatchTouchEvent(twoFingers(t, t + 40, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, y, cx - 80, cx + 80));
        // The action codes carry pointer index 1 shifted into the index bits, so the event refers
        // to the second pointer.
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, cx - 80, y, 0));
        assertEquals(2f, activity.videoView.getScaleX(), 0.01f);
        assertTrue(activity.videoView.isPlaying());
        // The scale button first resets the zoom, then switches between fit and fill.
        activity.scaleText.performClick();
        assertEquals(1f, activity.videoView.getScaleX(), 0f);
        idle(50);
        int width = activity.rootLayout.getWidth();
        assertEquals(width, activity.videoView.getWidth());
        assertEquals(width * 720 / 1280, activity.videoView.getHeight(), 1);
        // A second click switches to fill. The height now matches the root and the width is height
        // * 1280 / 720, wider than the screen.
        activity.scaleText.performClick();
        assertEquals(activity.getString(R.string.fill), activity.scaleText.getText().toString());
        idle(50);
        assertEquals(activity.rootLayout.getHeight(), activity.videoView.getHeight());
        assertEquals(activity.rootLayout.getHeight() * 1280 / 720, activity.videoView.getWidth(), 1);
    }

    @Test
    public void brightnessVolumeAndGestureLock() throws Exception {
        record(23, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(23);
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Volume starts at 3 so both a raise and a return to 3 can be seen.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        View layer = gestureLayer(activity);
        int w = layer.getWidth();
        int h = layer.getHeight();
        // The left side controls brightness: an upward swipe over a quarter of the height leaves
        // screenBrightness at 0.75.
        swipe(layer, w * 0.2f, h * 0.7f, 0, -h * 0.25f);
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        // The right side controls volume: a swipe up over 40% of the height raises it by round(0.4
        // * max) steps.
        swipe(layer, w * 0.8f, h * 0.7f, 0, -h * 0.4f);
        assertEquals(3 + Math.round(0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Locked, the same swipes change nothing.
        activity.lockText.performClick();
        assertEquals(activity.getString(R.string.unlock), activity.lockText.getText().toString());
        swipe(layer, w * 0.2f, h * 0.7f, 0, -h * 0.2f);
        swipe(layer, w * 0.8f, h * 0.7f, 0, h * 0.4f);
        assertEquals(0.75f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(3 + Math.round(0.4f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.lockText.performClick();
        swipe(layer, w * 0.8f, h * 0.7f, 0, h * 0.4f);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fullScreenFollowsTheVideosOrientation() throws Exception {
        record(24, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(24);
        View decor = activity.getWindow().getDecorView();
        // The status bar shows before full screen. Full screen hides the status and navigation
        // bars and requests sensor landscape for this 1280 x 720 video.
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        activity.fullscreenButton.performClick();
        assertTrue(activity.fullscreen);
        idle(50);
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.navigationBars()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(activity.getString(R.string.exit_fullscreen), activity.fullscreenButton.getContentDescription());
        // Leaving full screen clears the requested orientation; the bars return after the next
        // idle.
        activity.fullscreenButton.performClick();
        assertFalse(activity.fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        idle(50);
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
    }

    @Test
    public void favouriteIsSavedWithTheRecord() throws Exception {
        record(25, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(25);
        // Each click flips the flag on the saved record, and the overlay confirms the marking.
        activity.favoriteButton.performClick();
        assertTrue(db.findById(25).favorite);
        assertEquals(activity.getString(R.string.marked_special_favorite), activity.overlayText.getText().toString());
        activity.favoriteButton.performClick();
        assertFalse(db.findById(25).favorite);
    }

    @Test
    public void marksAreRecordedSavedShownPlayedAndDeleted() throws Exception {
        record(26, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(26);
        PlaybackMarks marks = activity.markToolsPanel;
        // The panel's scroll view appears once the mark tools button is clicked.
        activity.markToolsButton.performClick();
        assertEquals(View.VISIBLE, activity.markToolsScroll.getVisibility());
        // A click takes a moment of the clock, so each mark edge is read as it is clicked.
        idle(1000);
        int start = activity.getPosition();
        // The mark button cycles start, pause, resume. The first click relabels it pause_mark, and
        // each click records the position at that moment.
        marks.markButton.performClick();
        assertEquals(activity.getString(R.string.pause_mark), marks.markButton.getText().toString());
        idle(2000);
        int pause = activity.getPosition();
        marks.markButton.performClick();
        idle(1000);
        int resume = activity.getPosition();
        marks.markButton.performClick();
        idle(1000);
        int end = activity.getPosition();
        // Finish closes the open part and saves the pairs under the record id as "start:end;" per
        // part, here two parts.
        marks.finishButton.performClick();
        assertEquals(start + ":" + pause + ";" + resume + ":" + end + ";",
                app.getSharedPreferences("video_marks", 0).getString("26", null));
        assertEquals(activity.getString(R.string.mark_count, 2), marks.countLabel.getText().toString());
        // Play marks: playback jumps into the first mark and stays inside the marks.
        marks.playOriginalButton.performClick();
        assertEquals(start, activity.getPosition(), 50);
        idle(2500);
        assertEquals(resume + 500, activity.getPosition(), 100);
        // The list plays a mark and deletes one (row 0 holds the export buttons).
        ((ViewGroup) marksList(activity).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(start, activity.getPosition(), 50);
        ((ViewGroup) marksList(activity).getChildAt(2)).getChildAt(1).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(start + ":" + pause + ";", app.getSharedPreferences("video_marks", 0).getString("26", null));
    }

    @Test
    public void dualPlayerStartsBothPanesTogetherWithTheirOwnControls() throws Exception {
        // The first record's saved 5000 ms applies in the dual player too; the second starts from
        // 0.
        DownloadRecord first = record(31, "one.mp4", new byte[4096]);
        record(32, "two.mp4", new byte[4096]);
        first.playbackPositionMs = 5000;
        db.save(first);
        ActivityController<DualVideoPlayerActivity> dual = Robolectric.buildActivity(DualVideoPlayerActivity.class,
                new Intent(app, DualVideoPlayerActivity.class).putExtra("first_id", 31L).putExtra("second_id", 32L)).setup();
        DualVideoPlayerActivity activity = dual.get();
        // With only the first surface given, the first pane is active but waits for the second.
        showSurface(activity.firstSlot.videoView);
        idle(500);
        // Neither pane starts before both are ready.
        assertTrue(activity.firstSlot.active);
        assertFalse(activity.firstSlot.videoView.isPlaying());
        showSurface(activity.secondSlot.videoView);
        // Both panes start together once both are ready. After idle(1000) they read 6000 and 1000.
        await(() -> activity.secondSlot.active && activity.firstSlot.videoView.isPlaying()
                && activity.secondSlot.videoView.isPlaying());
        idle(1000);
        assertEquals(6000, activity.firstSlot.getPosition(), 50);
        assertEquals(1000, activity.secondSlot.getPosition(), 50);
        // Each pane's controls act only on that pane: pausing the first leaves the second playing.
        activity.firstSlot.playButton.performClick();
        assertFalse(activity.firstSlot.videoView.isPlaying());
        assertTrue(activity.secondSlot.videoView.isPlaying());
        activity.secondSlot.muteButton.performClick();
        // Muting the second pane sets its MediaPlayer volume to 0.
        assertEquals(0f, shadowOf(activity.secondSlot.videoView.mediaPlayer).getLeftVolume(), 0f);
        // Seeking the second pane to 500 gives 30100 while the paused first pane stays at 6000.
        seekBar(activity.secondSlot.seekBar, 500);
        idle(100);
        assertEquals(30100, activity.secondSlot.getPosition(), 50);
        assertEquals(6000, activity.firstSlot.getPosition(), 100);
        // A swipe down over 40% of the right half of the first pane lowers its own volume to 60%.
        View layer = activity.firstSlot.root.getChildAt(1);
        // The drag starts at 20% of the height on the right half and moves down 40%, so that
        // pane's volume goes from 1 to 0.6.
        swipe(layer, layer.getWidth() * 0.8f, layer.getHeight() * 0.2f, 0, layer.getHeight() * 0.4f);
        assertEquals(0.6f, shadowOf(activity.firstSlot.videoView.mediaPlayer).getLeftVolume(), 0.001f);
        activity.secondSlot.favoriteButton.performClick();
        assertTrue(db.findById(32).favorite);
        int second = activity.secondSlot.getPosition();
        // Pausing the activity saves each pane's position on its own record.
        dual.pause();
        assertEquals(activity.firstSlot.getPosition(), db.findById(31).playbackPositionMs);
        assertEquals(second, db.findById(32).playbackPositionMs);
    }

    /** Opens the list of marks (the count in the mark tools) and returns its rows. */
    static ViewGroup marksList(VideoPlayerActivity activity) {
        // Clicking the count label opens the list dialog. The dialog view's first child holds the
        // rows, with the export buttons in row 0 and one row per mark after it.
        activity.markToolsPanel.countLabel.performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return (ViewGroup) ((ViewGroup) shadowOf(list).getView()).getChildAt(0);
    }

    DownloadRecord exported(String mimeType, int toasts) throws Exception {
        // Waits until no export is running and a toast newer than the given count has appeared.
        // That latest toast must be the success message.
        await(() -> !ExportMarks.exporting.get() && ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.export_marks_success), ShadowToast.getTextOfLatestToast());
        // The records the tests create have ids below 100, so a record at 100 or above with the
        // requested MIME type is taken as the export's.
        for (DownloadRecord record : db.getAll()) {
            if (record.id >= 100 && mimeType.equals(record.mimeType)) return record;
        }
        throw new AssertionError("no exported record");
    }

    @Test
    public void markedPartsExportAsOneMp4Clip() throws Exception {
        DownloadRecord record = record(41, "clip.mp4", new byte[4096]);
        // One stored mark covering the first second of the video.
        app.getSharedPreferences("video_marks", 0).edit().putString("41", "0:1000;").commit();
        // The file holds one W x H video track of six frames; the device's codecs pass frames on.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", W, H);
        format.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        // Six frames of 384 bytes each, filled with an i * 7 pattern so any misplaced byte changes
        // the content.
        byte[] frames = new byte[6 * W * H * 3 / 2];
        for (int i = 0; i < frames.length; i++) frames[i] = (byte) (i * 7);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Uri.fromFile(new File(record.localPath)).toString()), format, frames);
        // Input and output buffers each hold one frame, and the codec copies its input to its
        // output. The same config serves as both decoder and encoder for video/avc.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(W * H * 3 / 2, W * H * 3 / 2, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", codec);
        ShadowMediaCodec.addEncoder("video/avc", codec);
        VideoPlayerActivity activity = play(41);
        int toasts = ShadowToast.shownToastCount();
        activity.markToolsButton.performClick();
        ((ViewGroup) marksList(activity).getChildAt(0)).getChildAt(0).performClick();
        DownloadRecord clip = exported("video/mp4", toasts);
        assertEquals("completed", clip.status);
        assertTrue(clip.fileName.endsWith("clip.mp4"));
        // The assertion expects the clip's file to hold exactly the six frames passed through the
        // codecs.
        assertArrayEquals(frames, Files.readAllBytes(new File(clip.localPath).toPath()));
    }

    @Test
    public void markedPartsExportAsAGif() throws Exception {
        DownloadRecord record = record(42, "clip.mp4", new byte[4096]);
        app.getSharedPreferences("video_marks", 0).edit().putString("42", "1000:1500;").commit();
        DataSource source = DataSource.toDataSource(Uri.fromFile(new File(record.localPath)).toString());
        // Metadata for a 60 s video of 1280 x 720.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Five frames at 1000, 1100 … 1400 ms cover the 1000:1500 mark. 360 x 203 keeps the
        // video's aspect (360 * 720 / 1280 = 202.5), and the red channel ms / 10 differs for each
        // frame.
        for (int ms = 1000; ms < 1500; ms += 100) {
            Bitmap frame = Bitmap.createBitmap(360, 203, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(ms / 10, 40, 200));
            ShadowMediaMetadataRetriever.addScaledFrame(source, ms * 1000L, 360, 203, frame);
        }
        // MediaStore's part: the new download entry and the stream that writes it.
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // Bytes written to the MediaStore downloads entry 1 are captured in gif, so the file can
        // be checked without storage.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), gif);
        VideoPlayerActivity activity = play(42);
        activity.markToolsButton.performClick();
        ((ViewGroup) marksList(activity).getChildAt(0)).getChildAt(1).performClick();
        AlertDialog quality = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        quality.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DownloadRecord saved = exported("image/gif", toasts);
        // The GIF is recorded as an other file that points at the MediaStore URI, and its size
        // equals the bytes written.
        assertTrue(saved.otherFile);
        assertEquals(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1").toString(), saved.contentUri);
        byte[] bytes = gif.toByteArray();
        assertEquals(saved.totalBytes, bytes.length);
        // The GIF89a signature is followed by the logical screen width, little-endian at bytes
        // 6..7, which must be 360. The file ends with the ';' trailer.
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertEquals(360, bytes[6] & 0xFF | (bytes[7] & 0xFF) << 8);
        assertEquals(';', bytes[bytes.length - 1]);
    }

    /** The user drags the seek bar (0..1000) to the given place. */
    static void seekBar(SeekBar seekBar, int progress) {
        // Plays a user drag through the bar's listener: start tracking, set progress, report the
        // change as from the user, then stop tracking. Progress spans 0..1000 of the duration, so
        // 500 of 60000 ms is 30000.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onProgressChanged(seekBar, progress, true);
        listener.onStopTrackingTouch(seekBar);
    }

    @Test
    public void marksUnder300MsAreRejectedAndOverlapsMerged() throws Exception {
        record(51, "clip.mp4", new byte[4096]);
        VideoPlayerActivity activity = play(51);
        PlaybackMarks marks = activity.markToolsPanel;
        activity.markToolsButton.performClick();
        // Progress 50 is 3000 ms; the first part runs from 3000 to 6000.
        seekBar(activity.seekBar, 50);
        marks.markButton.performClick();
        idle(3000);
        marks.markButton.performClick();
        // Back into the mark just made: the next part overlaps it and the two become one.
        seekBar(activity.seekBar, 80);
        marks.markButton.performClick();
        idle(3000);
        int end = activity.getPosition();
        marks.finishButton.performClick();
        assertEquals("3000:" + end + ";", app.getSharedPreferences("video_marks", 0).getString("51", null));
        // A part of only 200 ms is under the 300 ms minimum. It is refused with a toast and leaves
        // one entry and one preference key.
        marks.markButton.performClick();
        idle(200);
        marks.finishButton.performClick();
        assertEquals(app.getString(R.string.mark_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(1, marks.marks.entries.size());
        assertEquals(1, app.getSharedPreferences("video_marks", 0).getAll().size());
        // The marks belong to the video: its next opening shows them.
        controller.pause().stop().destroy();
        assertEquals(1, play(51).markToolsPanel.marks.entries.size());
    }

    @Test
    public void openingMarkToolsResumesPlayMarksTheEndClosesAMarkAndPlayMarksWraps() throws Exception {
        record(52, "clip.mp4", new byte[4096]);
        // One mark from 3000 to 6000 is stored before opening.
        app.getSharedPreferences("video_marks", 0).edit().putString("52", "3000:6000;").commit();
        VideoPlayerActivity activity = play(52);
        PlaybackMarks marks = activity.markToolsPanel;
        // Opening the tools turns on play marks: the position jumps to 3000 and idle(200) gives
        // about 3100.
        activity.markToolsButton.performClick();
        idle(200);
        assertTrue(marks.playingMarks);
        assertEquals(3100, activity.getPosition(), 100);
        // This click returns to plain playback, and the button offers play_marks again.
        marks.playOriginalButton.performClick();
        assertEquals(activity.getString(R.string.play_marks), marks.playOriginalButton.getText().toString());
        // From 57000 (progress 950), a mark started and left open reaches the 60000 end after 3000
        // ms. The end closes it as 57000:60000, playback loops, and the remaining 500 ms give 500.
        seekBar(activity.seekBar, 950);
        marks.markButton.performClick();
        idle(3500);
        assertEquals("3000:6000;57000:60000;", app.getSharedPreferences("video_marks", 0).getString("52", null));
        assertEquals(500, activity.getPosition(), 100);
        marks.finishButton.performClick();
        // Play marks from 500 jumps to 3000 and plays to 6000 (3000 ms), then moves to 57000; 4000
        // ms in total ends at 58000.
        marks.playOriginalButton.performClick();
        idle(4000);
        assertEquals(57000 + 1000, activity.getPosition(), 200);
        // 2000 more ms reach 60000, then playback wraps to the first mark and 1000 ms more give
        // 4000.
        idle(3000);
        assertTrue(activity.videoView.isPlaying());
        assertEquals(3000 + 1000, activity.getPosition(), 200);
    }

    @Test
    public void aSpeedThePlayerRefusesFallsBackTo1x() throws Exception {
        // Robolectric's MediaPlayer, like a device without speed control, gives no playback params.
        record(54, "clip.mp4", new byte[4096]);
        // The toast count is read after play() so the check counts only the toast from the click.
        VideoPlayerActivity activity = play(54);
        int toasts = ShadowToast.shownToastCount();
        // One click brings exactly one toast. The label and overlay stay at 1× while playback
        // continues.
        activity.speedText.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.speed_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals("1×", activity.speedText.getText().toString());
        assertEquals(activity.getString(R.string.playback_speed_value, "1×"), activity.overlayText.getText().toString());
        assertTrue(activity.videoView.isPlaying());
    }

    @Test
    public void tsIndexHoldsTheKeyFramesAndSparseFramesFallBackToMediaPlayer() throws Exception {
        record(55, "a.ts", transportStream(4, 40));
        // 4 s of 40 ms frames gives 100 packets, with key frames at frames 0, 25, 50 and 75.
        VideoPlayerActivity activity = play(55);
        TsIndex index = activity.videoView.tsIndex;
        // Times are counted from the first PTS, so the key frames sit at 0, 1, 2 and 3 s.
        assertArrayEquals(new long[] {0, 1_000_000, 2_000_000, 3_000_000}, index.timesUs);
        // Each entry starts 64 packets before its key frame's packet (25 packets a second).
        assertArrayEquals(new long[] {0, 0, 0, 75 * 188 - 12032}, index.positions);
        assertEquals(4_000_000, index.durationUs);
        assertTrue(index.hasRandomAccess);
        controller.pause().stop().destroy();
        // Frames 250 ms apart: no index, the MediaPlayer plays the file.
        record(56, "b.ts", transportStream(4, 250));
        VideoPlayerActivity sparse = play(56);
        assertNull(sparse.videoView.player);
        assertNotNull(sparse.videoView.mediaPlayer);
    }
}
