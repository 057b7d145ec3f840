/*
 * Builds SQLite cursor loaders over the event's local database for the pod feature. They cover
 * table agendas, either all of them or only those a given attendee sits at, and the attendees of
 * one table or of a name search. Attendee queries are put together from fixed pieces: a base
 * select, then a profile-status filter chosen by the "show_profile_before_login" event setting,
 * then a tail holding the searchable filter and ORDER BY. The pieces must be appended in that
 * order. getMyAttendeeVO builds, for the logged-in profile, the same value object the detail
 * screens pass around.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.loader.content.Loader;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

public abstract class PodDAO {

	/***
	 * Get table agenda list for an attendee
	 */
	private static final String SELECT_POD_LIST_BY_ATTENDEE = "SELECT agenda_id as _id, agenda_title, location_name,start_time,"
			+ " end_time,table_num,"
			+ "strftime('%Y-%m-%d', start_time) AS groupby, table_agendas_id AS table_id FROM event_agendas "
			+ "LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id "
			+ "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND (event_locations.status = 'A' ))  "
			+ "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 "
			+ "JOIN event_table_agendas AS ta ON ta.fk_agenda_id = agenda_id AND ta.status = 'A' "
			+ "JOIN event_table_attendees AS eta ON eta.fk_table_id = table_agendas_id AND eta.fk_profile_id=? AND eta.status = 'A' "
			+ "WHERE event_agendas.status = 'A' "
			+ " AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) "
			+ " GROUP BY table_id ORDER BY start_time";

	/***
	 * Get agenda for all
	 */
	private static final String SELECT_POD_LIST_BY_AGENDA = "SELECT agenda_id as _id, agenda_title, location_name,start_time,"
			+ " end_time,table_num,"
			+ "strftime('%Y-%m-%d', start_time) AS groupby, table_agendas_id AS table_id FROM event_agendas "
			+ "LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id "
			+ "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND (event_locations.status = 'A' ))  "
			+ "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 "
			+ "JOIN event_table_agendas AS ta ON ta.fk_agenda_id = agenda_id AND ta.status = 'A' "
			+ "WHERE event_agendas.status ='A' "
			+ " AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) "
			+ " ORDER BY start_time";

	/***
	 * Get table attendee list
	 */

	private static final String GET_POD_LIST = "SELECT profile_id AS _id ,"
			+ "  salutation || ' ' || first_name || ' ' || last_name AS name ,"
			+ " nick_name, picture,  company,  designation FROM acnt_profiles ap "
			+ " LEFT JOIN event_table_attendees ON profile_id = fk_profile_id  WHERE ap.fk_event_id= ? "
			+ " AND fk_table_id = ? ";

	/**
	 * Status filter used when profiles may be shown before login; it excludes statuses D and I.
	 */
	private static final String SELECT_ALL = " AND ap.status NOT IN ('D', 'I')    ";

	/**
	 * Filter for the other case, which also excludes status R.
	 */
	private static final String SELECT_ACTIVE_ONLY = " AND ap.status NOT IN ('D', 'I', 'R')   ";

	/**
	 * Must be appended last because it ends with ORDER BY; last names sort case-insensitively.
	 */
	private static final String GET_POD_LIST_1 = 
			"  AND ap.searchable = 'Y' ORDER BY last_name COLLATE NOCASE ";

	/**
	 * Search attendees by name, company or designation
	 */
	private static final String SEARCH_POD_ATTENDTEE = "SELECT profile_id AS _id ,  salutation || ' ' || "
			+ "first_name || ' ' || last_name AS name , nick_name, picture, "
			+ "company, designation "
			+ "FROM acnt_profiles ap "
			+ "WHERE ap.fk_event_id= ? ";
	
	
	/**
	 * Each of the four LIKE placeholders is bound to the same pattern, so a match in first name,
	 * last name, company or designation keeps the row.
	 */
	private static final String SEARCH_POD_ATTENDTEE1 = "  AND ap.searchable = 'Y' " +
			"AND (first_name LIKE ? OR last_name LIKE ? OR company LIKE ? OR designation LIKE ? )  "
			+ "ORDER BY last_name COLLATE NOCASE ";

	/**
	 * get the table agenda list
	 * 
	 * @param context
	 *            {@link Context}
	 * @param args
	 *            {@link Bundle}
	 * @return cursor loader for table agendas
	 */
	public static Loader<Cursor> getSessionList(Context context, Bundle args) {
		try {
			// Only the key's presence matters. A null args or a missing key falls through to the
			// all-agendas query, which has no bind values. In both branches _isSpeakerLoggedIn_
			// becomes the CommonsDAO condition when SPEAKER_ID_LOGGEDIN is above zero, or an empty
			// string otherwise.
			if (args != null && args.containsKey("arg_attendee_id")) {
				// Table agenda list for a particular attendee
				
				String agendaQuery = SELECT_POD_LIST_BY_ATTENDEE.replace("_isSpeakerLoggedIn_",
								(EventEdgeApplication.SPEAKER_ID_LOGGEDIN>0?CommonsDAO.getSpeakerLoggedInConditionForAgenda():""));
				
				
				// The one bind value fills eta.fk_profile_id, so only tables where this profile is
				// an active attendee join in, and GROUP BY table_id leaves one row per table. In
				// both queries a private agenda passes only through an active app_user row with a
				// connection_id, or through the speaker condition. agenda_id is returned as _id
				// for cursor adapters, and groupby is the YYYY-MM-DD part of start_time.
				return new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(),
						agendaQuery,
						new String[] { args.getString("arg_attendee_id") });
			} else {
				// Table agenda list for all
				
				String agendaQuery = SELECT_POD_LIST_BY_AGENDA.replace("_isSpeakerLoggedIn_",
						(EventEdgeApplication.SPEAKER_ID_LOGGEDIN>0?CommonsDAO.getSpeakerLoggedInConditionForAgenda():""));
				
				return new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(),
						agendaQuery,
						null);
			}
		} catch (Exception e) {
			// Any failure while building the loader is only printed, and the method then returns
			// null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get table attendee list.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param args
	 *            {@link Bundle}
	 * @return {@link SQLiteCursorLoader}
	 */
	public static SQLiteCursorLoader getAttendeesListCursor(Context context,
			Bundle args) {
		
		StringBuffer buffer = new StringBuffer();
		try {
			// The table-id case wins when both keys are present.
			if (args.containsKey(PodDetailsListFragment.ARG_TABLE_ID)) {
				
				buffer.append(GET_POD_LIST);
				
				boolean showProfileWOLogin = EventSettings
						.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID);
				if (showProfileWOLogin) {
					buffer.append(SELECT_ALL);
				} else {
					buffer.append(SELECT_ACTIVE_ONLY);
				}
				buffer.append(GET_POD_LIST_1);

				return new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(), buffer.toString(),
						new String[] { EventEdgeApplication.EVENT_ID, args.getString(PodDetailsListFragment.ARG_TABLE_ID)});
				
			} else if(args.containsKey("searchText")){
				// This is a fresh buffer, so only the search pieces end up in it.
				buffer = new StringBuffer();
				buffer.append(SEARCH_POD_ATTENDTEE);
				boolean showProfileWOLogin = EventSettings
						.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID);
				if (showProfileWOLogin) {
					buffer.append(SELECT_ALL);
				} else {
					buffer.append(SELECT_ACTIVE_ONLY);
				}
				buffer.append(SEARCH_POD_ATTENDTEE1);
				
				// Empty or missing search text keeps this fixed literal rather than a pattern that
				// matches every row. Otherwise the text is wrapped in % so it matches anywhere,
				// e.g. "ann" becomes "%ann%".
				String name = "%<>%";
				if(!TextUtils.isEmpty(args.getString("searchText"))){
					name = "%"+args.getString("searchText")+"%";
				}
				
				// Bind order follows the placeholders: the event id first, then the pattern four
				// times.
				return new SQLiteCursorLoader(context,
						DatabaseUtil.getmOpenHelper(),
						buffer.toString(),
						new String[] { EventEdgeApplication.EVENT_ID, name, name, name, name });
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached when args holds neither key, or after an exception.
		return null;
	}
	
	/**
	 * Get a attendee vo for current loggedin attendee
	 * @return
	 * {@link PodDetailsListFragment.PodAttendeeVO}
	 */
	public static PodDetailsListFragment.PodAttendeeVO getMyAttendeeVO() {
		// The result stays null when no basic profile is stored.
		ProfileVO vo = ProfileDAO.getBasicProfile();
		PodDetailsListFragment.PodAttendeeVO attendee = null;
		if (vo != null) {
			attendee = new PodDetailsListFragment.PodAttendeeVO();
			// The id comes from the application's logged-in profile id, not from the ProfileVO.
			attendee.id = EventEdgeApplication.PROFILE_ID;
			// trim drops the joining space when one part is empty, e.g. "Ann" and "" give "Ann".
			attendee.name = (vo.getFirstName() + " " + vo.getLastName()).trim();
			attendee.company = vo.getCompany();
			attendee.job = vo.getDesignation();
			attendee.picture = vo.getPicture();
		}
		return attendee;
	}
}
