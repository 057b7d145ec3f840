/*
 * Mirrors server event data into the local SQLCipher event_master table and per-event preferences,
 * and reads it back for the event list and login screens. fetchAndSaveEvents pulls the event list
 * through AccountsAPI, upserts it with insertEvents, then sets has_access flags and stores login
 * texts, sort order, error messages and app strings. fetchAndSaveLoginSettings stores one event's
 * login texts, logo and color as preferences keyed by that event id; getEventLogo,
 * getEventLoginText and getEventLoginPinText check those preferences before the table. getEvents
 * builds a parameterized query for a cursor loader, and the single-value getters return null when
 * no row matches or a failure is caught. The static EventEdgeApplication.EVENT_ID and appLoginType
 * fields decide the current event and how access flags are set.
 */
package com.ralnevel.android.eventedge.events;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 *  Data Access Object for Event
 * 
 */

public abstract class EventDAO
{
	/**
	 * The 20 placeholders follow the column order here, and insertEvents binds JSON fields by
	 * these same positions, so a new column must be added to both lists in step. Rows that clash
	 * on a unique key are replaced rather than duplicated.
	 */
	private static final String INSERT_EVENT = "INSERT OR REPLACE into event_master (event_id,event_name,start_date,end_date,location,event_logo,analytics_key,modified,status," +
			"login_type,icon, snow_shoe, searchable_for_profile,is_public,login_text,pin_text,supported_langs,show_on_eventlist,searchable,event_code) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
	
	/**
	 * The two CASE placeholders both take the current date: running_now is 0 when the event ended
	 * before it, 1 when it falls between start and end, and 2 otherwise. The comparisons are text
	 * comparisons against the YYYY-MM-DD output of date(), so the bound date needs that layout.
	 * Only active events that are public or marked accessible are listed.
	 */
	private static final String GET_EVENT_LIST = "SELECT event_id AS _id, event_name, icon, location,start_date,end_date, " +
			"CASE WHEN date(end_date) < ? THEN 0 " +	//for event completed
			"WHEN ? BETWEEN date(start_date) AND date(end_date) THEN 1 " +			//for event running now
			"ELSE 2 END AS running_now, " +
			"login_type " +
			" FROM event_master WHERE status = 'A' AND (is_public = 1 OR (is_public = 0 AND has_access = 1)) ";
	
	/**
	 * Events hidden from the list (show_on_eventlist = 0) match only on an exact, case-insensitive
	 * event code. Hidden ones with searchable = 0 are otherwise dropped, and everything else
	 * matches on name, location or code with LIKE. The tokens are turned into ? before use, giving
	 * one code parameter followed by three LIKE parameters.
	 */
	private static final String WHERE_WITH_SEARCH_EVENT = " AND " +
			" CASE " +
			" WHEN (show_on_eventlist = 0 AND (searchable = 0 OR searchable = 1) AND event_code = #@EVENT_CODE@# COLLATE NOCASE) THEN 1" +
			" WHEN (show_on_eventlist = 0 AND searchable = 0) THEN 0" +
			" WHEN (show_on_eventlist = 0 OR show_on_eventlist = 1) AND (event_name LIKE #@EVENT_SEARCH@# OR location LIKE #@EVENT_SEARCH@# OR event_code LIKE #@EVENT_SEARCH@# COLLATE NOCASE) THEN 1" +
			" ELSE 0" +
			" END";
	private static final String WHERE_WITHOUT_SEARCH_EVENT = " AND show_on_eventlist = 1 ";
	
	/**
	 * Markers inside WHERE_WITH_SEARCH_EVENT that getEvents replaces with ? placeholders. They
	 * contain no regex metacharacters, so replaceAll treats them literally.
	 */
	private static final String EVENT_CODE_SEARCH = "#@EVENT_CODE@#";
	private static final String EVENT_SEARCH = "#@EVENT_SEARCH@#";
	/**
	 * The upcoming filter keeps events whose end date is today or later, so running events appear
	 * under Upcoming rather than Past.
	 */
	private static final String WHERE_EVENT_UPCOMING = " AND date(end_date) >= ? ";
	private static final String WHERE_EVENT_PAST = " AND date(end_date) < ? ";
	
