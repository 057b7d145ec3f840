/*
 * Watches each touch after PagerTabStrip has handled it and reports a tap on the centre title to
 * the listener. A touch counts as a tap while it stays within the touch slop of where it went
 * down; the up event must then land within the current title's horizontal bounds. The superclass
 * result is returned unchanged, so taps on the side titles still change the page.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerTabStrip;

/**
 * PagerTabStrip that also reports a tap on the current (centre) title. Taps left and right of it
 * still change the page.
 */
public class CustomPagerTabStrip extends PagerTabStrip {
    private View.OnClickListener centerItemClickListener;
    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean isTap;

    public CustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCenterItemClicked(View.OnClickListener listener) {
        this.centerItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                isTap = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with a slop of 16 px, a move of 20 px on either axis ends the tap, and
                // lifting the finger there reports nothing.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    isTap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Children 0, 1 and 2 are the previous, current and next titles.
                View current = getChildAt(1);
                if (isTap && centerItemClickListener != null && current != null
                        && event.getX() >= current.getLeft() && event.getX() <= current.getRight()) {
                    centerItemClickListener.onClick(this);
                }
                break;
            default:
                break;
        }
        return handled;
    }
}
