/*
 * Image view that darkens its drawable while a finger is on it, by blending a stored color in on
 * touch-down and out on release or cancel. The color comes from the first DashboardIconView
 * attribute when the two-argument constructor inflates it from XML. Otherwise the field default is
 * used, and setCFilter changes it for later touches.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.ralnevel.android.eventedge.jfed.R;

public class DashboardIconView extends AppCompatImageView {
    /**
     * Default tint; only the two-argument constructor replaces it from XML.
     */
    private int colorFilter = -3618616;

    public DashboardIconView(Context context) {
        super(context);
    }

    public DashboardIconView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.DashboardIconView);
        colorFilter = a.getColor(0,
                colorFilter);
        a.recycle();
    }

    public DashboardIconView(Context context, AttributeSet attrs,
                             int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == event.ACTION_CANCEL) {
            // DST mode keeps the drawable's own pixels, so the tint is effectively removed.
            this.getDrawable().setColorFilter(colorFilter, PorterDuff.Mode.DST);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.getDrawable().setColorFilter(colorFilter,
                    PorterDuff.Mode.MULTIPLY);
            invalidate();
        }

        // The event still reaches the superclass, so click handling works as usual after the tint
        // change.
        return super.onTouchEvent(event);
    }

    public int getCFilter() {
        return colorFilter;
    }

    public void setCFilter(int filter) {
        colorFilter = filter;
    }
}
