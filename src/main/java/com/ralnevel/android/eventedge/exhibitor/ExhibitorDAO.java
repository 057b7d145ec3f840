/*
 * Builds and runs the SQLite queries behind the exhibitor screens: the exhibitor list, the detail
 * page and a few yes/no checks. The list methods build one statement from the shared SQL fragments
 * below. They append the WHERE filters, search, tab filter, grouping, ordering and paging in a
 * fixed order, and push one bind value for each placeholder in that same order, so fragment order
 * and argument order must change together. getExhibitorListNew hands the statement to a cursor
 * loader, while getExhibitorListNew1 runs it at once and fills a list the caller supplies. The
 * detail lookup runs three queries one after another on one cursor variable. The methods that
 * query here print and swallow exceptions and return their default result.
 */
package com.ralnevel.android.eventedge.exhibitor;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.LableValue;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * This class contains all the DB related operations and queries for exhibitors
 */
public class ExhibitorDAO {

	/**
	 * Binds event id, feature id, then exhibitor id. Each row is one active pin of the exhibitor,
	 * on an active map whose feature is on the event's active home page. The columns are pin id,
	 * pin title, map title, map id, pin feature, the map's show_in_exhibitor flag and the map's
	 * feature, and getExhibitorVO reads them in that order.
	 */
	private static final String GET_EXHIBITOR_LOCATIONS = "SELECT fk_map_pin_id, emp.title, em.title, fk_map_id, emp.fk_feature_id, em.show_in_exhibitor, em.fk_feature_id FROM event_map_pins emp "
			+ "LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
			+ "JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' "
			+ "JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
			+ "WHERE emp.fk_feature_id = ? AND emp.row_id = ? AND emp.status = 'A' ORDER BY emp.title ";

	/**
	 * Binds only the exhibitor id. Column 13 turns the favorites join into 1 or 0. Column 14
	 * carries the exhibitor's own feature id, which getExhibitorVO then binds into the category
	 * and location queries.
	 */
	private static final String GET_EXHIBITOR_VO = "SELECT exhibitor_id AS _id, exhibitor_name, '', exhibitor_location, exhibitor_phone, exhibitor_email, exhibitor_website, exhibitor_text, exhibitor_logo, facebook_url,twitter_tag,linkedin_url, event_exhibitors.featured, favorite_id IS NOT NULL AS favorited, event_exhibitors.fk_feature_id "
			+ "FROM event_exhibitors  LEFT JOIN event_favorites AS EF "
			+ "ON exhibitor_id = EF.fk_row_id AND EF.status = 'A' AND EF.fk_feature_id = event_exhibitors.fk_feature_id "
			+ " WHERE _id = ? AND event_exhibitors.status = 'A' ";

	/**
	 * Binds the connection's feature id, the category's feature id, the exhibitor id and the event
	 * id, in that order. Each linked active category comes back as id then name, sorted by name.
	 */
	private static final String GET_EXHIBITOR_CATEGORIES = "SELECT other_category_id, category_name  FROM event_other_categories eoc, event_other_category_connection eocc WHERE eoc.other_category_id = eocc.fk_other_category_id "
			+ "AND eocc.fk_feature_id = ? AND eoc.fk_feature_id = ? AND eoc.status = 'A' AND eocc.status = 'A' AND eocc.row_id = ? "
			+ "AND eoc.fk_event_id = ? ORDER BY category_name";

	// The sub query to fetch the location
	public static final String GET_LOCATION_NAME = "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp "
			+ " LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
			+ " JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' "
			+ " JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? "
			+ " WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id=8 ORDER BY emp.title LIMIT 1) ";

