/*
 * Placeholder view that inflates blank_view into itself and optionally fills in its text and
 * image. The text comes from a string resource id when one is given, or else from a plain string.
 * The image comes from a drawable resource id. The value -1 means "not given", so the context-only
 * and XML constructors leave the layout's own content in place.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.jfed.R;

public class ErrorView extends LinearLayout{
    /**
     * String resource id; -1 means unset, and init then falls back to emptyMessage.
     */
    private int message = -1;
    private int drawable = -1;
    private String emptyMessage = null;

    public ErrorView(Context context) {
        super(context);
        init(context);
    }

    public ErrorView(Context context, int error, int drawableId) {
        super(context);
        this.message = error;
        this.drawable = drawableId;
        // The fields are assigned before init, because init reads them.
        init(context);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ErrorView(Context context, String error, int drawable) {
        super(context);
        this.emptyMessage = error;
        this.drawable = drawable;
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.blank_view, this);
        // A resource id wins over emptyMessage; a null or empty string leaves the text as
        // inflated.
        if (message != -1) {
            final TextView errorTextView = view.findViewById(R.id.txt_err);
            errorTextView.setText(message);
        } else if (!TextUtils.isEmpty(emptyMessage)) {
            final TextView errorTextView = view.findViewById(R.id.txt_err);
            errorTextView.setText(emptyMessage);
        }

        if (drawable != -1) {
            final ImageView imageView = view.findViewById(R.id.img_blank);
            imageView.setImageResource(drawable);
        }
    }
}
