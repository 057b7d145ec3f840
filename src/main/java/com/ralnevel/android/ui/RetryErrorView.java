/*
 * Builds a vertical, centred stack of image, message and button in code, and keeps it GONE until
 * an error is shown. showError fills all three views on each call and then makes the stack
 * visible. showOfflineError is showError with a fixed image and app string. The retry listener
 * goes straight onto the button, so a tap does not hide the view; callers do that with hideError.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.jfed.R;

/**
 * Error view with an image, a message and a "try again" button. It starts hidden; showError and
 * showOfflineError make it visible.
 */
public class RetryErrorView extends LinearLayout {
    private ImageView imageView;
    private TextView messageView;
    private AppCompatButton retryButton;

    public RetryErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        imageView = new ImageView(context);
        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        retryButton = new AppCompatButton(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(retryButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        setVisibility(View.GONE);
    }

    /**
     * Until this is called the button has no listener, and a tap does nothing.
     */
    public void setOnRetryListener(View.OnClickListener listener) {
        retryButton.setOnClickListener(listener);
    }

    public void hideError() {
        setVisibility(View.GONE);
    }

    /**
     * Shows the offline message (app string 1021).
     */
    public void showOfflineError() {
        showError(R.drawable.ic_error_unknown, AppStringsDAO.getAppString(getContext(), 1021));
    }

    public void showError(int drawableRes, String message) {
        // Each call replaces the image and message, so only the latest error shows.
        imageView.setImageResource(drawableRes);
        messageView.setText(message);
        // App string 1082 is the "try again" label.
        retryButton.setText(AppStringsDAO.getAppString(getContext(), 1082));
        setVisibility(View.VISIBLE);
    }
}
