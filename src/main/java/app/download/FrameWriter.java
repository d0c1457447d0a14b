package app.download;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An H.264 encoder at the size of the source track that feeds its output to the muxer. The muxer
 * is started when the encoder reports its format, so other tracks must be added before the first
 * frame.
 */
public final class FrameWriter implements Closeable {
    public final MediaCodec encoder;
    public final MediaMuxer muxer;
    public final int width;
    public final int height;
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public int muxerTrack = -1;
    /**
     * -1 until the first frame is queued.
     */
    public long lastPresentationTimeUs = -1L;
    public boolean outputDone;

    public FrameWriter(MediaFormat sourceFormat, MediaMuxer muxer) throws IOException {
        this.muxer = muxer;
        this.width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
        this.height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // About 4 bits per pixel per second: 1920x1080 gives 8.3 Mbit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(1000000, width * height * 4));
        int frameRate = 30;
        if (sourceFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            // Extractors store the frame rate as an int or a float (getNumber needs API 29).
            try {
                frameRate = sourceFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (ClassCastException e) {
                frameRate = (int) sourceFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
            }
        }
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
    }

    /**
     * The one cancellation check of an export: the exporting thread has been interrupted.
     */
    public static void checkCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Copies the Y, U and V planes of a decoded frame into the encoder's next input image.
     */
    public final void writeFrame(Image frame, long presentationTimeUs) throws IOException, InterruptedException {
        int index = dequeueInputIndex();
        Image input = encoder.getInputImage(index);
        Image.Plane[] from = frame.getPlanes();
        Image.Plane[] to = input.getPlanes();
        for (int plane = 0; plane < 3; plane++) {
            // The chroma planes of YUV 4:2:0 have half the width and height, rounded up.
            int planeWidth = plane == 0 ? width : (width + 1) / 2;
            int planeHeight = plane == 0 ? height : (height + 1) / 2;
            ByteBuffer source = from[plane].getBuffer();
            ByteBuffer target = to[plane].getBuffer();
            for (int y = 0; y < planeHeight; y++) {
                for (int x = 0; x < planeWidth; x++) {
                    target.put(y * to[plane].getRowStride() + x * to[plane].getPixelStride(),
                            source.get(y * from[plane].getRowStride() + x * from[plane].getPixelStride()));
                }
            }
        }
        encoder.queueInputBuffer(index, 0, width * height * 3 / 2, presentationTimeUs, 0);
        lastPresentationTimeUs = presentationTimeUs;
        drainOutput();
    }

    /**
     * Waits for a free input buffer, draining output meanwhile so the encoder can move on.
     */
    public final int dequeueInputIndex() throws IOException, InterruptedException {
        long deadline = SystemClock.elapsedRealtime() + 30000L;
        while (true) {
            checkCancelled();
            int index = encoder.dequeueInputBuffer(10000L);
            if (index >= 0) {
                return index;
            }
            drainOutput();
            if (SystemClock.elapsedRealtime() > deadline) {
                throw new IOException("Encoder stalled");
            }
        }
    }

    /**
     * Writes every encoded sample that is ready; sets outputDone at the end of stream.
     */
    public final void drainOutput() {
        while (!outputDone) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTrack = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
                continue;
            }
            if (index < 0) {
                return;
            }
            // Codec config data travels in the output format, not as a sample.
            if (bufferInfo.size > 0 && muxerTrack >= 0 && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                muxer.writeSampleData(muxerTrack, encoder.getOutputBuffer(index), bufferInfo);
            }
            encoder.releaseOutputBuffer(index, false);
            outputDone = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        }
    }

    @Override
    public final void close() {
        try {
            encoder.stop();
        } finally {
            encoder.release();
        }
    }
}
