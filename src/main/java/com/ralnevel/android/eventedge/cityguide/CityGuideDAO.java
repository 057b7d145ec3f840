/*
 * Reads area-guide data for the current event from the local database and the event settings.
 * Category and place queries are built by appending fixed SQL fragments to a base query, with
 * positional arguments added in the same order as the placeholders. Both queries are bound to
 * EventEdgeApplication.EVENT_ID and keep only rows with status 'A'; database errors are printed
 * and yield whatever rows were read before the failure.
 */
package com.ralnevel.android.eventedge.cityguide;

import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static reads of the area guide: its settings (event_settings keys event_latitude,
 * event_longitude, force_location), its categories (event_cityguide_categories, each with an
 * optional Yelp alias) and the event's own places (event_cityguide_places).
 */
public abstract class CityGuideDAO {

    private static final String[] SETTING_KEYS = {"event_latitude", "event_longitude", "force_location"};

    /**
     * ifnull turns a missing alias into "", so the third column, read as CategoryVO's alias, is
     * not null.
     */
    private static final String GET_CATEGORIES = "SELECT category_id, category_name, ifnull(yelp_category, '')"
            + " FROM event_cityguide_categories WHERE fk_event_id = ? AND status = 'A'";

    /**
     * Inserted before CATEGORY_ORDER; it drops categories whose alias is null or empty.
     */
    private static final String YELP_ONLY = " AND ifnull(yelp_category, '') != ''";

    /**
     * Case-insensitive order, so "bars" sorts between "Art" and "Cafes".
     */
    private static final String CATEGORY_ORDER = " ORDER BY category_name COLLATE NOCASE";

    /**
     * The category's active status sits in the LEFT JOIN condition, so a place whose category is
     * missing or inactive is still returned, with a null category_name. Column order is the cursor
     * index order read in getAllEventLocations.
     */
    private static final String GET_PLACES = "SELECT place_name, address, city_state, latitude, longitude, phone, website,"
            + " image, tagline, description, category_name FROM event_cityguide_places ep"
            + " LEFT JOIN event_cityguide_categories ec ON ec.category_id = ep.fk_category_id AND ec.status = 'A'"
            + " WHERE ep.fk_event_id = ? AND ep.status = 'A'";

    /**
     * Six placeholders, matched by the six copies of the term added in getAllEventLocations.
     */
    private static final String PLACE_SEARCH = " AND (place_name LIKE ? OR address LIKE ? OR city_state LIKE ?"
            + " OR tagline LIKE ? OR description LIKE ? OR category_name LIKE ?)";

    private static final String PLACE_CATEGORY = " AND ep.fk_category_id = ?";

    public static boolean isForceLocation() {
        return EventSettings.getBoolean("force_location", EventEdgeApplication.EVENT_ID);
    }

    /**
     * The event's forced location, or null when its coordinates are not set.
     */
    public static Location getCurrentLocation() {
        HashMap<String, String> info = getEventLocationInfo();
        // Both coordinates must be set; force_location is not consulted here.
        if (!info.containsKey("event_latitude") || !info.containsKey("event_longitude")) {
            return null;
        }
        try {
            Location location = new Location("event");
            location.setLatitude(Double.parseDouble(info.get("event_latitude")));
            location.setLongitude(Double.parseDouble(info.get("event_longitude")));
            return location;
        } catch (NumberFormatException e) {
            // A coordinate that is not a number also yields null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The area-guide settings that are set, by name.
     */
    public static HashMap<String, String> getEventLocationInfo() {
        HashMap<String, String> info = new HashMap<String, String>();
        for (String key : SETTING_KEYS) {
            String value = EventSettings.getString(key, EventEdgeApplication.EVENT_ID);
            // Null or empty settings are left out, so containsKey means the setting is set.
            if (!TextUtils.isEmpty(value)) {
                info.put(key, value.trim());
            }
        }
        return info;
    }

    public static ArrayList<CategoryVO> getCategoryList(Constants.AREA_GUIDE_CATEGORY type) {
        return getCategories(GET_CATEGORIES + (type == Constants.AREA_GUIDE_CATEGORY.YELP_ONLY ? YELP_ONLY : "")
                + CATEGORY_ORDER);
    }

    /**
     * Every category: those with a Yelp alias and those holding only the event's own places.
     */
    public static ArrayList<CategoryVO> getCategoryList() {
        return getCategories(GET_CATEGORIES + CATEGORY_ORDER);
    }

    /**
     * The event's own places matching the term, or in the category ("-1" or null: any category).
     */
    public static ArrayList<LocationVO> getAllEventLocations(String searchTerm, String categoryId) {
        ArrayList<LocationVO> list = new ArrayList<LocationVO>();
        StringBuilder sql = new StringBuilder(GET_PLACES);
        // Arguments follow placeholder order: event id, then six term patterns, then the category
        // id. For term "park" and category "3" that is eight arguments: the id, "%park%" six
        // times, then "3".
        ArrayList<String> args = new ArrayList<String>();
        args.add(EventEdgeApplication.EVENT_ID);
        if (!TextUtils.isEmpty(searchTerm)) {
            sql.append(PLACE_SEARCH);
            for (int i = 0; i < 6; i++) {
                // A % or _ typed in the term acts as a LIKE wildcard.
                args.add("%" + searchTerm + "%");
            }
        }
        if (!TextUtils.isEmpty(categoryId) && !"-1".equals(categoryId)) {
            sql.append(PLACE_CATEGORY);
            args.add(categoryId);
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            while (cursor.moveToNext()) {
                LocationVO vo = new LocationVO();
                vo.setName(cursor.getString(0));
                vo.setAddress(cursor.getString(1));
                vo.setCitystate(cursor.getString(2));
                vo.setLatitude(cursor.getDouble(3));
                vo.setLongitude(cursor.getDouble(4));
                vo.setPhone(cursor.getString(5));
                vo.setPageURL(cursor.getString(6));
                vo.setPhotoURL(cursor.getString(7));
                vo.setTagline(cursor.getString(8));
                vo.setSnippetText(cursor.getString(9));
                // Places without an active category keep categories null, so
                // LocationVO.getCategories returns null for them.
                if (!TextUtils.isEmpty(cursor.getString(10))) {
                    ArrayList<String> categories = new ArrayList<String>();
                    categories.add(cursor.getString(10));
                    vo.setCategories(categories);
                }
                // Marks the place as the event's own, which gives it the azure map marker and no
                // star rating.
                vo.setInYelp(false);
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    private static ArrayList<CategoryVO> getCategories(String sql) {
        ArrayList<CategoryVO> list = new ArrayList<CategoryVO>();
        Cursor cursor = null;
        try {
            // Binds only the event id, so the SQL passed in must have exactly one placeholder.
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, new String[]{EventEdgeApplication.EVENT_ID});
            while (cursor.moveToNext()) {
                list.add(new CategoryVO(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }
}
