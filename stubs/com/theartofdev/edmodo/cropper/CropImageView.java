/* Stand-in for Android Image Cropper: an ImageView that crops its bitmap to a fixed aspect ratio, centred, and outlines the crop area. */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * With a fixed aspect ratio the crop is the largest centred area of that ratio; otherwise it is
 * the whole bitmap.
 */
public class CropImageView extends ImageView {

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private int mAspectRatioX = 1;
    private int mAspectRatioY = 1;
    private boolean mFixedAspectRatio;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFFFFFFFF);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // Only the ratio is stored here; the library's setAspectRatio also turns the fixed aspect
        // ratio on, while in this stub setFixedAspectRatio(true) must be called as well.
        mAspectRatioX = aspectRatioX;
        mAspectRatioY = aspectRatioY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        mFixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        Rect crop = getCropRect();
        return Bitmap.createBitmap(mBitmap, crop.left, crop.top, crop.width(), crop.height());
    }

    private Rect getCropRect() {
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();
        if (!mFixedAspectRatio) {
            return new Rect(0, 0, width, height);
        }
        if ((long) width * mAspectRatioY > (long) height * mAspectRatioX) {
            int cropWidth = Math.max(1, (int) ((long) height * mAspectRatioX / mAspectRatioY));
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = Math.max(1, (int) ((long) width * mAspectRatioY / mAspectRatioX));
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        RectF crop = new RectF(getCropRect());
        getImageMatrix().mapRect(crop);
        crop.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(crop, mPaint);
    }
}
