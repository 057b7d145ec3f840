/* Stand-in for ProgressWheel: a ring that shows progress as an arc (0..360 degrees) or spins, with a text in the middle. */
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * setProgress shows an arc of that many degrees and stops spinning; startSpinning turns a short
 * arc round until stopSpinning.
 */
public class ProgressWheel extends View {

    private static final int BAR_LENGTH = 60;
    private static final int SPIN_SPEED = 4;

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private boolean mSpinning;
    private String mText = "";

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attributes go only to View: this stub never reads the library's own XML attributes, so
     * colours, widths and text size are always the fixed values set here.
     */
    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(6 * density);
        mRimPaint.setColor(0xAADDDDDD);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(6 * density);
        mBarPaint.setColor(0xAA000000);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mTextPaint.setColor(0xFF000000);
    }

    public void setProgress(int progress) {
        mSpinning = false;
        mProgress = progress;
        invalidate();
    }

    public void resetCount() {
        mProgress = 0;
        setText("0%");
    }

    public void startSpinning() {
        mSpinning = true;
        invalidate();
    }

    public void stopSpinning() {
        mSpinning = false;
        mProgress = 0;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = mBarPaint.getStrokeWidth() / 2f;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - 2 * inset;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        if (mSpinning) {
            canvas.drawArc(mBounds, mProgress - 90, BAR_LENGTH, false, mBarPaint);
            mProgress = (mProgress + SPIN_SPEED) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(mBounds, -90, mProgress, false, mBarPaint);
        }
        // The text is drawn as one line, while the library splits it at line breaks and draws each
        // line.
        canvas.drawText(mText, cx, cy - (mTextPaint.ascent() + mTextPaint.descent()) / 2f, mTextPaint);
    }
}
