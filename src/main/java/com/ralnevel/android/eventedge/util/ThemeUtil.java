/*
 * Holds the visual settings for one event in a single shared instance: load reads
 * setting_name/setting_value rows for an event id into a map, then parses gradient colors, theme
 * numbers, home-screen colors and the dashboard background name into fields. Getters hand these
 * values out, and the controller colors are derived from the bottom gradient color through a
 * brightness test. A dashboard bitmap stored with setBackground is returned only while its name
 * matches the name from the latest load. Until load runs, both gradient colors hold appColor as it
 * was when the instance was built.
 */
package com.ralnevel.android.eventedge.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.ralnevel.android.storage.DatabaseUtil;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class ThemeUtil {

    public static final int THEME_BLACK = 0;
    public static final int THEME_WHITE = 1;
    public static final int ALTERNATE_DARK_COLOR = Color.DKGRAY;

    public static int appColor;

    private ThemeUtil() {
    }

    private int topColor;
    private int bottomColor;
    private int baseTheme;
    private static ThemeUtil instance;
    private GradientDrawable gradientDrawable;
    private Bitmap dashboardDrawable;
    private String dashboardBackgroundName;
    private String currentBackgroundName;
    private int dashboardTheme;
    private boolean needToRefresh;
    {
        // Copies appColor only at construction, so later changes to appColor do not reach an
        // existing instance; load overwrites both colors.
        bottomColor = topColor = appColor;
    }

    private static final String GET_GRAPHICS = "SELECT setting_name, setting_value FROM graphics_settings " +
					                    "WHERE fk_event_id = ?";

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static ThemeUtil getInstance(){
        if(instance == null){
            instance = new ThemeUtil();
        }
        return instance;
    }

    public static boolean isColorTooLight(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Weights the channels by perceived brightness and inverts. Example: yellow (255,255,0)
        // gives 1 - 225.93/255 ≈ 0.114, below 0.2, so it counts as too light; mid gray 128 gives
        // about 0.5.
        double darkness = 1 - (0.299 * red + 0.587 * green + 0.114 * blue) / 255;
        return darkness < 0.2 ;
    }

    public void load(String eventId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            Map<String, String> map = new HashMap<String, String>();
            cursor = db.rawQuery(GET_GRAPHICS, new String[] { eventId });
            // A repeated setting_name keeps the value of the last row read.
            if (cursor.moveToFirst()) {
                do {
                    map.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }

            // Absent keys reach GraphicsUtil.parseColor as null, with white passed as the
            // fallback.
            topColor = GraphicsUtil.parseColor(map.get("bar_gradient_top"), Color.WHITE);
            bottomColor = GraphicsUtil.parseColor(map.get("bar_gradient_bottom"), Color.WHITE);
            dashboardBackgroundName = map.get("bg_image_android");
            // A missing or non-numeric value leaves baseTheme at its earlier value.
            try {
                baseTheme = Integer.parseInt(map.get("text_button_color"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            int[] gradientColors = new int[] { topColor, bottomColor };
            // A new drawable is built on each load from the two colors just parsed.
            gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);

            try {
                // Unlike text_button_color, a bad value here falls back to the base theme.
                dashboardTheme = Integer.parseInt(map.get("text_icon_color"));
            }
            catch (Exception e) {
                dashboardTheme = baseTheme;
            }

            homeBottomBckColor = GraphicsUtil.parseColor(map.get("home_bottom_bck_color"), Color.WHITE);
            homeBottomTxtColor = GraphicsUtil.parseColor(map.get("home_bottom_txt_color"), Color.WHITE);
            homeTopbarIconColor = GraphicsUtil.parseColor(map.get("home_topbar_icon_color"), Color.WHITE);

        } catch (Exception e) {
            // Any failure is printed and swallowed, so fields set before it keep their new values
            // and the rest keep their earlier ones.
            e.printStackTrace();
        } finally {
            // Runs on every path, so the cursor is closed even after a failed query.
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    public int getBottomColor() {
        return bottomColor;
    }

    public int getTopColor() {
        return topColor;
    }

    public GradientDrawable getTopBarGradient() {
    	return gradientDrawable;
    }

    public int getControllerColor() {
    	// Swaps a too-light bottom color for dark gray so controls stay visible.
    	return isColorTooLight(bottomColor) ? ALTERNATE_DARK_COLOR : bottomColor;
    }

    public int getControllerTextColor() {
    // Too-light bottom colors pair with white text on the dark gray; otherwise THEME_BLACK gives
    // black text and any other theme value gives white.
    return isColorTooLight(bottomColor) ? Color.WHITE : baseTheme == ThemeUtil.THEME_BLACK ? Color.BLACK : Color.WHITE;
    }

    public int getBaseTheme() {
        return baseTheme;
    }

    public boolean isNeedToRefresh() {
        return needToRefresh;
    }

    public void setNeedToRefresh(boolean needToRefresh) {
        this.needToRefresh = needToRefresh;
    }

    public void setBackground(Bitmap drawable, String backgroundName) {
        dashboardDrawable = drawable;
        currentBackgroundName = backgroundName;
    }

    public Bitmap getDashboardDrawable() {
        // After a load whose bg_image_android differs from the name given to setBackground, this
        // returns null, so a stale bitmap from another event is never handed out.
        if (dashboardDrawable != null && !TextUtils.isEmpty(currentBackgroundName) && currentBackgroundName.equals(dashboardBackgroundName))
            return dashboardDrawable;
        return null;
    }

    public String getDashboardBackgroundName () {
        return dashboardBackgroundName;
    }

    public int getDashboardTheme () {
        return dashboardTheme;
    }

    /**
     * These stay 0 until a load reaches the lines that parse them.
     */
    private int homeBottomBckColor;
    private int homeBottomTxtColor;
    private int homeTopbarIconColor;

    public int getHomeBottomBckColor () {
        return homeBottomBckColor;
    }

    public int getHomeBottomTxtColor () {
        return homeBottomTxtColor;
    }

    public int getHomeTopbarIconColor () {
        return homeTopbarIconColor;
    }

}
