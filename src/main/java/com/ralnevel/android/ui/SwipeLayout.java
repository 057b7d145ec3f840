package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row whose front view (the last child) can be dragged sideways to uncover the back views
 * behind it: children with layout_gravity left are uncovered by a drag to the right, those with
 * layout_gravity right by a drag to the left. The drag stops at the back view's width. A tap on
 * the row is reported as onItemClick, also while swiping is off.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Told about the drags and taps of a SwipeLayout.
     */
    public interface OnSwipeListener {
        void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);

        /**
         * The finger was lifted; the row settles open or closed.
         */
        void onSwipeEnd(SwipeLayout swipeLayout);

        /**
         * The front view reached the full width of the uncovered back view.
         */
        void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);

        /**
         * The front view passed half of the left back view; released here the row stays open.
         */
        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);

        /**
         * The front view passed half of the right back view; released here the row stays open.
         */
        void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);

        void onItemClick(SwipeLayout swipeLayout);
    }

    private static final int ANIMATION_DURATION = 200;

    private OnSwipeListener onSwipeListener;
    private boolean swipeEnabled = true;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float startOffset;
    private boolean isSwiping;
    private boolean isTap;
    private boolean clampReached;
    private boolean stickyReached;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    /**
     * Slides the front view back to closed.
     */
    public void animateReset() {
        View surface = getSurface();
        if (surface != null) {
            surface.animate().translationX(0).setDuration(ANIMATION_DURATION).start();
        }
        clampReached = false;
        stickyReached = false;
    }

    private View getSurface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * Widest back view on the given side (Gravity.LEFT or Gravity.RIGHT).
     */
    private int getBackWidth(int side) {
        int width = 0;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            int gravity = Gravity.getAbsoluteGravity(((LayoutParams) child.getLayoutParams()).gravity,
                    getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            if (gravity == side) {
                width = Math.max(width, child.getWidth());
            }
        }
        return width;
    }

    private void onDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        View surface = getSurface();
        startOffset = surface != null ? surface.getTranslationX() : 0;
        isSwiping = false;
        isTap = true;
    }

    /**
     * Starts a swipe once the finger has moved sideways further than the touch slop.
     */
    private boolean checkStartSwipe(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
            isTap = false;
        }
        if (swipeEnabled && getSurface() != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            isSwiping = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            if (onSwipeListener != null) {
                onSwipeListener.onBeginSwipe(this, dx > 0);
            }
        }
        return isSwiping;
    }

    private void moveSurface(float offset) {
        int leftWidth = getBackWidth(Gravity.LEFT);
        int rightWidth = getBackWidth(Gravity.RIGHT);
        offset = Math.max(-rightWidth, Math.min(leftWidth, offset));
        getSurface().setTranslationX(offset);

        boolean moveToRight = offset > 0;
        int clamp = moveToRight ? leftWidth : rightWidth;
        boolean atClamp = clamp > 0 && Math.abs(offset) >= clamp;
        if (atClamp && !clampReached && onSwipeListener != null) {
            onSwipeListener.onSwipeClampReached(this, moveToRight);
        }
        clampReached = atClamp;

        boolean pastSticky = clamp > 0 && Math.abs(offset) > clamp / 2f;
        if (pastSticky && !stickyReached && onSwipeListener != null) {
            if (moveToRight) {
                onSwipeListener.onLeftStickyEdge(this, true);
            } else {
                onSwipeListener.onRightStickyEdge(this, false);
            }
        }
        stickyReached = pastSticky;
    }

    /**
     * Settles open when the front view is past half of the back view, closed otherwise.
     */
    private void finishSwipe() {
        isSwiping = false;
        View surface = getSurface();
        float offset = surface.getTranslationX();
        int leftWidth = getBackWidth(Gravity.LEFT);
        int rightWidth = getBackWidth(Gravity.RIGHT);
        float target = 0;
        if (offset > 0 && offset > leftWidth / 2f) {
            target = leftWidth;
        } else if (offset < 0 && -offset > rightWidth / 2f) {
            target = -rightWidth;
        }
        surface.animate().translationX(target).setDuration(ANIMATION_DURATION).start();
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isSwiping) {
                    return checkStartSwipe(event);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!isSwiping) {
                    checkStartSwipe(event);
                }
                if (isSwiping) {
                    moveSurface(startOffset + event.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (isSwiping) {
                    finishSwipe();
                } else if (isTap) {
                    performClick();
                    if (onSwipeListener != null) {
                        onSwipeListener.onItemClick(this);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (isSwiping) {
                    finishSwipe();
                }
                return true;
            default:
                return true;
        }
    }
}
