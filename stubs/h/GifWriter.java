// Stand-in for a piece of the outside media library (shrunk and renamed): the GIF writer. It hands
// each frame on to com.squareup:gifencoder, which writes the header and the endless-loop block
// before the first frame; the caller writes the trailer.
package h;

import com.squareup.gifencoder.DisposalMethod;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public final class GifWriter {
    public final Object outputStream;
    public final int width;
    public final int height;
    public GifEncoder encoder;

    public GifWriter(OutputStream stream, int width, int height) {
        this.outputStream = stream;
        this.width = width;
        this.height = height;
    }

    /** Writes one frame of ARGB pixels, rows of the given width, with the options' disposal and delay. */
    public synchronized void addImage(int[] pixels, int rowWidth, f.GifImageOptions options) throws IOException {
        if (encoder == null) encoder = new GifEncoder((OutputStream) outputStream, width, height, 0);
        encoder.addImage(pixels, rowWidth, new ImageOptions()
                .setDisposalMethod(DisposalMethod.values()[options.disposalMethod])
                .setDelay(options.delay, TimeUnit.MILLISECONDS));
    }
}
