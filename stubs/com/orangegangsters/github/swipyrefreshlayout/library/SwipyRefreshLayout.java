/* Stand-in for SwipyRefreshLayout: a layout around one scrolling child that reports a pull from its top or bottom edge and shows a spinner while refreshing. */
package com.orangegangsters.github.swipyrefreshlayout.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

/**
 * A pull down while the child cannot scroll up reports {@link SwipyRefreshLayoutDirection#TOP};
 * a pull up while it cannot scroll down reports {@link SwipyRefreshLayoutDirection#BOTTOM}.
 * The pull must pass a trigger distance; the spinner then shows at that edge until
 * {@link #setRefreshing(boolean)} is called with false.
 */
public class SwipyRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mArcBounds = new RectF();
    private final int mTouchSlop;
    private final float mTriggerDistance;
    private final float mIndicatorRadius;
    private OnRefreshListener mListener;
    private SwipyRefreshLayoutDirection mDirection = SwipyRefreshLayoutDirection.TOP;
    private int[] mColors = {0xFF33B5E5};
    private boolean mRefreshing;
    private boolean mBeingDragged;
    private float mInitialY;
    private float mPullDistance;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 64 * density;
        mIndicatorRadius = 12 * density;
        mPaint.setStrokeWidth(3 * density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = ContextCompat.getColor(getContext(), colorResIds[i]);
        }
        mColors = colors;
        invalidate();
    }

    private View getTarget() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY() - mInitialY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mInitialY;
                startDragIfPulled(dy);
                if (mBeingDragged) {
                    mPullDistance = mDirection == SwipyRefreshLayoutDirection.TOP ? dy : -dy;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mBeingDragged && mPullDistance > mTriggerDistance) {
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefresh(mDirection);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    /**
     * Both edges are always watched here, unlike the library, which by default reacts only to
     * pulls from the top and takes the edges to watch from its direction setting.
     */
    private void startDragIfPulled(float dy) {
        if (mBeingDragged) {
            return;
        }
        View target = getTarget();
        if (dy > mTouchSlop && !target.canScrollVertically(-1)) {
            mDirection = SwipyRefreshLayoutDirection.TOP;
            mBeingDragged = true;
        } else if (dy < -mTouchSlop && !target.canScrollVertically(1)) {
            mDirection = SwipyRefreshLayoutDirection.BOTTOM;
            mBeingDragged = true;
        }
    }

    private void endDrag() {
        mBeingDragged = false;
        mPullDistance = 0;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mRefreshing && !mBeingDragged) {
            return;
        }
        // The indicator sits at a fixed inset from the pulled edge, and only its arc grows with
        // the pull; in the library the circle moves in with the drag and animates back out when
        // released.
        float margin = mIndicatorRadius;
        float cx = getWidth() / 2f;
        float cy = mDirection == SwipyRefreshLayoutDirection.TOP
                ? margin + mIndicatorRadius : getHeight() - margin - mIndicatorRadius;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFFAFAFA);
        canvas.drawCircle(cx, cy, mIndicatorRadius * 1.5f, mPaint);
        long now = SystemClock.uptimeMillis();
        float start = mRefreshing ? (now % 1000) * 0.36f : 0f;
        float sweep = mRefreshing ? 270f : Math.min(1f, mPullDistance / mTriggerDistance) * 270f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColors[(int) (now / 750 % mColors.length)]);
        mArcBounds.set(cx - mIndicatorRadius, cy - mIndicatorRadius, cx + mIndicatorRadius, cy + mIndicatorRadius);
        canvas.drawArc(mArcBounds, start - 90f, sweep, false, mPaint);
        if (mRefreshing) {
            postInvalidateOnAnimation();
        }
    }
}