	static final String IS_EVENT_EXIST = "SELECT COUNT(event_id) FROM event_master WHERE event_id=? AND status='A'";
	private static final String GET_EVENT_NAME = "SELECT event_name FROM event_master WHERE event_id=?";
	private static final String GET_EVENT_LOGO = "SELECT event_logo FROM event_master WHERE event_id=?";
	private static final String GET_EVENT_ICON = "SELECT icon FROM event_master WHERE event_id=?";
	private static final String GET_SUPPORTED_LANGUAGE = "SELECT supported_langs FROM event_master WHERE event_id=?";
	private static final String GET_ANALYTIC_KEY = "SELECT analytics_key FROM event_master WHERE event_id=?";
	private static final String GET_EVENT_LOGIN_TYPE = "SELECT login_type FROM event_master WHERE event_id=?";
	private static final String GET_EMAIL_ADDRESS = "SELECT pref_value FROM event_preferences WHERE pref_name = ? LIMIT 1";
	private static final String GET_EVENT_LOGIN_TEXT = "SELECT login_text FROM event_master WHERE event_id=?";
	private static final String GET_EVENT_LOGIN_PIN_TEXT = "SELECT pin_text FROM event_master WHERE event_id=?";
	private static final String GET_EVENT_FEATURE = "SELECT * FROM event_master WHERE event_id = ?";
	private static final String GET_CURRENT_EVENT_DATE = "SELECT start_date from event_master where event_id = ? AND status = 'A' ";
	
	/**
	 * The IN list is appended at run time as a parenthesised group of placeholders by
	 * updateHasAccessOfEvents.
	 */
	private static final String UPDATE_EVENT_HAS_ACCESS = "UPDATE event_master SET has_access = 1 WHERE event_id IN ";
	private static final String SET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 1";
	private static final String RESET_EVET_HAS_ACCESS = "UPDATE event_master SET has_access = 0";

	/**
	 * Parameters are collected in the order their ? appears in the final SQL. For the search
	 * "expo" with Upcoming, the arguments are [date, date, "expo", "%expo%", "%expo%", "%expo%",
	 * date], seven in all.
	 */
	static SQLiteCursorLoader getEvents( Context context, Bundle bundle ) {
		EventListFragment.EventTime eventTime = (EventListFragment.EventTime) bundle.getSerializable( EventListFragment.ARG_EVENT_TIME );
		List<String> selectionArgs = new ArrayList<String>();
		String eventSearch = "";
		int sortValue = 0;
		// A missing search key leaves the search empty, which lists only events shown on the list.
		// A missing sort key leaves sort 0, by date.
		if (null != bundle)	{
			if (bundle.containsKey("extra_search"))	{
				eventSearch = bundle.getString("extra_search").trim();
			}	// If
			if (bundle.containsKey("extra_sort"))	{
				sortValue = bundle.getInt("extra_sort");
			}	// If
		}	// If
		StringBuilder sqlQuery = new StringBuilder( GET_EVENT_LIST );
		
		// Put current date for finding Running Now and completed
		String currentDate = null;
		try	{
			// With a current event selected, "today" is taken from
			// ScheduleDAO.getEventCurrentDate; otherwise the device date is used.
			if (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID)) {
				Date eventDate = ScheduleDAO.getEventCurrentDate();
				currentDate = ScheduleDateUtil.getSimpleDate(eventDate);
			}
			else {
				currentDate = ScheduleDateUtil.getSimpleDate(new Date());
			}
		}	// try
		catch (ParseException e) {
			e.printStackTrace();
			// Fall back to the device date when the event's current date cannot be read.
			try	{
				// If this fallback also throws, currentDate stays null and is still bound to every
				// date placeholder.
				currentDate = ScheduleDateUtil.getSimpleDate(new Date());
			}	// try
			catch (Exception ex) {
				ex.printStackTrace();
			}	// catch
		}	// catch
		
