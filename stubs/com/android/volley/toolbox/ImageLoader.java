/* Stand-in for VolleyPlus: ImageLoader fetches images over HTTP off the main thread, decodes them and keeps them in a memory cache. */
package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.error.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images by URL, scaled down to fit maxWidth x maxHeight (0 = no limit), into a memory cache
 * of cacheSizeKb kilobytes. A listener first gets an immediate response (with the cached bitmap, or
 * none), then, after a download, a second response with the bitmap or an error. Must be called on
 * the main thread; listeners are called there too.
 */
public class ImageLoader {

    private static final int TIMEOUT_MS = 15000;

    private final RequestQueue mRequestQueue;
    private final LruCache<String, Bitmap> mCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(RequestQueue queue, int cacheSizeKb) {
        mRequestQueue = queue;
        mCache = new LruCache<String, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * Neither get() checks that it runs on the main thread. Volley's ImageLoader throws
     * IllegalStateException when called from another thread.
     */
    public ImageContainer get(String requestUrl, ImageListener listener) {
        return get(requestUrl, listener, 0, 0);
    }

    public ImageContainer get(final String requestUrl, final ImageListener listener,
                              final int maxWidth, final int maxHeight) {
        final String cacheKey = "#W" + maxWidth + "#H" + maxHeight + requestUrl;
        Bitmap cached = mCache.get(cacheKey);
        final ImageContainer container = new ImageContainer(cached, requestUrl);
        listener.onResponse(container, true);
        if (cached != null) {
            return container;
        }
        // Each cache miss starts its own download. Volley's ImageLoader joins requests for the
        // same cache key into one, and its ImageContainer can cancel a request; this stub can do
        // neither.
        mRequestQueue.add(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                IOException error = null;
                try {
                    bitmap = fetch(requestUrl, maxWidth, maxHeight);
                } catch (IOException e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final IOException failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            mCache.put(cacheKey, result);
                            container.mBitmap = result;
                            listener.onResponse(container, false);
                        } else {
                            listener.onErrorResponse(new VolleyError(failure));
                        }
                    }
                });
            }
        });
        return container;
    }

    private static Bitmap fetch(String requestUrl, int maxWidth, int maxHeight) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(requestUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            // Only status 200 counts as success. Volley's network layer accepts any 2xx status.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + requestUrl);
            }
            byte[] data = readAll(connection.getInputStream());
            Bitmap bitmap = decode(data, maxWidth, maxHeight);
            if (bitmap == null) {
                throw new IOException("Cannot decode image " + requestUrl);
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static Bitmap decode(byte[] data, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 && maxHeight <= 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        while ((maxWidth <= 0 || options.outWidth / (sampleSize * 2) >= maxWidth)
                && (maxHeight <= 0 || options.outHeight / (sampleSize * 2) >= maxHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        float scale = 1f;
        if (maxWidth > 0) {
            scale = Math.min(scale, (float) maxWidth / bitmap.getWidth());
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / bitmap.getHeight());
        }
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static class ImageContainer {

        private Bitmap mBitmap;
        private final String mRequestUrl;

        ImageContainer(Bitmap bitmap, String requestUrl) {
            mBitmap = bitmap;
            mRequestUrl = requestUrl;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public String getRequestUrl() {
            return mRequestUrl;
        }
    }

    public interface ImageListener {
        void onResponse(ImageContainer response, boolean isImmediate);

        void onErrorResponse(VolleyError error);
    }
}
