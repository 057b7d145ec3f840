/* Stand-in for Crouton: shows a custom view over the top of an activity's content for a while. */
package de.keyboardsurfer.android.widget.crouton;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * show(delayMillis) adds the view at the top of the activity's content after that delay and
 * removes it after Crouton's default three seconds; hide removes it at once.
 */
public final class Crouton {

    private final Activity mActivity;
    private final View mView;
    private static final int DURATION_MILLIS = 3000;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRemove = new Runnable() {
        @Override
        public void run() {
            removeView();
        }
    };

    private Crouton(Activity activity, View customView) {
        mActivity = activity;
        mView = customView;
    }

    public static Crouton make(Activity activity, View customView) {
        return new Crouton(activity, customView);
    }

    public void show(int delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addView();
            }
        }, delayMillis);
    }

    private void addView() {
        if (mView.getParent() == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        mHandler.removeCallbacks(mRemove);
        mHandler.postDelayed(mRemove, DURATION_MILLIS);
    }

    public static void hide(Crouton crouton) {
        crouton.mHandler.removeCallbacksAndMessages(null);
        crouton.removeView();
    }

    private void removeView() {
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
    }
}
