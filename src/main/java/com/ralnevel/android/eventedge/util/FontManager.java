/*
 * Caches Typeface objects by asset path in a single process-wide instance. getInstance returns
 * null until init has run, and each init replaces the instance along with its cache. getFont loads
 * an asset on the first request and returns the cached typeface after that.
 */
package com.ralnevel.android.eventedge.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Loads typefaces from asset paths once and keeps them.
 */
public class FontManager {

    private static FontManager instance;

    private final AssetManager assets;
    private final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

    private FontManager(AssetManager assets) {
        this.assets = assets;
    }

    public static void init(AssetManager assets) {
        instance = new FontManager(assets);
    }

    public static FontManager getInstance() {
        return instance;
    }

    /**
     * Returns null when the asset cannot be loaded.
     */
    public synchronized Typeface getFont(String fontName) {
        if (fontName == null) {
            return null;
        }
        Typeface typeface = fonts.get(fontName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(assets, fontName);
                // A failed load is not cached, so the next request for the same name tries again.
                fonts.put(fontName, typeface);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typeface;
    }
}
