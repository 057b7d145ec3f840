/*
 * Loads an event's graphics settings from a SQLCipher database into a GraphicsVO. getGraphics
 * reads each name/value row for the event into a map, then copies chosen keys into the value
 * object, parsing colors and theme numbers. Errors are printed, not thrown, so a GraphicsVO is
 * returned even when fields stay unset.
 */
package com.ralnevel.android.eventedge;

import android.database.Cursor;

import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class BaseDAO {
	
	private static String GET_GRAPHICS = "SELECT setting_name, setting_value FROM graphics_settings WHERE fk_event_id = ?";
	
	public static GraphicsVO getGraphics(String eventId) {
		
		GraphicsVO graphicsVO = new GraphicsVO();
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			HashMap<String, String> settings = new HashMap<String, String>();
			try {
				cursor = db.rawQuery(GET_GRAPHICS, new String[]{eventId});
				if (cursor.moveToFirst()) {
					do {
						// A repeated setting name overwrites the earlier value, so the last row
						// wins.
						settings.put(cursor.getString(0), cursor.getString(1));
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				// A failed query leaves the map partial or empty; absent keys then read as null
				// below.
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, cursor);
			}
			graphicsVO.setTop_gradient_color(GraphicsUtil.parseColor(settings.get("bar_gradient_top")));
			graphicsVO.setBottom_gradient_color(GraphicsUtil.parseColor(settings.get("bar_gradient_bottom")));
			// Both button colors reuse the bottom gradient value, prefixed with FF or DD.
			graphicsVO.setBtn_pressed_gradient_color(GraphicsUtil.parseColor("#FF" + settings.get("bar_gradient_bottom")));
			graphicsVO.setBtn_default_gradient_color(GraphicsUtil.parseColor("#DD" + settings.get("bar_gradient_bottom")));
			graphicsVO.setDashboardBg(settings.get("bg_image_android"));
			// A missing or non-numeric value leaves the base theme at its default.
			try{
				graphicsVO.setBaseTheme(Integer.parseInt(settings.get("text_button_color")));
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			try{
				graphicsVO.setDashboardTheme(Integer.parseInt(settings.get("text_icon_color")));
			}catch (Exception e) {
				// Unlike the base theme, a missing or non-numeric value falls back to 1.
				graphicsVO.setDashboardTheme(1);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, cursor);
		}
		return graphicsVO;
	}

	private static final String GET_SOCIAL_DATA = "SELECT setting_name,setting_value,modified FROM social_settings where fk_event_id = ? AND status = 'A' ";

}
