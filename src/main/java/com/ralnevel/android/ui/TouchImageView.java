/*
 * Every gesture edits one shared Matrix. The pinch and double-tap paths go through zoomBy, and the
 * drag path uses postTranslate. Both then pass through fixTranslation before setImageMatrix
 * applies the result. The zoom field records the scale on top of the fitted scale and decides
 * whether drags and double taps zoom out or move the image. resetZoom rebuilds the matrix from
 * scratch whenever the drawable or the view size changes.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view showing its image fitted and centred, zoomable by pinch or double tap and draggable
 * while zoomed. A single tap is passed on as a click.
 */
public class TouchImageView extends AppCompatImageView {
    /**
     * The zoom cap is relative to the fitted scale: at 4 the image is drawn four times larger than
     * when it was fitted.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private Matrix imageMatrix;
    /**
     * This is a multiplier over the fitted scale. zoomBy keeps it between 1 and MAX_ZOOM, and
     * resetZoom sets it back to 1.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        // MATRIX is the only scale type under which ImageView draws with the matrix passed to
        // setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls and taps for
                // this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap is a toggle: any zoom above 1 goes back to the fitted image, and zoom
                // 1 goes to 2.5 around the tapped point.
                if (zoom > 1f) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The scroll distances are the previous position minus the current one, so
                    // they are negated to move the image with the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    fixTranslation();
                    setImageMatrix(imageMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the super constructor too, before the matrix exists.
        if (imageMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a parent pager must not take the drag.
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        // Returning true claims every touch stream, even at zoom 1 where nothing moves.
        return true;
    }

    /**
     * Fits the image into the view, centred, at zoom 1.
     */
    private void resetZoom() {
        Drawable drawable = getDrawable();
        // ImageView applies its matrix inside the padding, so the fit is computed against the
        // content area only.
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        zoom = 1f;
        imageMatrix.reset();
        // Before layout the view size is 0, so the matrix stays at identity; onSizeChanged calls
        // this again once the view has a size.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            setImageMatrix(imageMatrix);
            return;
        }
        // For example, a 1000x500 area and a 2000x2000 image give scale min(0.5, 0.25) = 0.25, so
        // the image is 500x500 and is shifted by (250, 0).
        float scale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                (float) viewHeight / drawable.getIntrinsicHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * scale) / 2f,
                (viewHeight - drawable.getIntrinsicHeight() * scale) / 2f);
        setImageMatrix(imageMatrix);
    }

    /**
     * Zooms around the focus point, keeping the zoom between 1 and MAX_ZOOM.
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        // The requested factor is clamped and then recomputed. For example, zoom 3 with factor 2
        // gives newZoom 4, so the applied factor is 4/3 and the matrix and zoom stay in step.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = newZoom / zoom;
        zoom = newZoom;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        fixTranslation();
        setImageMatrix(imageMatrix);
    }

    /**
     * Centres the image on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void fixTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Mapping the drawable's bounds through the matrix gives where the image currently lies in
        // the content area.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        imageMatrix.postTranslate(getFixDelta(rect.left, rect.right, viewWidth),
                getFixDelta(rect.top, rect.bottom, viewHeight));
    }

    private float getFixDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            // For example, an image 500 wide in a 1000 view, starting at 100, gets a delta of 250
            // − 100 = 150 and so starts at 250.
            return (viewSize - size) / 2f - start;
        }
        // When the image is larger than the view, a gap on the leading side is closed first.
        // Otherwise a gap on the trailing side is closed, and with no gap on either side nothing
        // moves.
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
