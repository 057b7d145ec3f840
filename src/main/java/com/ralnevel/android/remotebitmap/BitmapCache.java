/*
 * Keeps bitmaps by string key in a synchronized map so download threads and the UI can share it; a
 * missing key and a stored null both read back as null.
 */
package com.ralnevel.android.remotebitmap;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Thread-safe in-memory bitmap store; a null bitmap may be stored.
 */
public class BitmapCache {

    private final Map<String, Bitmap> images = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    public void putImage(String key, Bitmap bitmap) {
        images.put(key, bitmap);
    }

    public Bitmap getImage(String key) {
        return images.get(key);
    }

    public void clearCache() {
        images.clear();
    }
}
