/*
 * Holds decoded thumbnails in one process-wide LruCache measured in kilobytes, so the least
 * recently used entries are evicted once the total passes the budget. Callers go through
 * getOrLoad, which starts a ThumbnailLoadTask on a miss, and that task later puts its result back
 * here.
 */
package com.mivorio.dev628657.app615407;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * The app's one memory cache of decoded thumbnails, keyed by asset path, holding at most an
 * eighth of the app's memory class.
 */
public final class ThumbnailCache {

    private static ThumbnailCache instance;

    private final LruCache<String, BitmapDrawable> cache;

    private ThumbnailCache(int maxKilobytes) {
        cache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                // Sizes are whole kilobytes to match the budget's unit, and at least 1 so that
                // even a tiny bitmap counts toward eviction.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized ThumbnailCache getInstance(Context context) {
        if (instance == null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // E.g. a 256 MB memory class gives 256 * 1024 / 8 = 32768 KB; the context is read only
            // on the first call.
            instance = new ThumbnailCache(activityManager.getMemoryClass() * 1024 / 8);
        }
        return instance;
    }

    /** The cached thumbnail of the asset, or null. */
    public BitmapDrawable get(String assetPath) {
        return cache.get(assetPath);
    }

    public void put(String assetPath, BitmapDrawable thumbnail) {
        cache.put(assetPath, thumbnail);
    }

    /**
     * Returns the cached thumbnail of the asset; on a miss, starts the given task, which loads and
     * caches it, and returns null.
     */
    public BitmapDrawable getOrLoad(String assetPath, ThumbnailLoadTask task) {
        final BitmapDrawable thumbnail = get(assetPath);
        if (thumbnail == null) {
            // An AsyncTask runs only once, so each call needs a fresh task; several misses load in
            // parallel on the pool.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return thumbnail;
    }
}
