/*
 * Decodes and resizes bitmaps in two steps. decodeFromFile reads only the image bounds, picks an
 * integer sample size so the decoded image stays at least as large as needed, and then hands it to
 * createScaledBitmap. createScaledBitmap draws a source rectangle into a destination rectangle.
 * FIT keeps the whole image and shrinks the output on one axis, while CROP fills the whole box
 * from a centred slice of the source.
 */
package com.ralnevel.android.eventedge.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scales bitmaps to a target box, either fitting the whole image (FIT) or filling the box and
 * trimming the overflow (CROP).
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        FIT, CROP
    }

    /**
     * Decodes the file with the largest sample size that still covers the target box, then
     * scales it. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeFromFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight without allocating pixels. Sizes of
        // zero or less mean the file could not be read as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        Bitmap unscaled = BitmapFactory.decodeFile(path, options);
        if (unscaled == null) {
            return null;
        }
        Bitmap scaled = createScaledBitmap(unscaled, dstWidth, dstHeight, scalingLogic);
        // createScaledBitmap always allocates a new bitmap, so the decoded intermediate is freed
        // here.
        if (scaled != unscaled) {
            unscaled.recycle();
        }
        return scaled;
    }

    /**
     * Returns a new bitmap; the source is left for the caller to recycle.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        // The output takes its size from dstRect, so with FIT one side can be smaller than the
        // requested box.
        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaledBitmap;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float srcAspect = (float) srcWidth / (float) srcHeight;
        float dstAspect = (float) dstWidth / (float) dstHeight;
        // Example, 4000x2000 into 1024x1024: srcAspect 2 > dstAspect 1. FIT samples by width,
        // 4000/1024 = 3. CROP samples by height, 2000/1024 = 1, which keeps the short side at or
        // above the target.
        boolean byWidth = scalingLogic == ScalingLogic.FIT ? srcAspect > dstAspect : srcAspect <= dstAspect;
        int sample = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        // A target larger than the source gives 0, which is clamped to 1, meaning no subsampling.
        return Math.max(1, sample);
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // Example, 4000x2000 cropped to 1024x1024: the slice is 2000*1 = 2000 wide, and
                // left = (4000-2000)/2 = 1000, so columns 1000..3000 are used at full height.
                int srcRectWidth = (int) (srcHeight * dstAspect);
                int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // For a taller source the full width is kept, and a centred band srcWidth /
                // dstAspect rows high is taken.
                int srcRectHeight = (int) (srcWidth / dstAspect);
                int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / (float) srcHeight;
            float dstAspect = (float) dstWidth / (float) dstHeight;
            if (srcAspect > dstAspect) {
                // Example, FIT of 4000x2000 into 1024x1024: the output is 1024 wide and 1024/2 =
                // 512 high. max(1, …) keeps very wide images at least one pixel tall.
                return new Rect(0, 0, dstWidth, Math.max(1, (int) (dstWidth / srcAspect)));
            } else {
                return new Rect(0, 0, Math.max(1, (int) (dstHeight * srcAspect)), dstHeight);
            }
        }
        // CROP always fills the whole box.
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
