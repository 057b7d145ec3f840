/* Stand-in for Android Process Button: ActionProcessButton, a button that shows loading/complete texts and a progress bar by its progress (0, 1..99, 100). */
package com.dd.processbutton.iml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Progress 0 shows the normal text (the text the button had before the progress started),
 * 1..99 the loading text with a bar along the bottom edge (a filled share in PROGRESS mode, a
 * running segment in ENDLESS mode), and 100 the complete text. setColorNormal sets the background
 * colour and the colour while pressed.
 */
public class ActionProcessButton extends Button {

    public enum Mode {
        PROGRESS,
        ENDLESS
    }

    private final Paint mPaint = new Paint();
    private final int mBarHeight;
    private Mode mMode = Mode.PROGRESS;
    private int mProgress;
    private CharSequence mNormalText;
    private CharSequence mLoadingText;
    private CharSequence mCompleteText;

    public ActionProcessButton(Context context) {
        this(context, null);
    }

    public ActionProcessButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public ActionProcessButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBarHeight = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setLoadingText(CharSequence loadingText) {
        mLoadingText = loadingText;
    }

    public void setCompleteText(CharSequence completeText) {
        mCompleteText = completeText;
    }

    public void setColorNormal(int normal, int pressed) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        background.addState(new int[]{}, new ColorDrawable(normal));
        setBackground(background);
    }

    public void setProgress(int progress) {
        if (mProgress == 0 && progress != 0) {
            mNormalText = getText();
        }
        mProgress = progress;
        if (progress == 0) {
            if (mNormalText != null) {
                setText(mNormalText);
            }
        } else if (progress >= 100) {
            if (mCompleteText != null) {
                setText(mCompleteText);
            }
        } else if (mLoadingText != null) {
            setText(mLoadingText);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mProgress <= 0 || mProgress >= 100) {
            return;
        }
        int width = getWidth();
        int top = getHeight() - mBarHeight;
        mPaint.setColor(getCurrentTextColor());
        if (mMode == Mode.PROGRESS) {
            canvas.drawRect(0, top, width * mProgress / 100f, getHeight(), mPaint);
        } else {
            float segment = width / 3f;
            float start = (width + segment) * (SystemClock.uptimeMillis() % 1500) / 1500f - segment;
            canvas.drawRect(start, top, start + segment, getHeight(), mPaint);
            postInvalidateOnAnimation();
        }
    }
}
