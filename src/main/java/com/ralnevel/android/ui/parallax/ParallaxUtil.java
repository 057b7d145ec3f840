package com.ralnevel.android.ui.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AbsListView;

/**
 * Helpers for the parallax headers: the scroll of a tab, and blurred header backgrounds.
 */
public class ParallaxUtil {

    /**
     * Returns how far a tab has scrolled. A ScrollView tab passes view == null and its scrollY. A
     * list tab passes its list, whose first row is a placeholder as high as the header.
     *
     * @param view             the list, or null for a ScrollView tab
     * @param headerHeight     height of the list's placeholder row
     * @param scrollY          the ScrollView's scrollY (unused for a list)
     * @param firstVisibleItem the list's first visible position (unused for a ScrollView)
     */
    public static int getScrollY(AbsListView view, int headerHeight, int scrollY, int firstVisibleItem) {
        if (view == null) {
            return scrollY;
        }
        View child = view.getChildAt(0);
        if (child == null) {
            return 0;
        }
        int placeHolderHeight = firstVisibleItem >= 1 ? headerHeight : 0;
        return -child.getTop() + firstVisibleItem * child.getHeight() + placeHolderHeight;
    }

    /**
     * Same blur as {@link #fastblur(Bitmap, int)}.
     */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        return fastblur(sentBitmap, radius);
    }

    /**
     * Returns a blurred copy of the bitmap: a box blur of the given radius, applied across the rows
     * and then down the columns.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        blurPass(pixels, temp, w, h, radius, 1, w);
        blurPass(temp, pixels, h, w, radius, w, 1);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs every line of src into dst. A line has length pixels, step apart; lines start
     * lineStep apart. Pixels past the ends repeat the edge pixel.
     */
    private static void blurPass(int[] src, int[] dst, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int out = src[start + clamp(i - radius, length) * step];
                int in = src[start + clamp(i + radius + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
