/*
 * Turns a string into a square barcode bitmap in two steps: the constructor fixes contents, format
 * and size, then encodeAsBitmap asks ZXing's MultiFormatWriter for a BitMatrix and copies it pixel
 * by pixel into an ARGB_8888 bitmap. A UTF-8 character-set hint is passed only when some character
 * lies above 0xFF; otherwise the hints map stays null. Null contents, or an argument the writer
 * rejects, yield null instead of an exception, while WriterException still reaches the caller.
 */
package com.ralnevel.android.eventedge.profiles;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws text as a square barcode bitmap (black on white) of the given format and size with ZXing.
 */
public class QRCodeEncoder {

    /**
     * Both colours carry alpha 0xFF, so every module is painted fully opaque.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    /**
     * The data is encoded as plain text (type "TEXT_TYPE"); the bundle carries nothing for it.
     */
    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.contents = data;
        // valueOf needs the exact constant name, e.g. "QR_CODE"; any other string, such as "qr",
        // throws IllegalArgumentException from the constructor.
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        if (contents == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        if (!isLatin1(contents)) {
            hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        }
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, format, dimension, dimension, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The size is read back from the matrix rather than taken from dimension, because the
        // writer can return a larger matrix than requested.
        int width = result.getWidth();
        int height = result.getHeight();
        // The buffer is row-major: pixel (x, y) sits at y * width + x. For example, x=3, y=2 on a
        // 100-wide matrix lands at index 203, which matches the stride passed to setPixels.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static boolean isLatin1(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return false;
            }
        }
        return true;
    }
}
