/*
 * Reads event map data from the SQLCipher database supplied by DatabaseUtil through static methods
 * that each run one fixed query and keep only rows with status 'A'. Map lists, single maps, pin
 * details and overlay images are copied into value objects, with the cursor closed in a finally
 * block. Map pins come back as an open Cursor and assigned categories as an SQLiteCursorLoader, so
 * those callers own closing or running them. Errors are printed and turned into empty lists, null
 * or 0; getOverlayMaps handles only DbException at its outer level.
 */
package com.ralnevel.android.eventedge.maps;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class MapDAO {
    /**
     * Binds event id, feature id and the exhibitor flag in that order; GET_MAPS_EXHIBITOR below
     * drops the feature filter and binds only event id and flag.
     */
    private static final String GET_MAPS = "SELECT map_id, title, type FROM event_maps WHERE status = 'A' AND fk_event_id = ? AND fk_feature_id = ? AND show_in_exhibitor = ? ORDER BY sort_order";
    private static final String GET_MAPS_EXHIBITOR = "SELECT map_id, title, type FROM event_maps WHERE status = 'A' AND fk_event_id = ? AND show_in_exhibitor = ? ORDER BY sort_order";
    private static final String GET_MAP = "SELECT map_id, title, type, img, fk_feature_id FROM event_maps WHERE status = 'A' AND map_id = ? ORDER BY sort_order";
    /**
     * Its only placeholder is hp.fk_event_id, so every variant must bind the event id first; the
     * location and exhibitor joins exist only for WHERE_ACTIVE_POINTS.
     */
    private static final String GET_MAP_PINS_WITH_COORDINATES = "SELECT map_pin_id, coordinates, title, empi.icon, emp.fk_feature_id, emp.row_id, emp.outline_color FROM event_map_pin_connections empc "
            + " JOIN event_map_pins emp ON emp.map_pin_id = empc.fk_map_pin_id AND emp.status = 'A'"
            + " LEFT JOIN event_map_pin_icons empi ON empi.map_pin_icon_id = emp.fk_map_pin_icon_id AND empi.status = 'A'"
            + " LEFT JOIN event_home_page hp ON emp.fk_feature_id = hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id = ? "
            + " LEFT JOIN event_locations el ON el.location_id = emp.row_id AND el.status = 'A'"
            + " LEFT JOIN event_exhibitors ees ON ees.exhibitor_id = emp.row_id AND ees.status = 'A'";
    /**
     * Keeps pins whose feature has an active home page row for the event, or whose feature id is 0
     * or -1; its placeholder is the map id, always bound last.
     */
    private static final String WHERE_MAP_ID = " WHERE (hp.status = 'A' OR emp.fk_feature_id IN (0,-1)) AND fk_map_id = ?";
    /**
     * The '#' is replaced with one placeholder per category id; the inner join drops pins not
     * linked under the bound feature to any listed category.
     */
    private static final String FILTER_MAP_PINS = " JOIN event_other_category_connection eocc ON eocc.row_id = emp.map_pin_id AND eocc.fk_feature_id = ? AND eocc.fk_other_category_id IN (#)";
    /**
     * A pin with feature id 1 survives only with an active event_locations row, feature id 8 only
     * with an active exhibitor row, and any other pin when map_pin_id is non-null and non-zero,
     * since SQLite reads the value as a boolean.
     */
    private static final String WHERE_ACTIVE_POINTS = " AND (CASE WHEN emp.fk_feature_id = 1 THEN el.location_id NOT NULL ELSE (CASE WHEN emp.fk_feature_id = 8 THEN ees.exhibitor_id NOT NULL ELSE map_pin_id END) END) ";
    /**
     * Counts distinct active categories linked under the feature to any pin on the map; the
     * subquery gathers the map's pins by fk_map_id.
     */
    private static final String GET_ASSIGNED_CATEGORY_COUNT_TO_MAP_PINS = "SELECT COUNT(DISTINCT eocc.fk_other_category_id) FROM event_other_category_connection eocc"
            + " LEFT JOIN event_other_categories eoc ON eoc.other_category_id = eocc.fk_other_category_id "
            + " WHERE eoc.status = 'A' AND eocc.status = 'A' AND eocc.fk_feature_id = ? AND eocc.row_id IN (SELECT fk_map_pin_id FROM event_map_pin_connections WHERE fk_map_id = ?)";
    /**
     * The id is aliased to _id, the column name Android cursor adapters require.
     */
    private static final String GET_ASSIGNED_CATEGORIES_TO_MAP_PINS = "SELECT DISTINCT other_category_id AS _id, category_name FROM event_other_category_connection eocc LEFT JOIN event_other_categories eoc ON eoc.other_category_id = eocc.fk_other_category_id "
            + " WHERE eoc.status = 'A' AND eocc.status = 'A' AND eocc.fk_feature_id = ? AND eocc.row_id IN (SELECT fk_map_pin_id FROM event_map_pin_connections WHERE fk_map_id = ?) ORDER BY category_name";
    private static final String GET_MAP_PIN_DETAIL = "SELECT title,description,fk_feature_id,row_id,popup_icon,outline_color FROM event_map_pins emp WHERE emp.map_pin_id = ? AND emp.status = 'A'";

    private static final String GET_OVERLAY_MAPS ="SELECT overlay_image_id, img, latlong_top_right,latlong_bottom_left,latlong_center  FROM event_map_overlay_images "
            + " WHERE fk_event_id = ? AND fk_map_id = ? AND status='A' ";


    /**
     * Returns the list of maps for a particular feature
     * 
     * @param featureId the feature id
     * @param showInExhibitor 1 - show in exhibitor, 0 - do not show in exhibitor
     * @return the list of maps
     */
    public static ArrayList<MapVO> getMaps(int featureId, int showInExhibitor) {
        ArrayList<MapVO> mapList = new ArrayList<MapVO>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // When the flag is 1 featureId is ignored: getMaps(5, 1) binds only the event id and
            // "1", while getMaps(5, 0) binds the event id, "5" and "0".
            if (showInExhibitor == 1) {
                cursor = db.rawQuery(GET_MAPS_EXHIBITOR, new String[] { EventEdgeApplication.EVENT_ID,
                        String.valueOf(showInExhibitor) });
            } else {
                cursor = db.rawQuery(GET_MAPS, new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId),
                        String.valueOf(showInExhibitor) });
            }
            // Rows arrive in sort_order; if reading throws, the maps read so far are still
            // returned.
            while (cursor.moveToNext()) {
                MapVO mapsVO = new MapVO(cursor.getInt(0), cursor.getString(1));
                mapsVO.setType(cursor.getInt(2));
                mapList.add(mapsVO);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return mapList;
    }

    public static MapVO getMap(int mapId) {
        Cursor cursor = null;
        MapVO mapsVO = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_MAP, new String[] { String.valueOf(mapId) });
            // Null is returned when no active map has this id.
            if (cursor.moveToFirst()) {
                mapsVO = new MapVO(cursor.getInt(0), cursor.getString(1));
                mapsVO.setType(cursor.getInt(2));
                mapsVO.setImg(cursor.getString(3));
                mapsVO.setFeatureId(cursor.getInt(4));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return mapsVO;
    }

    /**
     * Missing keys fall back to map id 0, feature id 0 and no category filter; a null bundle or
     * database error returns null, and a returned cursor is left open for the caller to close.
     */
    public static Cursor getMapPinsWithCoordinates(Bundle bundle) {
        try {
            int mapId = 0;
            int featureId = 0;
            String categoryIds = null;
            if (bundle.containsKey("mapId")) {
                mapId = bundle.getInt("mapId");
            }
            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getInt("extra_feature_id");
            }
            if (bundle.containsKey("catIds")) {
                categoryIds = bundle.getString("catIds");
            }

            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            // Missing or empty catIds run the unfiltered query, binding only event id and map id.
            if (TextUtils.isEmpty(categoryIds)) {
                return db.rawQuery(GET_MAP_PINS_WITH_COORDINATES + WHERE_MAP_ID + WHERE_ACTIVE_POINTS, new String[] {
                        EventEdgeApplication.EVENT_ID, String.valueOf(mapId) });
            } else {
                // bind each category id as its own parameter instead of pasting it into the SQL
                ArrayList<String> args = new ArrayList<String>();
                args.add(EventEdgeApplication.EVENT_ID);
                args.add(String.valueOf(featureId));
                StringBuilder placeholders = new StringBuilder();
                // Example: catIds "3, 7" gives "?,?" and args [event id, feature id, "3", "7", map
                // id], matching the placeholder order of home page event, category feature,
                // category ids, then map.
                for (String categoryId : categoryIds.split(",")) {
                    if (placeholders.length() > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    args.add(categoryId.trim());
                }
                args.add(String.valueOf(mapId));
                return db.rawQuery(GET_MAP_PINS_WITH_COORDINATES + FILTER_MAP_PINS.replace("#", placeholders.toString())
                        + WHERE_MAP_ID + WHERE_ACTIVE_POINTS, args.toArray(new String[0]));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getAssignedCategoryCount(int featureId, int mapId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_ASSIGNED_CATEGORY_COUNT_TO_MAP_PINS, new String[] { String.valueOf(featureId),
                    String.valueOf(mapId) });
            // COUNT always yields one row, so the 0 below is reached only after an error.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return 0;
    }

    public static SQLiteCursorLoader getAssignedCategories(Context context, Bundle bundle) {
        try {
            int mapId = 0;
            int featureId = 0;
            if (bundle.containsKey("mapId")) {
                mapId = bundle.getInt("mapId");
            }
            if (bundle.containsKey("extra_feature_id")) {
                featureId = bundle.getInt("extra_feature_id");
            }

            // The loader runs the query when started, not here; feature id is bound before map id
            // to match the SQL.
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), GET_ASSIGNED_CATEGORIES_TO_MAP_PINS,
                    new String[] { String.valueOf(featureId), String.valueOf(mapId) });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static MapPinDetailVO getMapPinDetail(int mapPinId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_MAP_PIN_DETAIL, new String[] { String.valueOf(mapPinId) });
            if (cursor.moveToFirst()) {
                MapPinDetailVO mapPinDetail = new MapPinDetailVO();
                mapPinDetail.setTitle(cursor.getString(0));
                mapPinDetail.setDescription(cursor.getString(1));
                mapPinDetail.setFeatureId(cursor.getInt(2));
                mapPinDetail.setRowId(cursor.getInt(3));
                mapPinDetail.setIcon(cursor.getString(4));
                mapPinDetail.setOutlineColor(cursor.getString(5));
                // The query does not select the pin id, so it is copied from the argument.
                mapPinDetail.setMapPinId(mapPinId);
                return mapPinDetail;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // Null means no active pin with this id, or an error.
        return null;
    }

    public static ArrayList<OverlayMapVO> getOverlayMaps(String eventId, int mapId)
    {
        Cursor cursor = null;
        // Stays null when no rows match, so callers get null rather than an empty list when a map
        // has no overlays.
        ArrayList<OverlayMapVO> overlayMapVOs = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_OVERLAY_MAPS.toString(),
                    new String[] { eventId, String.valueOf(mapId)});
            if (cursor != null && cursor.moveToFirst()) {
                overlayMapVOs = new ArrayList<OverlayMapVO>();
                do {

                    OverlayMapVO overlayMapVO = new OverlayMapVO();
                    overlayMapVO.setOverlayId(cursor.getInt(cursor.getColumnIndex("overlay_image_id")));

                    String image = cursor.getString(cursor.getColumnIndex("img"));
                    overlayMapVO.setImage(image);
                    try {
                        // A null column makes split throw; the surrounding catch absorbs it and
                        // leaves the bounds unset.
                        String topRight = cursor.getString(cursor.getColumnIndex("latlong_top_right"));
                        String bottomLeft = cursor.getString(cursor.getColumnIndex("latlong_bottom_left"));

                        LatLng southwest = null;
                        // Corners are "lat,lng" text: "12.5, 77.6" splits and trims to
                        // LatLng(12.5, 77.6), and fewer than two parts leave that corner null;
                        // bottom-left is the southwest corner, top-right the northeast.
                        String[] latlngSW = bottomLeft.split(",");
                        if (latlngSW.length > 1) {
                            southwest = new LatLng(Double.parseDouble(latlngSW[0].trim()), Double.parseDouble(latlngSW[1].trim()));
                        }

                        LatLng northeast = null;
                        String[] latlngNE = topRight.split(",");
                        if (latlngNE.length > 1) {
                            northeast = new LatLng(Double.parseDouble(latlngNE[0].trim()), Double.parseDouble(latlngNE[1].trim()));
                        }

                        // LatLngBounds throws when the southwest latitude exceeds the northeast
                        // one, which the catch below also absorbs.
                        if (northeast != null && southwest != null) {
                            overlayMapVO.setOverlayBounds(new LatLngBounds(southwest, northeast));
                        }
                        // A parse failure above leaves the bounds unset, yet the overlay is
                        // still added to the list.
                    } catch (Exception exn) {
                        exn.printStackTrace();
                    }

                    // The center is parsed in its own try so a bad center keeps valid bounds, and
                    // bad bounds keep a valid center.
                    try {
                        String latLngCenter = cursor.getString(cursor.getColumnIndex("latlong_center"));
                        LatLng center = null;
                        String[] latlngCenter = latLngCenter.split(",");
                        if (latlngCenter.length > 1) {
                            center = new LatLng(Double.parseDouble(latlngCenter[0].trim()), Double.parseDouble(latlngCenter[1].trim()));
                            overlayMapVO.setLatLngCenter(center);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    overlayMapVOs.add(overlayMapVO);
                } while (cursor.moveToNext());
            }
        } catch (DbException e) {
            e.printStackTrace();
            // A DbException discards any overlays already read, unlike per-row parse errors, which
            // only leave fields unset.
            overlayMapVOs = null;
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return overlayMapVOs;
    }
}
