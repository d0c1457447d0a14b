/*
 * Shared state for cached playback: a two-thread executor, main-thread handler, pending loads, an
 * index cache and one-time cache clearing.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PlaybackCache {
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final HashMap pendingLoads = new HashMap<>();
    /**
     * Access order makes iteration go from least to most recently used.
     */
    public static final LinkedHashMap<String, TsIndex> indexCache = new LinkedHashMap<>(8, .75f, true);
    public static boolean cacheCleared;

    public static void clearCache(Context context) {
        // The flag is checked and set under the pendingLoads lock, so clearing runs at most once
        // per process.
        synchronized (pendingLoads) {
            if (cacheCleared) return;
            cacheCleared = true;
        }
        File cache = new File(context.getCacheDir(), "ts-playback-v1");
        File[] files = cache.listFiles();
        if (files != null) for (File file : files) file.delete();
        cache.delete();
    }
}