		// Both placeholders in the running_now CASE of GET_EVENT_LIST come first in the statement,
		// so they are bound first.
		selectionArgs.add( currentDate );
		selectionArgs.add( currentDate );
		
		// Search, the search text is bound as parameters in the order they appear in the query
		if (!TextUtils.isEmpty(eventSearch))	{
			String searchSql = WHERE_WITH_SEARCH_EVENT; 
			searchSql = searchSql.replaceAll(EVENT_CODE_SEARCH, "?");
			searchSql = searchSql.replaceAll(EVENT_SEARCH, "?");
			sqlQuery.append(searchSql);
			// The exact code goes first because the code placeholder appears before the three
			// search placeholders in WHERE_WITH_SEARCH_EVENT. Wrapping the text in % makes LIKE
			// match it anywhere in the field.
			selectionArgs.add( eventSearch );
			selectionArgs.add( "%" + eventSearch + "%" );
			selectionArgs.add( "%" + eventSearch + "%" );
			selectionArgs.add( "%" + eventSearch + "%" );
		}	// If 
		else	{
			sqlQuery.append(WHERE_WITHOUT_SEARCH_EVENT);
		}	// Else
		
		// Event Type i.e Past or Upcoming
		if ( eventTime == EventListFragment.EventTime.Upcoming ) {
			sqlQuery.append( WHERE_EVENT_UPCOMING );
			selectionArgs.add( currentDate);
		}
		else {
			sqlQuery.append( WHERE_EVENT_PAST );
			selectionArgs.add( currentDate );
		}
		