	/**
	 * Select for the name sort. Its placeholders come in this order: the feature id in the
	 * first-category subquery, then the event id inside GET_LOCATION_NAME. groupby is the
	 * upper-cased first letter of the trimmed name, so '  apple co' gives 'A'. Columns 0 to 7 sit
	 * at the same positions as in the category-sort select, but location_map and
	 * category_color_code swap places at 8 and 9.
	 */
	private static final String GET_EXHIBITORS_NAME = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, exhibitor_location, "
			+ " (SELECT category_name from event_other_categories ec, event_other_category_connection ecc where ec.fk_feature_id = ? "
			+ "and ec.other_category_id = ecc.fk_other_category_id and ecc.row_id = exhibitor_id  AND ec.status = 'A' AND ecc.status = 'A' ORDER BY category_name LIMIT 1) AS category_name , "
			+ "upper(substr(TRIM(exhibitor_name),1,1)) AS groupby , featured, favorite_id IS NOT NULL AS favorited,"
			+ GET_LOCATION_NAME + " AS location_map, NULL AS category_color_code "
			+ " FROM event_exhibitors";

	/**
	 * Select for the category sort; its only placeholder is the event id inside GET_LOCATION_NAME.
	 * groupby is the upper-cased category name, or a run of tildes when the exhibitor has no
	 * category, so that group sorts after the lettered ones. An exhibitor in several categories
	 * yields one row per category, because this mode adds no GROUP BY.
	 */
	private static final String GET_EXHIBITORS_CATEGORY = "SELECT DISTINCT exhibitor_id AS _id, exhibitor_name, exhibitor_logo, exhibitor_location, category_name,"
			+ "  upper(ifnull(category_name, '~~~~~~~~~')) AS groupby , featured, favorite_id IS NOT NULL AS favorited,category_color_code,"
			+ GET_LOCATION_NAME + " AS location_map "
			+ " FROM event_exhibitors ";

	/**
	 * Joins shared by both sorts, with three feature-id placeholders: category links, active
	 * categories and active favorites. The LEFT JOINs keep exhibitors that have no category or
	 * favorite; favorite_id is then null, so favorited is 0.
	 */
	private static final String GET_EXHIBITORS3 = "  LEFT JOIN event_other_category_connection "
			+ "ON event_other_category_connection.fk_feature_id = ?  AND row_id = exhibitor_id "
			+ " LEFT JOIN event_other_categories ON (fk_other_category_id = other_category_id AND "
			+ "event_other_categories.status = 'A' AND event_other_categories.fk_feature_id = ? ) "
			+ "LEFT JOIN event_favorites ON exhibitor_id = fk_row_id AND "
			+ "event_favorites.status = 'A' AND event_favorites.fk_feature_id =  ?  ";

	// appended when sorting by name
	private static final String FOR_NAME_GROUP_BY = " GROUP BY exhibitor_id ";

	// where clause when sorting by name
	private static final String FOR_NAME = " WHERE event_exhibitors.fk_event_id = ? "
			+ "AND event_exhibitors.fk_feature_id= ? AND event_exhibitors.status='A' "
			+ "AND LENGTH(groupby) > 0  ";

	/**
	 * Binds the feature id before the event id, the reverse of FOR_NAME, so the argument pushes in
	 * the builders differ by branch.
	 */
	private static final String FOR_CATEGORIES = " WHERE "
			+ "event_exhibitors.fk_feature_id= ? AND event_exhibitors.fk_event_id = ? AND event_exhibitors.status='A' ";

	// add only in favorites where clause
	private static final String GET_FAVORTIED_EXHIBITOR = " AND favorited = 1 ";
	// add only in featured where clause
	private static final String GET_FEATURED_EXHIBITOR = " AND featured = 'Y' ";
	// featured exhibitors of a feature
	private static final String GET_FEATURED_EXHIBITOR_COUNT = "SELECT exhibitor_id FROM event_exhibitors WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.fk_feature_id= ? "
			+ "AND event_exhibitors.status='A'  AND featured = 'Y' ";

