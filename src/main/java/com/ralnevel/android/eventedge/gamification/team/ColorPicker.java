/*
 * Shows a dialog with a drawn hue ring around a disc filled with the current colour. Dragging or
 * tapping outside the disc recolours it. Releasing a touch inside the disc passes that colour to
 * the listener once and dismisses the dialog. The initial colour only seeds the disc; nothing is
 * reported until that release.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour-picker dialog: a hue ring around a disc showing the current colour. Touching the ring
 * picks a hue, tapping the disc reports the colour once and closes the dialog.
 */
public class ColorPicker extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final OnColorChangedListener listener;
    private final int initialColor;

    public ColorPicker(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        this.listener = listener;
        this.initialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ColorWheelView(getContext()));
    }

    private class ColorWheelView extends View {
        private final int[] hues = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float size;

        ColorWheelView(Context context) {
            super(context);
            // 120 dp in pixels; the view is 2 x size square. At density 2, size is 240, the view
            // is 480 px, the ring stroke is 80 px and the disc radius is 80 px.
            size = 120 * context.getResources().getDisplayMetrics().density;
            // The gradient is centred at 0,0 because onDraw translates the canvas to the view
            // centre before drawing.
            ringPaint.setShader(new SweepGradient(0, 0, hues, null));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(size / 3);
            centerPaint.setColor(initialColor);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension((int) (size * 2), (int) (size * 2));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(size, size);
            // The ring radius is size minus half the stroke, so its outer edge meets the view
            // edge; at size 240 the ring covers radii 160 to 240.
            canvas.drawCircle(0, 0, size - ringPaint.getStrokeWidth() / 2, ringPaint);
            canvas.drawCircle(0, 0, size / 3, centerPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - size;
            float y = event.getY() - size;
            boolean inCenter = Math.hypot(x, y) <= size / 3;
            if (event.getAction() == MotionEvent.ACTION_UP && inCenter) {
                listener.colorChanged(centerPaint.getColor());
                dismiss();
            } else if (!inCenter) {
                // atan2 gives -pi to pi, so unit runs from -0.5 to 0.5 and is then shifted to 0 to
                // 1. A touch straight below the centre gives unit 0.25 and hue 270; unit 0 gives
                // 360, which % 360 turns back to 0.
                float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
                if (unit < 0) {
                    unit += 1;
                }
                centerPaint.setColor(Color.HSVToColor(new float[]{(360 - unit * 360) % 360, 1, 1}));
                invalidate();
            }
            // Consumes every event so the later move and up events of a gesture keep arriving.
            return true;
        }
    }
}
