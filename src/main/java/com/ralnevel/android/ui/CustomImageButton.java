package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button that tints its image while pressed, unless its resource was set as the background
 * (a drawable with its own pressed states).
 */
public class CustomImageButton extends AppCompatImageButton {
    /**
     * Same pressed tint as DashboardIconView.
     */
    private int colorFilter = -3618616;
    private boolean isDrawable = false;

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param isDrawable TRUE when the resource was set as the background, FALSE when it was set
     *                   as the image
     */
    public void setDrawableAsBackground(boolean isDrawable) {
        this.isDrawable = isDrawable;
        if (isDrawable && getDrawable() != null) {
            getDrawable().clearColorFilter();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawable && isEnabled() && getDrawable() != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                getDrawable().setColorFilter(colorFilter, PorterDuff.Mode.MULTIPLY);
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                getDrawable().clearColorFilter();
                invalidate();
            }
        }
        return super.onTouchEvent(event);
    }
}