	// search filter
	private static final String EXHIBITOR_SEARCH = " AND (exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR category_name LIKE ? OR exhibitor_location LIKE ? OR location_map LIKE ? OR esad.value LIKE ? ) ";
	// Ordering of Exhibitors
	private static final String EXHIBITOR_ORDER_BY_NAME = " ORDER BY exhibitor_name COLLATE NOCASE,category_name ASC ";
	/**
	 * A row with a null cat_sort_order gets the tilde string, which SQLite orders after numbers
	 * and ordinary letters, so those rows come last. Ties fall to groupby and then to name, both
	 * case-insensitive.
	 */
	private static final String EXHIBITOR_ORDER_BY_CATEGORY = " ORDER BY ifnull(cat_sort_order,'~~~~~~~~~'), groupby COLLATE NOCASE, exhibitor_name COLLATE NOCASE ";

	/**
	 * Binds the exhibitor id, then the feature id. Any matching active favorite row counts.
	 */
	private static final String IS_FAVORITED_EXHIBITOR = "SELECT fk_row_id FROM event_favorites WHERE fk_row_id = ? AND event_favorites.status='A' AND event_favorites.fk_feature_id =  ?";

	/**
	 * checks if feature 49 or its extra is available
	 */
	public static boolean isExhibitorWithMap() {
		return CommonsDAO.hasFeatureOrExtra(49);
	}

	/**
	 * Counts the current event's active maps that have show_in_exhibitor = 1.
	 */
	private static final String HAS_ANY_MAP_WITH_EXHIBITOR = "SELECT COUNT(map_id) FROM event_maps WHERE show_in_exhibitor = 1 AND status = 'A' AND fk_event_id = ?";

