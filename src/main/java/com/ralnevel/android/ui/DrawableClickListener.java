package com.ralnevel.android.ui;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Touch listener that reports a tap on the right compound drawable of an EditText (e.g. a clear
 * cross). Other touches are left to the EditText.
 */
public abstract class DrawableClickListener implements View.OnTouchListener {
    private EditText target;

    public DrawableClickListener(EditText target) {
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawable = target.getCompoundDrawables()[2];
            if (drawable != null) {
                int left = target.getWidth() - target.getPaddingRight() - drawable.getBounds().width()
                        - target.getCompoundDrawablePadding();
                if (event.getX() >= left) {
                    return onDrawableTouch(event);
                }
            }
        }
        return false;
    }

    /**
     * Called on ACTION_UP over the drawable.
     *
     * @return true if the touch was consumed
     */
    public abstract boolean onDrawableTouch(MotionEvent event);
}
