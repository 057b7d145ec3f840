/*
 * Builds the loader behind a cross-module search. For each dashboard module whose feature value
 * matches a searchable feature, it adds one SQL template to a query list and a bind-argument array
 * at the same index in a parallel list, then passes both lists to a single SQLiteCursorLoader.
 * Every template aliases its columns to similar names (_id, header, moduleid, subtitle,
 * description, image, main_feature_id), with some adding extra columns. The search text is wrapped
 * in % wildcards so every LIKE does a substring match.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.os.Bundle;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardDAO;
import com.ralnevel.android.eventedge.dashboard.ModuleVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

public class UniversalSearchDAO {
	/**
	 * Has no bind placeholder. Together with the WHERE test "app_user.connection_id IS NOT NULL OR
	 * hp.is_private = 0", rows from a private module are kept only when a matching active app_user
	 * row exists.
	 */
	private static final String JOIN_PRIVATE_MODULE = "LEFT JOIN app_user ON app_user.record_id = -1 AND app_user.status = 'A' AND feature_id = moduleid ";
	/**
	 * Adds one placeholder, bound to the event id, and keeps only modules with an active home-page
	 * entry for that event.
	 */
	private static final String JOIN_EVENT_HOME_PAGE_2 = "JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? ";
	/**
	 * Adds one placeholder for the event id so that esad.value can be searched. A record with
	 * several aux values yields several joined rows, which the callers' DISTINCT or GROUP BY
	 * collapse.
	 */
	private static final String JOIN_SMALL_AUX = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id = moduleid AND esa.fk_event_id=? AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
	public static final String JOIN_AGENDA_APP_USER =" LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";
	/**
	 * Placeholders in order are hp event id, esa event id, agenda event id, then three search
	 * terms, matching the six-element array built for feature 1. The _isSpeakerLoggedIn_ token is
	 * not valid SQL, so it must be replaced before the query runs.
	 */
	public static String AGENDA = "SELECT DISTINCT agenda_id AS _id, listing_menu_title AS header, 1 AS moduleId, agenda_title, 'DUMMY' AS subtitle, "
			+ "CASE WHEN event_locations.status<>'I' THEN location_name else '' END AS description, null AS image, null AS is_connected , start_time, end_time,  1 AS main_feature_id "
			+ "FROM event_agendas LEFT JOIN event_agenda_locations ON agenda_id=fk_agenda_id LEFT JOIN event_locations ON fk_location_id=location_id  JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? "+JOIN_SMALL_AUX+JOIN_AGENDA_APP_USER+" WHERE  event_agendas.fk_event_id = ? AND (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? ) " +
			"AND event_agendas.status='A'  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)   ORDER BY start_time, agenda_title COLLATE NOCASE";
	/**
	 * The first placeholder is selected as the moduleid column. Then come hp event id, profile
	 * event id, six search terms and the moduleid filter, for ten in all. The :_status token must
	 * be replaced by a quoted status list.
	 */
	private static final String ATTENDEES = "SELECT DISTINCT profile_id AS _id , listing_menu_title AS header, ? AS moduleid, salutation ||' '|| first_name ||' '|| last_name AS title,  "
			+ "designation AS subtitle, company AS description, picture AS image, 'DUMMY' AS is_connected, 26 AS main_feature_id FROM acnt_profiles ap JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? "
			+ " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id " +
			" WHERE ap.fk_event_id= ? AND ap.status NOT IN (:_status) AND searchable = 'Y'  AND (title LIKE ? OR nick_name LIKE ? OR company LIKE ? OR designation LIKE ? OR salutation LIKE ? OR website LIKE ?) AND moduleid = ? ORDER BY last_name COLLATE NOCASE";
	/**
	 * Nineteen placeholders: the category subquery's feature id, the map subquery's event id, the
	 * aux and home-page event ids, the exhibitor event id, thirteen search terms and the moduleid
	 * filter. The subtitle is the alphabetically first category, and location_map is the first pin
	 * by title, formatted as "map title - pin title". GROUP BY _id removes duplicates from the aux
	 * join.
	 */
	private static final String EXHIBITOR = "SELECT DISTINCT exhibitor_id AS _id, listing_menu_title AS header,event_exhibitors.fk_feature_id AS moduleid, exhibitor_name AS title, (SELECT category_name from event_other_categories ec, event_other_category_connection ecc where ec.fk_feature_id = ? and ec.other_category_id = ecc.fk_other_category_id and ecc.row_id = exhibitor_id  AND ec.status = 'A' AND ecc.status = 'A' ORDER BY category_name LIMIT 1) AS subtitle,  "
			+ "NULL AS description , exhibitor_logo AS image, exhibitor_location,"
			+ "(SELECT em.title ||' - '||emp.title FROM event_map_pins emp " 
			+ " LEFT JOIN event_map_pin_connections empc ON emp.map_pin_id = empc.fk_map_pin_id "
			+ " JOIN event_maps em ON em.map_id = empc.fk_map_id AND em.status = 'A' "
			+ " JOIN event_home_page hp ON em.fk_feature_id= hp.fk_feature_id AND hp.status='A' AND hp.fk_event_id=? " 
			+ " WHERE emp.row_id = event_exhibitors.exhibitor_id AND emp.status = 'A' AND emp.fk_feature_id=8 ORDER BY emp.title LIMIT 1) "
			+ " AS location_map , 8 AS main_feature_id  FROM  event_exhibitors"+JOIN_SMALL_AUX+JOIN_PRIVATE_MODULE+JOIN_EVENT_HOME_PAGE_2+" WHERE event_exhibitors.fk_event_id = ? AND event_exhibitors.status = 'A' " +
			"AND (subtitle LIKE ? OR exhibitor_name LIKE ? OR exhibitor_text LIKE ? OR description LIKE ? OR exhibitor_location LIKE ? OR esad.value LIKE ? " +
			"OR location_map LIKE ? OR exhibitor_website LIKE ? OR exhibitor_phone LIKE ? OR exhibitor_email LIKE ? OR facebook_url LIKE ? " +
			"OR twitter_tag LIKE ? OR linkedin_url LIKE ? )  AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND moduleid = ? GROUP BY _id ORDER BY hp.sort_order, exhibitor_name COLLATE NOCASE";
	
	/**
	 * Five placeholders: home-page event id, video event id, two search terms and moduleid. The
	 * category left join lets a video match on a category name while still returning uncategorised
	 * videos.
	 */
	private static final String VIDEO = "SELECT DISTINCT video_id as _id, listing_menu_title AS header, event_video_masters.fk_feature_id AS moduleid, video_title  AS title, "
			+ "'' AS subtitle, 'DUMMY'  AS description, video_screen AS image, event_video_masters.created, 6 AS main_feature_id FROM event_video_masters "
			+ " LEFT JOIN event_other_category_connection ON row_id = video_id AND event_other_category_connection.status != 'I' LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id "+JOIN_PRIVATE_MODULE+JOIN_EVENT_HOME_PAGE_2+"WHERE event_video_masters.fk_event_id = ? AND "
			+"(video_title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_video_masters.status = 'A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND moduleid = ? ORDER BY hp.sort_order, title COLLATE NOCASE";
	/**
	 * Same five-placeholder layout as VIDEO. Only materials with show_in_section = 'Y' are
	 * returned.
	 */
	private static final String DOCUMENT = "SELECT DISTINCT material_id as _id, listing_menu_title AS header, event_materials.fk_feature_id AS moduleid, title, '' AS subtitle, "
			+ "null AS description,  null AS image, event_materials.modified AS created_date, 11 AS main_feature_id FROM event_materials  " 
			+ "LEFT JOIN event_other_category_connection ON row_id = material_id AND event_other_category_connection.status != 'I' " +
			"LEFT JOIN event_other_categories ON other_category_id = fk_other_category_id "+JOIN_EVENT_HOME_PAGE_2+JOIN_PRIVATE_MODULE+
			"WHERE event_materials.fk_event_id = ? AND (title LIKE ? OR event_other_categories.category_name LIKE ?) AND event_materials.status='A' AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND show_in_section = 'Y' AND moduleid = ?  "+ 
			" ORDER BY hp.sort_order, title COLLATE NOCASE";
	/**
	 * Eight placeholders: home-page, aux and people event ids, four search terms and moduleid.
	 * TRIM removes the leading space left when salutation is null.
	 */
	public static final String SPEAKERS = "SELECT DISTINCT person_id AS _id, listing_menu_title AS header, event_people.fk_feature_id AS moduleid, "
			+ "TRIM(CASE WHEN event_people.salutation IS NULL THEN '' ELSE event_people.salutation END || ' ' || first_name || ' ' || last_name) AS title, "
			+ "job_title AS subtitle, company_name AS description, person_image AS image, 'DUMMY' AS is_connected, 4 AS main_feature_id "
			+ "FROM event_people "+JOIN_PRIVATE_MODULE+JOIN_EVENT_HOME_PAGE_2+JOIN_SMALL_AUX+
			"WHERE event_people.fk_event_id = ? AND event_people.status = 'A'  AND (title LIKE ? OR esad.value LIKE ? OR job_title LIKE ? OR company_name LIKE ?)  AND (app_user.connection_id IS NOT NULL OR hp.is_private = 0) AND moduleid = ? ORDER BY hp.sort_order, last_name COLLATE NOCASE";
	/**
	 * Five placeholders: home-page event id, section event id, two search terms and moduleid. This
	 * query has no private-module check.
	 */
	private static final String CMS = "SELECT DISTINCT section_id as _id, listing_menu_title AS header, cms_sections.fk_feature_id AS moduleid, section_title AS title, '' AS subtitle, "
			+ "null AS description, icon_image AS image, cms_sections.modified AS created_date, 24 AS main_feature_id FROM cms_sections "
			+"JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? "
			+ "LEFT JOIN event_about_icons ON about_icon_id = fk_section_icon_id "
			+ "WHERE cms_sections.fk_event_id=? AND (title LIKE ? OR description LIKE ?) AND cms_sections.status='A' AND moduleid = ? ORDER BY cms_sections.sort_order, title COLLATE NOCASE";
	/**
	 * Only four placeholders, because there is no moduleid filter. The moduleid column is the
	 * constant 18.
	 */
	private static final String ABOUT_INFO = "SELECT DISTINCT about_section_id as _id, listing_menu_title AS header, 18 AS moduleid, about_title AS title, '' AS subtitle, "
			+ "null AS description, icon_image AS image, event_about_sections.modified AS created_date, 18 AS main_feature_id FROM event_about_sections "
			+"JOIN event_home_page hp ON hp.fk_feature_id = moduleid AND hp.status = 'A' AND hp.fk_event_id=? "
			+ "LEFT JOIN event_about_icons ON about_icon_id = fk_about_icon_id "
			+ "WHERE event_about_sections.fk_event_id=? AND (title LIKE ? OR description LIKE ?) AND event_about_sections.status='A' ORDER BY event_about_sections.sort_order, title COLLATE NOCASE";
	/**
	 * Returns null when the bundle is null, when no module matches, when the search text is empty,
	 * or when an exception occurs. Otherwise it returns a loader that has not been started.
	 */
	static SQLiteCursorLoader getSearchCursor(Context context,Bundle bundle) {
		
		SQLiteCursorLoader cursorLoader = null;
		// Kept parallel to searchQueries: the array at index i binds the placeholders of query i
		// in order, so an insertion into one list needs the same insertion into the other.
		ArrayList<Object> searchParam = new ArrayList<Object>();
		ArrayList<String> searchQueries = new ArrayList<String>();
		String eventId = EventEdgeApplication.EVENT_ID;
		try {
			if (bundle != null) {
			String searchKeyTxt;
			if (bundle.containsKey("searchText")) {
				// For example, "ab" becomes "%ab%", which has length 4.
				searchKeyTxt = "%"+bundle.getString("searchText")+"%";
				} else {
				// A missing key gives "%%", whose length of 2 fails the check below, so no loader
				// is built.
				searchKeyTxt = "%%";
				}
			
			ArrayList<ModuleVO> menuList  = DashBoardDAO.getDashboardIcons();
			if (menuList != null && menuList.size() > 0) {
				for (ModuleVO menuObj : menuList) {
					// Agenda also needs hasFeatureOrExtra(1) to be true, unlike the other
					// features.
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 1 && CommonsDAO.hasFeatureOrExtra(1)) {
						// _isSpeakerLoggedIn_ is replaced by the extra visibility condition for a logged-in speaker
						searchQueries.add(AGENDA.replace("_isSpeakerLoggedIn_", (EventEdgeApplication.SPEAKER_ID_LOGGEDIN>0)?CommonsDAO.getSpeakerLoggedInConditionForAgenda():""));
						// The three event ids fill the hp, esa and agenda placeholders in the
						// order they appear in AGENDA.
						searchParam.add(new String[] {eventId,eventId,eventId,searchKeyTxt,searchKeyTxt, searchKeyTxt});
					}
					if (CommonsDAO.is(menuObj.getFk_feature_id())==4) {
						searchQueries.add(SPEAKERS);
						// The last element is the module's own feature id, so each speakers module
						// on the dashboard searches only its own rows.
						searchParam.add((Object)new String[]{eventId,eventId,eventId,searchKeyTxt,searchKeyTxt, searchKeyTxt, searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
					}
					if (CommonsDAO.is(menuObj.getFk_feature_id())==26) {
						// When show_profile_before_login is on, only statuses 'D' and 'I' are
						// excluded; otherwise 'R' is excluded as well. The token contains no regex
						// metacharacters, so replaceAll acts as a literal replace here.
						searchQueries.add(ATTENDEES.replaceAll(":_status", ((EventSettings.getBoolean("show_profile_before_login", eventId))?"'D', 'I'":"'D', 'I', 'R'")));
						searchParam.add((Object)new String[]{String.valueOf(menuObj.getFk_feature_id()), eventId, eventId,searchKeyTxt,searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
					}
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 8) {
						searchQueries.add(EXHIBITOR);
							// The leading "8" binds the category subquery's feature id to 8,
							// whatever this module's feature id is. The trailing element binds the
							// moduleid filter.
							searchParam.add((Object)new String[]{String.valueOf(8), eventId,eventId,eventId, eventId, searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt,searchKeyTxt,searchKeyTxt,searchKeyTxt, searchKeyTxt, searchKeyTxt, searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
						}
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 6) {
						searchQueries.add(VIDEO);
							// The order follows VIDEO: two event ids, the search term twice, then
							// moduleid.
							searchParam.add((Object)new String[]{eventId, eventId,searchKeyTxt, searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
						}
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 11) {
						searchQueries.add(DOCUMENT);
							// The order follows DOCUMENT, which has the same layout as VIDEO.
							searchParam.add((Object)new String[]{eventId, eventId,searchKeyTxt, searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
						}
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 24) {
						searchQueries.add(CMS);
						// Two event ids, two search terms for title and description, then
						// moduleid.
						searchParam.add((Object)new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID ,searchKeyTxt,searchKeyTxt, String.valueOf(menuObj.getFk_feature_id())});
						}
					if (CommonsDAO.is(menuObj.getFk_feature_id())== 18) {
						searchQueries.add(ABOUT_INFO);
						// No moduleid is appended, because ABOUT_INFO has only four placeholders.
						searchParam.add((Object)new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID ,searchKeyTxt,searchKeyTxt});
						}
				}
			}
			 // A length above 2 means at least one character was typed: "a" becomes "%a%", which
			 // has length 3 and passes.
			 if (searchKeyTxt.length() > 2 && searchQueries.size()>0) {
				// The loader gets both parallel lists. The raw cast lets the list of Object arrays
				// pass as the loader's parameter type.
				cursorLoader = new SQLiteCursorLoader(
						context,
						DatabaseUtil.getmOpenHelper(),
						searchQueries,
						(ArrayList) searchParam);
			}
			}
		} catch (Exception e) {
			// The exception is swallowed, so callers see only the null return when it happens
			// before the loader is built.
			e.printStackTrace();
		}
		
		return cursorLoader;
	}
 
}