	/**
	 * Check if there is any exhibitor on map
	 */
	public static boolean hasAnyMapExhibitor() {
		// Stays false when the count is zero, the cursor is empty or the query throws.
		boolean hasMapWithExhibitor = false;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(HAS_ANY_MAP_WITH_EXHIBITOR, new String[] {
					EventEdgeApplication.EVENT_ID });
			if (c.moveToFirst()) {
				if (c.getInt(0) > 0) {
					hasMapWithExhibitor = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an exception, so the cursor is released.
			DatabaseUtil.closeResource(null, c);
		}
		return hasMapWithExhibitor;
	}

	/**
	 * Checks if there any featured exhibitors
	 */
	static boolean isThereAnyFeaturedExhibitors(int featureId) {
		boolean any = false;
		Cursor c = null;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			// Arguments follow the placeholders: event id, then feature id. Only the row count is
			// read, so a single featured active exhibitor is enough for true.
			c = db.rawQuery(GET_FEATURED_EXHIBITOR_COUNT,
					new String[] { EventEdgeApplication.EVENT_ID, String.valueOf(featureId) });
			if (c.getCount() > 0) {
				any = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}

		return any;
	}

	/**
	 * checks if this exhibitor is favorited
	 */
	static boolean isFavorited(long exbID, int featureId) {
		boolean isFavorited = false;
		SQLiteDatabase db;
		Cursor c = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(IS_FAVORITED_EXHIBITOR, new String[] {
					String.valueOf(exbID), String.valueOf(featureId) });
			// Only whether a row exists matters, so duplicate favorite rows still give true.
			if (c.getCount() > 0) {
				isFavorited = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}

		return isFavorited;
	}

	/**
	 * Gets exhibitors list with filter params added in bundle
	 */
	public static SQLiteCursorLoader getExhibitorListNew(Context context, Bundle bun) {
		SQLiteCursorLoader exhibitors = null;
		// A null bundle returns null and builds no query. The caller gets null as well if an
		// exception is thrown below, because exhibitors stays null.
		if (bun == null)
			return null;
		// Feature 8 applies unless the bundle carries extra_feature_id.
		String appFeatureId = String.valueOf(8);

		int sortInd = -1;
		int intLimit = 0;
		String name = null;
		Constants.ListTab tab;
		String sampleSearch = null;
		List<String> arguments = new ArrayList<String>();
		// default limit is 0-400
		String limitWhereClause = " LIMIT " + "0, " + 400 + "";
		try {
			// A missing sort_mode reads as 0, which selects the name sort; only 1 selects the
			// category sort.
			sortInd = bun.getInt("sort_mode");
			tab = (Constants.ListTab) bun.getSerializable("extra_list_tab");
			sampleSearch = bun.getString("search");
			boolean isSearch = !TextUtils.isEmpty(sampleSearch);
			if (isSearch) {
				// Wrapped in % so each LIKE matches the term anywhere; 'bo' becomes '%bo%'.
				name = '%' + sampleSearch + '%';
			}

			if (bun.containsKey("extra_feature_id")) {
				appFeatureId = String.valueOf(bun.getInt("extra_feature_id"));
			}

			if (bun.containsKey("count")) {
				intLimit = bun.getInt("count");
				System.out.println("Exhibitors: Count: " + intLimit);
				// count becomes the row offset, while the page size stays 400. For example, count
				// 400 gives LIMIT 400, 400, which is rows 401 to 800.
				limitWhereClause = " LIMIT " + intLimit + ", " + 400 + "";
			}

			boolean isInterActiveExhibitorMap = false;
			if (bun.containsKey("interactive")) {
				isInterActiveExhibitorMap = bun.getBoolean("interactive");
			}

			String asStringQry = "";
			// we don't add any group by clause if its sort by category
			if (sortInd == 1) {
				asStringQry = GET_EXHIBITORS_CATEGORY + GET_EXHIBITORS3;
				// These pushes match the select's placeholders in text order: the event id in
				// GET_LOCATION_NAME, then the three feature ids of GET_EXHIBITORS3.
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
			} else {
				asStringQry = GET_EXHIBITORS_NAME + GET_EXHIBITORS3;
				// The name sort has one more leading placeholder, the feature id of the category
				// subquery, which comes ahead of the event id.
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);

			}

			StringBuffer query = new StringBuffer(asStringQry);
			if (!TextUtils.isEmpty(name)) {
				// The search joins must come before the WHERE clause, because EXHIBITOR_SEARCH
				// below refers to esad.value. Both are added under the same non-empty test, so
				// neither appears without the other.
				query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A'");
				query.append(" LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);
			}

			if (sortInd == 1) {
				query.append(FOR_CATEGORIES);
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);

			} else {
				// FOR_NAME also drops rows whose groupby is empty or null, which happens when the
				// name is blank.
				query.append(FOR_NAME);
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
			}
			if (!TextUtils.isEmpty(name)) {
				query.append(EXHIBITOR_SEARCH);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
			}

			// The Featured and Favorited tabs narrow the WHERE clause; any other tab, or no tab,
			// lists every exhibitor.
			if (tab == Constants.ListTab.Featured) {
				query.append(GET_FEATURED_EXHIBITOR);
			} else if (tab == Constants.ListTab.Favorited) {
				query.append(GET_FAVORTIED_EXHIBITOR);
			}
			// GROUP BY exhibitor_id collapses the name sort to one row per exhibitor. It must
			// follow every WHERE filter and come before ORDER BY.
			if (sortInd != 1) {
				// group by only when sorting by name
				query.append(FOR_NAME_GROUP_BY);
			}

			// Ordering of Exhibitors
			if (sortInd == 1) {
				query.append(EXHIBITOR_ORDER_BY_CATEGORY);
			} else {
				query.append(EXHIBITOR_ORDER_BY_NAME);
			}

			// LIMIT goes last, after ORDER BY, as SQLite requires.
			query.append(limitWhereClause);

			String[] argArray = arguments
					.toArray(new String[arguments.size()]);

			// Only the SQL text and its arguments are handed over; this method opens no cursor.
			exhibitors = new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), query.toString(),
					argArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exhibitors;

	}

	/**
	 * This method gets featured/favorited exhibitors
	 */

