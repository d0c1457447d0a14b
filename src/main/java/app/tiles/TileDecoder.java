/*
 * Decodes one interlaced field of a two-bit run-length bitmap into an int pixel array, filling
 * each run with a colour from the four-entry palette. decodeTiles only reads mPalette and writes
 * dst; the other fields and the two static helpers are not used by it.
 */
package app.tiles;

import android.graphics.Rect;

import util.BitReader;

import java.util.Arrays;

public final class TileDecoder {
    public final int[] mPalette = new int[4];
    public int[] mBackground;
    public int mFirstCol = -1, mFirstRow = -1;
    public boolean mMirrorBackground;
    public long mStartTimeMs = -MAX_TIME, mFrameDelayMs = -MAX_TIME;
    public Rect mTileRect;
    public int mTileWidth, mTileHeight;
    private static final long MAX_TIME = Long.MAX_VALUE;
    public boolean mActive;

    /**
     * An index below zero or past the end falls back to element 0, so the array must not be empty.
     */
    public static int elementOrFirst(int index, int[] array) {
        return index < 0 || index >= array.length ? array[0] : array[index];
    }

    /**
     * Scales a 0..15 alpha nibble by 0x11 to a full byte, e.g. 15 gives 0xFF and 8 gives 0x88, and
     * keeps the colour's RGB.
     */
    public static int withAlphaNibble(int color, int alpha) {
        return (alpha * 0x11 << 24) | (color & 0x00ff_ffff);
    }

    public final void decodeTiles(BitReader r, boolean top, Rect rect, int[] dst) {
        final int width = rect.width();
        final int height = rect.height();
        // The top field starts at row 0 and the other at row 1. Each finished row advances by two,
        // so the two calls together cover every row.
        int y = top ? 0 : 1;
        int offset = width * y;
        while (true) {
            int x = 0;
            while (true) {
                int bits = 1;
                int value = 0;
                int paletteIndex;
                int runLength;
                // Read one run: nibbles are appended until the value is large enough;
                // the low two bits pick the palette entry, the rest give the run
                // length, where zero means "up to the end of the row".
                while (true) {
                    // A run takes one to four nibbles, e.g. 0x5 stops at once (palette 1, length
                    // 1), 0x1 0x2 gives 0x12 (palette 2, length 4), and four zero nibbles end when
                    // bits reaches 256.
                    if (value >= bits || bits > 64) {
                        paletteIndex = value & 3;
                        runLength = value < 4 ? width : value >> 2;
                        break;
                    }
                    if (r.bitsLeft() < 4) {
                        paletteIndex = -1;
                        runLength = 0;
                        break;
                    }
                    value = (value << 4) | r.readBits(4);
                    bits = bits << 2;
                }
                if (paletteIndex < 0) {
                    return;
                }
                // Runs are clipped to what is left of the row, so they never spill into the next
                // row.
                final int limit = Math.min(runLength, width - x);
                if (limit > 0) {
                    int end = offset + limit;
                    Arrays.fill(dst, offset, end, mPalette[paletteIndex]);
                    x += limit;
                    offset = end;
                }
                if (x >= width) {
                    y += 2;
                    if (y >= height) {
                        return;
                    }
                    offset = width * y;
                    // Each row's data starts on a byte boundary.
                    r.byteAlign();
                    break;
                }
            }
        }
    }
}