		//Sorting
		switch(sortValue)	{
			case 0 :	//By date
					if ( eventTime == EventListFragment.EventTime.Upcoming )	{
						sqlQuery.append("ORDER BY start_date");
					}
					else	{
						sqlQuery.append("ORDER BY start_date DESC");
					}
				break;
			case 1:		//By Alphabetical
				sqlQuery.append("ORDER BY event_name COLLATE NOCASE");
				break;
			case 2:	// By places
				// Empty locations and the literal text 'null' are mapped to 'ZZZZZZ' so they sort
				// after real place names.
				sqlQuery.append("ORDER BY CASE WHEN (location = '' OR location = 'null') THEN 'ZZZZZZ' ELSE location END COLLATE NOCASE");
				break;
		}	// Switch	case: sort
		String[] selectionArgsArray = selectionArgs.toArray( new String[ selectionArgs.size() ] );
		return new SQLiteCursorLoader( context,  DatabaseUtil.getmOpenHelper(), sqlQuery.toString(), selectionArgsArray );
	}

	/**
	 * A null or empty array writes nothing and leaves the last-modified marker untouched. Missing
	 * JSON keys bind as the empty string from optString rather than failing. DbException is logged
	 * and swallowed, and the statement is closed in every case.
	 */
	public static void insertEvents(JSONArray eventMastersJson) {
		SQLiteDatabase db = null;
		SQLiteStatement stmt = null;
		try {
			db = DatabaseUtil.getDatabaseInstance();
			if (eventMastersJson != null && eventMastersJson.length() > 0) {
				stmt = db.compileStatement(INSERT_EVENT);
				for (int i = 0; i < eventMastersJson.length(); i++) {
					JSONObject curEvent = eventMastersJson.optJSONObject( i );
					
					stmt.bindString(1, curEvent.optString("event_id"));
					stmt.bindString(2, curEvent.optString("event_name"));
					stmt.bindString(3, curEvent.optString("start_date"));
					stmt.bindString(4, curEvent.optString("end_date"));
					stmt.bindString(5, curEvent.optString("location"));
					stmt.bindString(6, curEvent.optString("event_logo"));
					stmt.bindString(7, curEvent.optString("analytics_key"));
					stmt.bindString(8, curEvent.optString("modified"));
					stmt.bindString(9, curEvent.optString("status"));
					stmt.bindString(10, curEvent.optString("login_type"));
					stmt.bindString(11, curEvent.optString("icon"));
					stmt.bindString(12, curEvent.optString("snow_shoe"));
					stmt.bindString(13, curEvent.optString("searchable_for_profile"));
					stmt.bindString(14, curEvent.optString("is_public"));
					stmt.bindString(15, curEvent.optString("login_text"));
					stmt.bindString(16, curEvent.optString("pin_text"));
					// Square brackets are stripped so a JSON array is stored as a comma list:
					// [1,2] becomes 1,2.
					stmt.bindString(17, curEvent.optString("supported_langs").replaceAll("\\[", "").replaceAll("\\]", ""));
					stmt.bindString(18, curEvent.optString("show_on_eventlist"));
					stmt.bindString(19, curEvent.optString("searchable"));
					stmt.bindString(20, curEvent.optString("event_code"));
					
					stmt.execute();
				}
				
				// Runs only after at least one row has been written, stamping event_master with
				// the same "-1" key that fetchAndSaveEvents uses for its preferences.
				CommonsDAO.updateLastModified("event_master", "-1");
			} // If
		} // try
		catch (DbException e) {
			e.printStackTrace();
        }
		finally {
			DatabaseUtil.closeResource(stmt, null);
		}	// finally
	}	// insertEvents ()
	
	/**
	 * Resetting every row to 0 first means events missing from eventIds lose access. An empty or
	 * null list therefore leaves no event with has_access set.
	 */
	private static void updateHasAccessOfEvents(String eventIds)	{
		try	{
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			
			// Reset hasAccess of all events to 0
			db.execSQL(RESET_EVET_HAS_ACCESS);
			
			if (!TextUtils.isEmpty(eventIds))	{
				// Update hasAccess of given event id's 
				String[] ids = eventIds.split(",");
				StringBuilder placeholders = new StringBuilder();
				Object[] bindArgs = new Object[ids.length];
				for (int i = 0; i < ids.length; i++) {
					String id = ids[i].trim();
					// Each id is trimmed and loses one pair of matching single or double quotes.
					// For "'12', \"15\",18" the statement becomes IN (?,?,?) with the values 12,
					// 15 and 18.
					if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'")) || (id.startsWith("\"") && id.endsWith("\"")))) {
						id = id.substring(1, id.length() - 1);
					}
					bindArgs[i] = id;
					if (i > 0) {
						placeholders.append(',');
					}
					placeholders.append('?');
				}
				db.execSQL(UPDATE_EVENT_HAS_ACCESS + "(" + placeholders + ")", bindArgs);
			}	// If
		}	// try
		catch (Exception e) {
			e.printStackTrace();
		}	// catch
	}	// updateHasAccessOfEvents ()
	
	private static void updateHasAccessOfAllEvents() {
		try {
			SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
			db.execSQL(SET_EVET_HAS_ACCESS);
		}	// try
		catch (Exception e) {
			e.printStackTrace();
		}	// catch
	}	// updateHasAccessOfAllEvents ()
	
	/**
	 * Counts only rows with status 'A', so an event that is stored but inactive is reported as
	 * absent. Returns false on any caught error.
	 */
	public static boolean isEventExist(String eventId) {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(IS_EVENT_EXIST, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return mCursor.getInt(0) > 0 ? true : false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return false;
	}

	/**
	 * Falls back to the application name when the event has no stored name or the name is empty.
	 */
	public static String getEventName(Context context, String eventId) {
        String eventName = getEventName(eventId);
        if (TextUtils.isEmpty(eventName)) {
            eventName = context.getString(R.string.application_name);
        }
		return eventName;
	}
	public static String getEventName(String eventId) {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_NAME, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

	/**
	 * A logo path saved by fetchAndSaveLoginSettings for this event takes priority over the
	 * event_master column.
	 */
	public static String getEventLogo(String eventId) {
		if (TextUtils.isEmpty(eventId)) {
			return null;
		}
		Cursor mCursor = null;
		try {
			String eventLogoImgPath = EventPreferenceUtil.getString("event_logo", eventId);
			if (!TextUtils.isEmpty(eventLogoImgPath)) {
				return eventLogoImgPath;
			}
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_LOGO, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				eventLogoImgPath = mCursor.getString(0);
			}
			return eventLogoImgPath;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

    public static String getEventIcon(String eventId) {
		if (TextUtils.isEmpty(eventId)) {
			return null;
		}
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_ICON, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

	public static String getSupportedLanguage(String eventId) {
		if (TextUtils.isEmpty(eventId)) {
			return null;
		}
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SUPPORTED_LANGUAGE, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

	/**
	 * Function to get analytics key of Event
	 * @param eventId : eventId for which analytics key is to be fetched
	 * @return : Analytics key
	 */
	public static String getAnalyticsKey(String eventId) {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ANALYTIC_KEY, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

	/**
	 * Function to get event login type
	 * @param eventId : event for which login type is to be found
	 * @return : EventLoginType
	 */
	public static Constants.EventLoginType getEventLoginType(String eventId) {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_LOGIN_TYPE, new String[] { eventId });
			if (mCursor.moveToFirst()) {
				return Constants.EventLoginType.values()[mCursor.getInt(0)];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}

	/**
	 * Reads the first user_email entry from the event_preferences table. Returns null when there
	 * is none.
	 */
	static String getEmailAddress() {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EMAIL_ADDRESS, new String[] { "user_email" });
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}
	
	/**
	 * The feature name must be an event_master column, looked up for the current
	 * EventEdgeApplication.EVENT_ID. Only a stored value of 1 counts as available, and a missing
	 * event row gives false.
	 */
	public static boolean isFeatureAvailable(String featureName) {
		Cursor featureCursor = null;
		try {
			featureCursor = DatabaseUtil.getDatabaseInstance().rawQuery(
					GET_EVENT_FEATURE, new String[] { EventEdgeApplication.EVENT_ID });
			if (featureCursor.moveToFirst()) {
				int featureValue = featureCursor
						.getInt(featureCursor.getColumnIndex(featureName));
				return featureValue == 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, featureCursor);
		}
		return false;
	}

	
	/**
	 * A preference saved for this event id wins over the table column. fetchAndSaveEvents saves
	 * its login_text under "-1", not under an event id, so that value is not read here.
	 */
	public static String getEventLoginText( String eventId )	{
		Cursor mCursor = null;
		try {
			String loginText = EventPreferenceUtil.getString( "login_text", eventId );
			if ( !TextUtils.isEmpty( loginText ) ) {
				return loginText;
			}
			
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_LOGIN_TEXT, new String[] { eventId });
			if ( mCursor.moveToFirst() ) {
				loginText = mCursor.getString( 0 );
			}
			return loginText;
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource( null, mCursor );
		}
		return null;
	}
	
	/**
	 * Same lookup order as getEventLoginText: the per-event pin_text preference first, then the
	 * event_master column.
	 */
	public static String getEventLoginPinText( String eventId )	{
		Cursor mCursor = null;
		try {
			String pinText = EventPreferenceUtil.getString( "pin_text", eventId );
			if ( !TextUtils.isEmpty( pinText ) ) {
				return pinText;
			}
			
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_EVENT_LOGIN_PIN_TEXT, new String[] { eventId });
			if ( mCursor.moveToFirst() ) {
				pinText = mCursor.getString( 0 );
			}
			return pinText;
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource( null, mCursor );
		}
		return null;
	}
	
	/**
	 * Returns the server's code field, which is 0 if the request throws JSONRPCException. Any
	 * other exception propagates to the caller. All local writes happen only when the code is 200.
	 */
	public static int fetchAndSaveEvents( String userName ) {
		int responseCode = 0;
		try {
			JSONObject response = AccountsAPI.getEvents( userName );
			responseCode = response.optInt("code");
			if ( responseCode == 200 ) {
				if ( response.length() > 0 ) {
					JSONArray event_master = response.optJSONArray("event_master");
					if ( event_master != null && event_master.length() > 0 ) {
						insertEvents( event_master );
					}	// If
					
					/*
					 * If appLoginType is post then set has_access to 1 for all the events
					 * Else set has_access to 0 for event which are not in the access_event_ids and set 1 for the event in the access_event_ids 
					 */
					if ( EventEdgeApplication.appLoginType == Constants.AppLoginType.Post ) {
						// With Post login, every stored event becomes accessible, and the
						// access_event_ids field is ignored.
						updateHasAccessOfAllEvents();
					}	// If
					else {
						EventPreferenceUtil.savePreference("login_text", response.optString("login_text"), "-1");
						EventPreferenceUtil.savePreference("pin_text", response.optString("pin_text"), "-1");
						EventPreferenceUtil.savePreference("app_logo", response.optString("app_logo"), "-1");
						
						// Without access_event_ids, existing has_access values are left as they
						// were. With the field present, the whole table is reset and then the
						// listed ids are granted.
						if ( response.has("access_event_ids")) {
							updateHasAccessOfEvents( response.optString("access_event_ids") );
						}	// If
					}	// Else
					
					// Falls back to 0 when the response has no sort order. save() persists the
					// value immediately.
					SharedPreferenceUtil.putValue("eventlist_sort_order", response.optInt("eventlist_sort_order", 0));
            		SharedPreferenceUtil.save();
					
					JSONArray eventErrorMessage = response.optJSONArray("event_error_messages");
					if (eventErrorMessage != null && eventErrorMessage.length() > 0) {
						CommonsDAO.insertErrorCode(eventErrorMessage);
					}
					
					JSONArray appStrings = response.optJSONArray("app_strings");
					if (appStrings != null && appStrings.length() > 0) {
						CommonsDAO.insertAppStrings(appStrings);
					}
				}	// If
			}	// If
		} catch ( JSONRPCException e ) {
			e.printStackTrace();
		}
		return responseCode;
	}	// fetchAndSaveEvents ()
	
	/**
	 * The login_type sent depends on appLoginType, where Pre and Post map to different API
	 * constants. Results are stored per eventId so the getters for logo and login texts can read
	 * them back. Failures are only logged, so the previously saved values remain.
	 */
	public static void fetchAndSaveLoginSettings(String eventId, String langId )	{
		JSONObject jsonParameters = AccountsAPI.getEERequestJSONObject(eventId);
		try {
			jsonParameters.put("login_type", EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre ? Constants.Api.SignUp.APP_LOGIN_PRE : Constants.Api.SignUp.APP_LOGIN_POST)
						  .put( "event_id", eventId )
						  .put( "lang_id", langId );
			JSONObject response = AccountsAPI.getResponseFromWebservice( "getLoginSettings", jsonParameters);
			if ( response.optInt("code") == 200 ) {
				if ( response.length() > 0 ) {
					EventPreferenceUtil.savePreference( "login_text", response.optString( "login_text" ), eventId);
					EventPreferenceUtil.savePreference("pin_text", response.optString( "pin_text" ), eventId);
					EventPreferenceUtil.savePreference("event_logo", response.optString( "event_logo" ), eventId);
					EventPreferenceUtil.savePreference("event_color", response.optString( "event_color" ), eventId);
				}	// If
			}	// If
		} catch ( Exception e ) {
			e.printStackTrace();
		}	// catch
	}	// fetchAndSaveLoginSettings ()
	
	/**
	 * Returns the stored start date text of the current event when it is active. Returns null when
	 * EVENT_ID has no active row.
	 */
	public static String getCurrentEventDate() {
		Cursor mCursor = null;
		try {
			mCursor = DatabaseUtil.getDatabaseInstance().rawQuery( GET_CURRENT_EVENT_DATE, new String[] { EventEdgeApplication.EVENT_ID } );
			if (mCursor.moveToFirst()) {
				return mCursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DatabaseUtil.closeResource(null, mCursor);
		}
		return null;
	}
}	// Class : EventDAO