	public static ArrayList<ExhibitorListVO> getExhibitorListNew1(Bundle bun,
			ArrayList<ExhibitorListVO> exhibitors) {
		// Results are appended to the caller's list, and that same list is returned. A null bundle
		// returns it untouched, and an exception keeps any rows added before it.
		if (bun == null)
			return exhibitors;
		String appFeatureId = String.valueOf(8);

		int sortInd = -1;
		int intLimit = 0;
		String name = null;
		Constants.ListTab tab;
		String sampleSearch = null;
		List<String> arguments = new ArrayList<String>();
		// default limit is 0-400
		String limitWhereClause = " LIMIT 0, " + 400 + "";
		try {
			sortInd = bun.getInt("sort_mode");
			tab = (Constants.ListTab) bun
					.getSerializable("extra_list_tab");
			sampleSearch = bun.getString("search");
			boolean isSearch = !TextUtils.isEmpty(sampleSearch);
			if (isSearch) {
				name = '%' + sampleSearch + '%';
			}

			if (bun.containsKey("extra_feature_id")) {
				appFeatureId = String.valueOf(bun
						.getInt("extra_feature_id"));
			}

			if (bun.containsKey("count")) {
				intLimit = bun.getInt("count");
				limitWhereClause = " LIMIT " + intLimit + ", " + 400 + "";
			}

			boolean isInterActiveExhibitorMap = false;
			if (bun.containsKey("interactive")) {
				isInterActiveExhibitorMap = bun
						.getBoolean("interactive");
			}

			// Builds the same statement, with the same argument order, as getExhibitorListNew, so
			// a change to one must be copied to the other.
			String asStringQry = "";
			// we don't add any group by clause if its sort by category
			if (sortInd == 1) {
				asStringQry = GET_EXHIBITORS_CATEGORY + GET_EXHIBITORS3;
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
				
			} else {
				asStringQry = GET_EXHIBITORS_NAME + GET_EXHIBITORS3;
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
				arguments.add(appFeatureId);
			}

			StringBuffer query = new StringBuffer(asStringQry);
			if (!TextUtils.isEmpty(name)) {
				query.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A'");
				query.append(" LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ");
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);
			}

			if (sortInd == 1) {
				query.append(FOR_CATEGORIES);
				arguments.add(appFeatureId);
				arguments.add(EventEdgeApplication.EVENT_ID);
			} else {
				query.append(FOR_NAME);
				arguments.add(EventEdgeApplication.EVENT_ID);
				arguments.add(appFeatureId);
			}
			if (!TextUtils.isEmpty(name)) {
				query.append(EXHIBITOR_SEARCH);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
				arguments.add(name);
			}

			if (tab == Constants.ListTab.Featured) {
				query.append(GET_FEATURED_EXHIBITOR);
			} else if (tab == Constants.ListTab.Favorited) {
				query.append(GET_FAVORTIED_EXHIBITOR);
			}
			if (sortInd != 1) {
				// group by only when sorting by name
				query.append(FOR_NAME_GROUP_BY);
			}

			// Ordering of Exhibitors
			if (sortInd == 1) {
				query.append(EXHIBITOR_ORDER_BY_CATEGORY);
			} else {
				query.append(EXHIBITOR_ORDER_BY_NAME);
			}

			query.append(limitWhereClause);

			String[] argArray = arguments
					.toArray(new String[arguments.size()]);

			Cursor c = null;
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				// Unlike getExhibitorListNew, this method runs the query here and reads every row
				// before returning.
				c = db.rawQuery(query.toString(), argArray);
				if (c.moveToFirst()) {
					ExhibitorListVO ex;
					do {
						ex = new ExhibitorListVO();
						// Columns 0 to 7 sit at the same positions in both sorts, so they are read
						// by index.
						ex.setId(c.getLong(0));
						ex.setTitle(c.getString(1));
						ex.setImg(c.getString(2));

						String locName;

						// column order differs between the two sort modes, so look up by name
						if (isInterActiveExhibitorMap) {
							// Every hyphen is removed, so 'Hall A - 12' becomes 'Hall A  12' with
							// two spaces left.
							locName = c.getString(c.getColumnIndex("location_map"));
							if (!TextUtils.isEmpty(locName)) {
								locName = locName.replace("-", "");
							}
						} else {
							// Column 3 is the exhibitor's own location text, not the map-derived
							// one.
							locName = c.getString(3);
						}
						ex.setLocationName(locName);
						String catName = c.getString(4);
						ex.setCategoryName(catName);
						// In the name sort this column is always NULL.
						ex.setCategoryColor(c.getString(c.getColumnIndex("category_color_code")));
						ex.setFeatured(c.getString(6).equalsIgnoreCase("Y") ? true
								: false);
						ex.setFavorited((c.getInt(7) == 1) ? true : false);
						// groupby holds a first letter in the name sort, and a category name or
						// the tildes in the category sort.
						ex.setGroupby(c.getString(5));
						exhibitors.add(ex);
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DatabaseUtil.closeResource(null, c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exhibitors;
	}

	/**
	 * fetch all the info of exhibitor to show in details page
	 */
	public static ExhibitorVO getExhibitorVO(long exhibitorId) {
		// Stays null when no active exhibitor has that id or the first query fails. If a later
		// query fails, the partly filled object is still returned.
		ExhibitorVO ex = null;
		ArrayList<LableValue> cats = new ArrayList<LableValue>();
		Cursor c = null;
		String lable, value;
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			c = db.rawQuery(GET_EXHIBITOR_VO,
					new String[] { String.valueOf(exhibitorId) });
			if (c.moveToFirst()) {
				ex = new ExhibitorVO(c.getLong(0), c.getString(1),
						c.getString(2), c.getString(3), c.getString(4),
						c.getString(5), c.getString(6), c.getString(7),
						c.getString(8), c.getString(9),
						c.getString(10), c.getString(11), "Y".equals(c
								.getString(12)),
						CommonUtil.toBoolean(c.getString(13)));

				// The category and location queries below use this stored feature id, not a
				// default.
				ex.setFeatureId(c.getInt(14));
				// Each cursor is closed before the variable is reused; the last one is closed in
				// the finally block.
				c.close();
				/* Application feature id */
				c = db.rawQuery(GET_EXHIBITOR_CATEGORIES, new String[] {
						String.valueOf(ex.getFeatureId()),
						String.valueOf(ex.getFeatureId()),
						String.valueOf(exhibitorId), EventEdgeApplication.EVENT_ID });
				// On a fresh cursor, moveToNext lands on the first row, just as moveToFirst would.
				if (c.moveToNext()) {
					do {
						value = c.getString(0);
						lable = c.getString(1);

						// The label is the category name and the value is its id; rows missing
						// either are skipped.
						if (!TextUtils.isEmpty(value)
								&& !TextUtils.isEmpty(lable))

							cats.add(new LableValue(lable, value));
					} while (c.moveToNext());
				}
				ex.seCategories(cats);
				c.close();
				c = db.rawQuery(GET_EXHIBITOR_LOCATIONS, new String[] {
						EventEdgeApplication.EVENT_ID, String.valueOf(ex.getFeatureId()),
						String.valueOf(exhibitorId) });

				// setLocations is called only when at least one pin row exists.
				if (c.moveToFirst()) {
					ArrayList<ExhibitorVO.Location> locs = new ArrayList<ExhibitorVO.Location>(
							c.getCount());
					ex.setLocations(locs);
					do {
						ExhibitorVO.Location loc1 = new ExhibitorVO.Location(
								c.getString(0), c.getString(1),
								c.getString(2), c.getString(3));
						// Columns 4 to 6 hold the pin's feature, the map's show flag and the map's
						// feature.
						loc1.setFeatureId(c.getInt(4));
						loc1.setShowInExhibitor(c.getInt(5));
						loc1.setFeatureIdForInteractiveMap(c.getInt(6));
						locs.add(loc1);
					} while (c.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, c);
		}

		return ex;
	}
}
