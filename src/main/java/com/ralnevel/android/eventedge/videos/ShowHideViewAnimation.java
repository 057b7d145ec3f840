/*
 * Animates a view's layout height frame by frame. The constructor records the measured height as
 * the span to animate and the layout-params height to restore. In show mode it also sets the
 * height to 0 and makes the view visible before the first frame. Each frame scales the span by the
 * interpolated time, growing in show mode and shrinking in hide mode.
 */
package com.ralnevel.android.eventedge.videos;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Expands a view to a given height (mode View.VISIBLE = 0) or collapses it to nothing and hides it
 * (mode 1).
 */
public class ShowHideViewAnimation extends Animation {

    private final View target;
    private final int mode;
    private final int layoutHeight;
    private int height;

    public ShowHideViewAnimation(View target, int durationMs, int mode) {
        this.target = target;
        this.mode = mode;
        // A view not yet laid out reports 0 here, which gives no visible motion unless setHeight
        // supplies a span.
        this.height = target.getHeight();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        this.layoutHeight = params.height;
        setDuration(durationMs);
        if (mode == View.VISIBLE) {
            params.height = 0;
            target.setLayoutParams(params);
            target.setVisibility(View.VISIBLE);
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (interpolatedTime >= 1f) {
            // The final frame restores the original layout height, which may be WRAP_CONTENT or
            // MATCH_PARENT, so a hidden view keeps its size for a later show.
            params.height = layoutHeight;
            if (mode != View.VISIBLE) {
                target.setVisibility(View.GONE);
            }
        } else if (mode == View.VISIBLE) {
            params.height = (int) (height * interpolatedTime);
        } else {
            // Example: with a span of 300 at interpolatedTime 0.25, hide mode gives 225 and show
            // mode gives 75.
            params.height = (int) (height * (1f - interpolatedTime));
        }
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
