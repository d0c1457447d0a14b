/*
 * Writes a GIF stream frame by frame through a GifWriter sized at construction. Each frame must
 * hold exactly width times height pixels and gets a fixed quantizer, a ditherer and disposal
 * method 2 (restore to background); close appends the ';' trailer byte.
 */
package app.download;

import util.DashLog;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;

/**
 * GIF 编码器
 */
public final class GifEncoder implements Closeable {
    public final int width, height;
    public final h.GifWriter writer;

    public GifEncoder(BufferedOutputStream stream, int width, int height) {
        if (width <= 0 || height <= 0) DashLog.invalidArgument("Invalid GIF dimensions");
        this.width = width;
        this.height = height;
        writer = new h.GifWriter(stream, this.width, this.height);
    }

    /**
     * 添加帧
     *
     * @param delay 延迟
     * @param pixels 像素点
     */
    public void addFrame(int delay, int[] pixels) throws IOException, InterruptedException {
        // A size mismatch goes to DashLog.invalidState and the frame is not written.
        if (pixels.length != width * height) {
            DashLog.invalidState("Frame dimensions changed");
            return;
        }
        // Interrupts are checked before and after writing, so an interrupted thread stops between
        // frames with InterruptedException.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        // Delays below 1 are raised to 1, so a delay of 0 or -5 is written as 1.
        delay = Math.max(1, delay);
        f.GifImageOptions frame = new f.GifImageOptions(0);

        frame.delay = 0;
        frame.colorQuantizer = o1.GifColorQuantizer.INSTANCE;
        frame.ditherer = new f.GifDitherer(1);
        frame.disposalMethod = 2;
        frame.delay = (int) (delay * 10L / 10L);

        // Write the frame data
        try {
            writer.addImage(pixels, width, frame);
        } catch (ProcessingException pE) {
            throw new InterruptedException();
        }
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    @Override
    public void close() throws IOException {
        synchronized (writer) {
            ((BufferedOutputStream) writer.outputStream).write(';');
        }
    }
}
