package com.ralnevel.android.ui.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.android.volley.ui.NetworkImageView;

/**
 * Header picture that moves at half the speed of its header: the header's translation is passed
 * in and the image is drawn shifted back by half of it.
 */
public class ParallaxImageView extends NetworkImageView {
    private int currentTranslation;

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param translationY the header's translation (0 or negative)
     */
    public void setCurrentTranslation(int translationY) {
        currentTranslation = translationY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, -currentTranslation / 2f);
        super.onDraw(canvas);
        canvas.restore();
    }
}
