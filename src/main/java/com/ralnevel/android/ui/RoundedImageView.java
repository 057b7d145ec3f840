package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.jfed.R;

/**
 * Network image view clipped to rounded corners, or to a circle when oval. Corner radius and oval
 * come from the RoundedImageView styleable in XML; without them the image is not clipped.
 */
public class RoundedImageView extends NetworkImageView {
    private float cornerRadius = 0;
    private boolean oval = false;
    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null) {
            return;
        }
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView);
        cornerRadius = a.getDimension(R.styleable.RoundedImageView_riv_corner_radius, cornerRadius);
        oval = a.getBoolean(R.styleable.RoundedImageView_riv_oval, oval);
        a.recycle();
    }

    /**
     * @param oval true to clip to a circle centred in the view
     */
    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!oval && cornerRadius <= 0) {
            super.onDraw(canvas);
            return;
        }
        clipRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        clipPath.reset();
        if (oval) {
            float radius = Math.min(clipRect.width(), clipRect.height()) / 2f;
            clipPath.addCircle(clipRect.centerX(), clipRect.centerY(), radius, Path.Direction.CW);
        } else {
            clipPath.addRoundRect(clipRect, cornerRadius, cornerRadius, Path.Direction.CW);
        }
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
