/*
 * Builds pressed and unpressed background drawables and theme-dependent colors for views, the
 * status bar and a tab strip. Hex strings go through parseColor, which returns a fallback color
 * instead of throwing. Int colors get a pressed shade with 80% of the original HSV value. The
 * theme-aware methods read the controller color and base theme from the ThemeUtil singleton.
 */
package com.ralnevel.android.eventedge.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.astuetz.PagerSlidingTabStrip;

public class GraphicsUtil {
    private static final int[] PRESSED = new int[]{
            android.R.attr.state_pressed,
    };

    /**
     * The negated attribute matches any state set that lacks pressed, so this entry and PRESSED
     * never overlap.
     */
    private static final int[] DEFAULT = new int[]{
            -android.R.attr.state_pressed,
    };

    public static StateListDrawable getStateListDrawable(String color) {
        StateListDrawable states = new StateListDrawable();
        // The input is expected as hex digits without '#'. For example, "3366CC" becomes
        // "#FF3366CC" (opaque), and the pressed state becomes "#AA3366CC" (partly transparent). An
        // unparseable string, including null, which yields "#FFnull", falls back to white.
        states.addState(DEFAULT, new ColorDrawable(parseColor("#FF" + color)));
        states.addState(PRESSED, new ColorDrawable(parseColor("#AA" + color)));
        return states;
    }

    @SuppressWarnings("deprecation")
    public static void setSelectorBackground(View view, String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getStateListDrawable(color));
        } else {
            view.setBackgroundDrawable(getStateListDrawable(color));
        }
    }

    public static void setSelector(View view, int color) {
        setBackground(view, getStateListDrawable(color));
    }

    public static void setDefaultSelector(View view) {
        setBackground(view, getStateListDrawable(ThemeUtil.getInstance().getControllerColor()));
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * StateListDrawable uses the first entry whose state set matches, so the pressed entry is
     * listed before the default one.
     */
    public static StateListDrawable getStateListDrawable(int backgroundColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(backgroundColor, hsv);
        // For example, a value of 0.5 becomes 0.4. Hue and saturation are kept.
        hsv[2] *= 0.8f; // decrease color luminosity by 20%
        // Passing the original alpha keeps translucent backgrounds translucent in the pressed
        // state.
        int color = Color.HSVToColor(Color.alpha(backgroundColor), hsv);

        StateListDrawable states = new StateListDrawable();
        states.addState(CommonUtil.PRESSED, new ColorDrawable(color));
        states.addState(CommonUtil.DEFAULT, new ColorDrawable(backgroundColor));
        return states;
    }

    public static int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f; // decrease color luminosity by 20%

        // Unlike the overload with alpha, this result is always fully opaque.
        return Color.HSVToColor(hsv);
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // The window must draw the system bar backgrounds for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getDarkerColor(color));
        }
    }

    public static Drawable getDrawableByTheme(Context context, int resIdTheme1, int resId) {
        int resIdToUse;
        // A base theme of 0 selects resId, and any other value selects resIdTheme1.
        if (ThemeUtil.getInstance().getBaseTheme() == 0) {
            resIdToUse = resId;
        } else {
            resIdToUse = resIdTheme1;
        }
        return ContextCompat.getDrawable(
                context,
                resIdToUse
        );
    }

    public static void setThemeColor(PagerSlidingTabStrip pager) {
        int themeColor = ThemeUtil.getInstance().getControllerColor();
        pager.setIndicatorColor(themeColor);
        pager.setUnderlineColor(themeColor);
    }

    @ColorInt
    public static int parseColor(@Nullable String colorString) {
        return parseColor(colorString, Color.WHITE);
    }

    @ColorInt
    public static int parseColor(@Nullable String colorString, @ColorInt int defaultColor) {
        try {
            if (!TextUtils.isEmpty(colorString)) {
                // The '#' is added so bare hex such as "FF0000" is accepted by Color.parseColor.
                if (!colorString.startsWith("#")) {
                    colorString = "#" + colorString;
                }
                return Color.parseColor(colorString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultColor;
    }

    @ColorInt
    public static int parseColor(@Nullable String colorString, @Nullable String defaultColorString) {
        // The default string is itself parsed with white as its fallback, so an invalid default
        // yields white.
        @ColorInt int defaultColor = parseColor(defaultColorString);
        return parseColor(colorString, defaultColor);
    }
}
