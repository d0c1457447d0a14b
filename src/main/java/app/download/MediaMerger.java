/*
 * Joins the tracks of several media files into one MP4 written to a file descriptor. Every track
 * of every file is added to a MediaMuxer before it starts. Samples are then copied file by file
 * and track by track, each to the muxer track recorded for it. A pause check before each sample
 * aborts with InterruptedIOException, which passes through unchanged, while any other failure
 * becomes an IOException naming the running phase.
 */
package app.download;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public abstract class MediaMerger {
    public static void mergeMp4(ArrayList<File> files, FileDescriptor outputFd, BooleanSupplier isPaused) throws IOException {
        String phase = "create MP4 writer";
        ArrayList<MediaExtractor> extractors = new ArrayList<>();
        // Holds one array per file, so trackMaps.get(f)[t] is the muxer track that receives
        // samples of track t of file f.
        ArrayList<int[]> trackMaps = new ArrayList<>();
        MediaMuxer muxer = null;
        // True while the muxer has been started but not yet stopped successfully.
        boolean muxerStarted = false;
        try {
            muxer = new MediaMuxer(outputFd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (File file : files) {
                MediaExtractor extractor = new MediaExtractor();
                extractors.add(extractor);
                phase = "read " + file.getName();
                extractor.setDataSource(file.getAbsolutePath());
                int[] map = new int[extractor.getTrackCount()];
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    phase = "add " + file.getName() + " track " + i;
                    // All tracks must be added before muxer.start(), and each format goes through
                    // fixAdtsFormat first.
                    map[i] = muxer.addTrack(MediaUtils.fixAdtsFormat(extractor.getTrackFormat(i)));
                }
                trackMaps.add(map);
            }
            // An empty file list fails here; files that all have zero tracks fail at the next
            // check.
            if (extractors.isEmpty()) {
                throw new IOException("No mergeable audio or video tracks");
            }
            if (trackMaps.stream().allMatch(m -> m.length == 0)) {
                throw new IOException("No media tracks");
            }
            phase = "start MP4 writer";
            muxer.start();
            muxerStarted = true;
            ByteBuffer buffer = ByteBuffer.allocateDirect(2 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long samples = 0;
            for (int fileIndex = 0; fileIndex < extractors.size(); fileIndex++) {
                MediaExtractor extractor = extractors.get(fileIndex);
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    extractor.selectTrack(track);
                    while (true) {
                        if (isPaused.getAsBoolean()) throw new InterruptedIOException("Media merge paused");
                        phase = "read file " + fileIndex + " track " + track + " sample " + samples;
                        // getSampleSize is only called on API 28 and up. There a sample over 64
                        // MiB aborts, and one larger than the 2 MiB buffer, say 3 MiB, gets a new
                        // 3 MiB buffer; below API 28 the buffer keeps its size.
                        if (Build.VERSION.SDK_INT >= 28) {
                            long sampleSize = extractor.getSampleSize();
                            if (sampleSize > 64 * 1024 * 1024) throw new IOException("Video sample exceeds buffer limit");
                            if (sampleSize > buffer.capacity()) buffer = ByteBuffer.allocateDirect((int) sampleSize);
                        }
                        ((Buffer) buffer).clear();
                        int size = extractor.readSampleData(buffer, 0);
                        // A negative size means the selected track has no more samples.
                        if (size < 0) break;
                        // An ADTS track goes through copyAacTrimmed, which writes each frame without
                        // its header, as the plain AAC format from fixAdtsFormat expects.
                        if (extractor.getTrackFormat(track).containsKey("is-adts") && extractor.getTrackFormat(track).getInteger("is-adts") != 0) {
                            MediaUtils.copyAacTrimmed(extractor, muxer, trackMaps.get(fileIndex)[track], track, List.of(new Size(0, Integer.MAX_VALUE)));
                            samples++;
                            break;
                        }
                        // Sync samples from the extractor become key frames for the muxer, and all
                        // others get no flags.
                        int flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                        info.set(0, size, extractor.getSampleTime(), flags);
                        phase = "write file " + fileIndex + " track " + track + " sample " + samples + " pts " + info.presentationTimeUs;
                        muxer.writeSampleData(trackMaps.get(fileIndex)[track], buffer, info);
                        extractor.advance();
                        samples++;
                    }
                    // Unselecting and seeking back to the start leaves the extractor ready to read
                    // its next track from the beginning.
                    extractor.unselectTrack(track);
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
            }
            if (samples == 0) throw new IOException("Media contains no samples");
            phase = "finish MP4 indexes";
            muxer.stop();
            muxerStarted = false;
        } catch (InterruptedIOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(phase + ": " + WindowUtils.describeError(e), e);
        } finally {
            for (MediaExtractor extractor : extractors) extractor.release();
            // muxerStarted is still true only when something failed after start(), so stop is
            // tried once more and its errors are ignored before release.
            if (muxerStarted) {
                try {
                    muxer.stop();
                } catch (Exception ignored) {
                }
            }
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Converts a 1-based value to its 0-based index; 0 stands for no value.
    public static int toIndex(int value) {
        // Zero throws NullPointerException rather than returning -1, while 5 returns 4.
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
