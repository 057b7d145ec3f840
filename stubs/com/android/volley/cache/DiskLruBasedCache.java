/* Stand-in for VolleyPlus: only the cache parameters the image loader reads (this stand-in caches in memory, not on disk). */
package com.android.volley.cache;

import android.content.Context;

/**
 * Holds {@link ImageCacheParams}: the memory cache gets the given share of the maximum heap; the
 * disk directory name is accepted, but images are kept in memory only.
 */
public class DiskLruBasedCache {

    public static class ImageCacheParams {

        private static final float DEFAULT_MEM_CACHE_PERCENT = 0.1f;

        int memCacheSizeKb;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            setMemCacheSizePercent(DEFAULT_MEM_CACHE_PERCENT);
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}
