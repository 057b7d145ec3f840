package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.FontManager;

/**
 * TextView with custom styles using xml custom params
 */
public class CustomTextView extends AppCompatTextView {
    /**
     * Without attrs no font is read from XML.
     */
    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * attrs is not null-checked here, unlike CustomSwitchCompat.init.
     */
    private void init(Context context,  AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomTextView);
        // Index 0 is the first attribute of the CustomTextView styleable, the font name.
        setTypeface(a.getString(0));

        a.recycle();
    }

    /**
     * Sets if exists the typeface for the view
     *
     * @param fontName the font name getted from the app styles xml
     */
    public void setTypeface(String fontName) {
        // Null or empty names are ignored, so the inherited typeface stays; load failures are only
        // logged.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                setTypeface(FontManager.getInstance().getFont(fontName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets if exists the typeface and style for the view
     *
     * @param fontName the font name getted from the app styles xml
     * @param style the font style, one of BOLD, ITALIC, BOLD_ITALIC
     */
    public void setTypeface(String fontName, int style) {
        // Same rules as setTypeface(String), but style is passed along with the loaded font.
        if (!TextUtils.isEmpty(fontName)) {
            try {
                setTypeface(FontManager.getInstance().getFont(fontName), style);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
