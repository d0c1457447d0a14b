/*
 * Bitmap LRU cache sized in kilobytes of pixel data, so maxSize is a kilobyte budget.
 */
package app.download;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {

    public BitmapCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public final int sizeOf(Object key, Object value) {
        String keyName = (String) key;
        Bitmap bitmap = (Bitmap) value;
        // A bitmap under 1 KB would round down to 0, so it is charged 1 instead.
        return Math.max(1, bitmap.getByteCount() / 1024);
    }
}
