package com.ralnevel.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.util.FontManager;

/**
 * Button that reads a font name from the CustomTextView styleable in XML and applies it
 * through FontManager.
 */
public class CustomButton extends AppCompatButton {
    /**
     * No attributes here, so no custom font is applied; callers set the typeface themselves.
     */
    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Initialize all features of view from the xml
     *
     * @param context Activity or Fragment context
     * @param attrs Attributes from xml
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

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
        if (!TextUtils.isEmpty(fontName)) {
            try {
                setTypeface(FontManager.getInstance().getFont(fontName));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
