// Stand-in for a piece of the outside media library (shrunk and renamed): a GIF89a writer. The
// header and an endless-loop block go out with the first frame; each frame gets a fixed 256-colour
// palette (3 bits red, 3 green, 2 blue) and LZW-coded pixels. The caller writes the trailer.
package h;

import app.download.ProcessingException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class m_2 {
    public final Object c;
    public final int width;
    public final int height;
    public boolean started;

    public m_2(OutputStream stream, int width, int height) {
        this.c = stream;
        this.width = width;
        this.height = height;
    }

    /**
     * Writes one frame of ARGB pixels, rows of the given width. An interrupted thread stops it
     * with ProcessingException.
     */
    public synchronized void d(int[] pixels, int rowWidth, f.l0_2 options) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new ProcessingException();
        OutputStream out = (OutputStream) c;
        if (!started) {
            started = true;
            out.write(new byte[] {'G', 'I', 'F', '8', '9', 'a'});
            writeShort(out, width);
            writeShort(out, height);
            out.write(new byte[] {0, 0, 0});
            out.write(new byte[] {0x21, (byte) 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0});
        }
        int rows = pixels.length / rowWidth;
        // Graphic control: disposal method and delay in hundredths of a second.
        out.write(new byte[] {0x21, (byte) 0xF9, 4, (byte) ((options.a & 7) << 2)});
        writeShort(out, options.b / 10);
        out.write(new byte[] {0, 0});
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, rowWidth);
        writeShort(out, rows);
        // A local table of 2^(7+1) entries.
        out.write(0x87);
        for (int i = 0; i < 256; i++) {
            out.write((i >> 5) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            indices[i] = (byte) ((p >> 16 & 0xE0) | (p >> 11 & 0x1C) | (p >> 6 & 3));
        }
        writeLzw(out, indices);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write(value >> 8 & 0xFF);
    }

    private static void writeLzw(OutputStream out, byte[] indices) throws IOException {
        out.write(8);
        Bits bits = new Bits(out);
        HashMap<Integer, Integer> table = new HashMap<>();
        int codeSize = 9;
        int next = 258;
        bits.put(256, codeSize);
        int prefix = indices[0] & 0xFF;
        for (int i = 1; i < indices.length; i++) {
            int key = prefix << 8 | (indices[i] & 0xFF);
            Integer code = table.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.put(prefix, codeSize);
            if (next == 1 << codeSize && codeSize < 12) codeSize++;
            if (next < 4096) {
                table.put(key, next++);
            } else {
                // A full table starts over after a clear code.
                bits.put(256, codeSize);
                table.clear();
                codeSize = 9;
                next = 258;
            }
            prefix = indices[i] & 0xFF;
        }
        bits.put(prefix, codeSize);
        if (next == 1 << codeSize && codeSize < 12) codeSize++;
        bits.put(257, codeSize);
        bits.finish();
    }

    /** Packs codes low bit first into sub-blocks of at most 255 bytes. */
    private static final class Bits {
        final OutputStream out;
        final byte[] block = new byte[255];
        int length;
        int buffer;
        int count;

        Bits(OutputStream out) {
            this.out = out;
        }

        void put(int code, int size) throws IOException {
            buffer |= code << count;
            count += size;
            while (count >= 8) {
                add(buffer & 0xFF);
                buffer >>>= 8;
                count -= 8;
            }
        }

        void add(int value) throws IOException {
            block[length++] = (byte) value;
            if (length == 255) flush();
        }

        void flush() throws IOException {
            if (length > 0) {
                out.write(length);
                out.write(block, 0, length);
                length = 0;
            }
        }

        void finish() throws IOException {
            if (count > 0) add(buffer & 0xFF);
            flush();
            out.write(0);
        }
    }
}
