/*
 * Reads and writes the event schedule in the app's SQLCipher database. It builds the agenda list
 * queries behind the schedule pages, answers per-session questions (my-schedule membership, time
 * clashes, notes, reminders, ratings, sponsors and map pins), and mirrors my-schedule rows into
 * the device calendar. List queries are put together from the SQL fragments below in a fixed
 * order: select columns, joins, WHERE, GROUP BY, ORDER BY. Their bind arrays must follow the order
 * in which the '?' placeholders appear in that text. Most queries carry a visibility predicate
 * whose _isSpeakerLoggedIn_ token is replaced by an extra condition, or by nothing, before they
 * run. "Now" comes from getEventCurrentTime as a 'yyyy-MM-dd HH:mm:ss' string, which compares as
 * text against stored times written in the same layout.
 */
package com.ralnevel.android.eventedge.schedule;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.about.SponsorVO;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DateUtil2;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. The two SimpleDateFormat fields are shared mutable state: their time
 * zone is reset on each call that uses them.
 */
public class ScheduleDAO {

    /**
     * Page key for the extra first page that shows the whole my-schedule list. getSortingList
     * compares the "sorting" extra against it to pick the unfiltered branch.
     */
    private static final String FIRST_PAGE_AS_ALL_ID = "ALL";
    /**
     * Label shown for that first page. It is stored under "value" beside FIRST_PAGE_AS_ALL_ID
     * under "id", the same map shape as the date, location and track pages.
     */
    private static final String FIRST_PAGE_AS_ALL_TAG_VALUE = "All";

    public static final String JOIN_MYSC = " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id";
    public static final String JOIN_AGENDA_LOCATION = " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id";
    /**
     * The _spekaerId_ token is replaced by a numeric speaker id before use. The speaker and status
     * tests sit in the ON clause, so this LEFT JOIN never drops agendas: agendas with no active
     * link for that speaker get NULL columns, and IS_ASSIGNED_TO_SPEAKER turns that into 0.
     */
    private static final String JOIN_AGENDA_PEOPLE = " LEFT JOIN event_agenda_people ON event_agendas.agenda_id = event_agenda_people.fk_agenda_id AND event_agenda_people.fk_person_id = _spekaerId_ AND event_agenda_people.status = 'A' ";
    
    public static final String JOIN_AGENDA_APP_USER = " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";

    public static final String JOIN_AGENDA_CATEGORIES = " LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id";
    public static final String JOIN_LOCATION = " LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' )";
    public static final String JOIN_CATEGORIES = " LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' ) ";

    private static final String GROUP_BY = " GROUP BY agenda_id ";
    /**
     * groupby is the first sort key, so every row of one section stays together. Inside a section,
     * rows sort by start time and then by title.
     */
    private static final String ORDER_BY = " ORDER BY groupby, start_time, agenda_title";
    /**
     * Grouping on both columns gives one row per category per agenda. An agenda tagged with two
     * categories therefore shows up in both category sections of the search list.
     */
    private static final String GROUP_BY_CATEGORY = " GROUP BY  groupby, agenda_id ";
    /**
     * date() strips the time of day from start_time, so the bound value must be the bare
     * 'yyyy-MM-dd' day string that getDateList stores as a page id.
     */
    private static final String WHERE_BY_DATE = " WHERE date(start_time)= ? ";
    private static final String WHERE_BY_LOCATION = " WHERE location_id= ? ";
    private static final String WHERE_BY_PREVIOUS = " WHERE end_time < ? ";
    private static final String WHERE_ON_MY_SCHEDULE = " AND on_schedule = 1 ";
    private static final String WHERE_ALL_ON_MY_SCHEDULE = " WHERE on_schedule = 1 ";
    private static final String WHERE_BY_TRACK_OR_CATEGORY1 = " WHERE fk_category_id = ? ";
    /**
     * Repeats the agenda-to-category link as a WHERE condition. It is appended right after
     * WHERE_BY_TRACK_OR_CATEGORY1 and depends on the category joins being present.
     */
    private static final String WHERE_BY_TRACK_OR_CATEGORY2 = " AND agenda_id=event_agenda_categories.fk_agenda_id ";

    private static final String WHERE_BY_UPCOMING = " WHERE ? < start_time ";
    /**
     * Bound arguments arrive as text, while is_happening is a BETWEEN result with no type
     * affinity. SQLite does not convert between the two when comparing, so without the CAST the
     * text '1' would never equal the integer 1.
     */
    private static final String WHERE_BY_HAPPENING_NOW = " WHERE is_happening = CAST(? AS INTEGER) ";

    /**
     * Section key for time sorting: the start day in 'yyyy-MM-dd' form. Because every day string
     * has the same fixed width, ordering by it is also ordering by day.
     */
    private static final String GET_TIME_GROUP_BY = " ,strftime('%Y-%m-%d', start_time) as groupby ";
    /**
     * Sessions with no active location get the placeholder group '~~~~~~~~~'. '~' comes after
     * ASCII letters and digits in SQLite's default binary collation, so ORDER BY groupby places
     * that section after the named locations.
     */
    private static final String GET_LOCATION_GROUP_BY = " ,CASE WHEN (SELECT COUNT(*) FROM   event_locations a, event_agenda_locations AS b WHERE agenda_id = b.fk_agenda_id AND a.location_id = b.fk_location_id AND a.status IS NOT 'I') > 0  THEN location_name ELSE '~~~~~~~~~' END AS groupby ";
    private static final String GET_CATEGORY_GROUP_BY = " ,CASE WHEN (SELECT COUNT(*) FROM   event_categories a, event_agenda_categories AS b WHERE agenda_id = b.fk_agenda_id AND a.category_id = b.fk_category_id AND a.status IS NOT 'I') > 0  THEN category_name ELSE '~~~~~~~~~' END AS groupby ";
    /**
     * Both placeholders take the same current time. Example with now = 10:30: a session ending at
     * 10:00 gives 0 (past), one running 10:00–11:00 gives 1 (happening), and one starting at 11:00
     * gives 2 (upcoming).
     */
    private static final String GET_HAPPENING_GROUP_BY = " ,CASE WHEN end_time < ? THEN 0 WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 2 END as groupby ";
    private static final String IS_ASSIGNED_TO_SPEAKER = " ,event_agenda_people.event_agenda_person_id IS NOT NULL AS isAssignedToSpeaker ";
    /**
     * Base select for the list loaders. It has two placeholders in this order: the event id for
     * the colour subquery, then the current time for is_happening. The '#' token must be replaced
     * (by a category filter or by nothing) before the text is valid SQL. The scalar subquery takes
     * its first row, so the colour comes from the first category by case-insensitive name.
     */
    private static String GET_AGENDA_LIST_NEW1="SELECT agenda_id as _id,location_name,agenda_title,start_time, " +
            " (SELECT category_color_code FROM event_agenda_categories eac, event_categories ec WHERE ec.category_id = eac.fk_category_id AND eac.fk_agenda_id = agenda_id AND ec.fk_event_id = ? AND ec.status = 'A' AND eac.status = 'A' # ORDER BY category_name COLLATE NOCASE) " +
            "AS category_color_code ,end_time, (? BETWEEN start_time AND end_time) AS is_happening, myschedule_id IS NOT NULL AS on_schedule,featured,show_broadcast,broadcast_link,broadcast_view_link ";

    /**
     * FROM clause with the location, my-schedule and app_user joins. Rows that match none of them
     * still appear with NULLs, which is why on_schedule becomes 0 when myschedule_id is NULL.
     */
    private static final String GET_AGENDA_LIST_NEW2 = " FROM event_agendas  LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
            "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' ) " +
            "LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id " +
            "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " ;

    /**
     * Reminder candidates are my-schedule rows whose shouldRemind is '1', filtered by the same
     * visibility predicate as the lists. There is one bound argument, the event id.
     */
    private static final String GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL = "SELECT agenda_id as _id,agenda_title,start_time,event_agendas.fk_event_id " +
            "FROM event_agendas JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id AND MS.shouldRemind='1' " +
            " LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " +
            " WHERE event_agendas.status='A' AND event_agendas.fk_event_id=?  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)  GROUP BY agenda_id ORDER BY start_time";

    /**
     * Starts with AND, so it must follow a fragment that already opened a WHERE clause. It adds
     * exactly one placeholder, for the event id.
     */
    private static final String WHERE_STATUS_EVENT_USER = " AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ?  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ";

    /**
     * Keeps only sessions whose broadcast is switched on and whose view link is neither NULL nor
     * empty.
     */
    private static final String WHERE_BROADCAST_LIVE = " AND event_agendas.show_broadcast = 1 AND event_agendas.broadcast_view_link != '' AND event_agendas.broadcast_view_link IS NOT NULL ";

    // search agenda query
    private static final String WHERE_AGENDA_SEARCH = " WHERE (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? ) ";
    /**
     * The search text is inlined rather than bound: every '_searchstring_' is replaced with the
     * wrapped text, so callers must double any single quotes first. Inlining adds no placeholder,
     * so a branch's argument array is the same with or without search.
     */
    public static final String WHERE_AGENDA_SEARCH_NEW = " AND (agenda_title LIKE '_searchstring_' OR location_name LIKE '_searchstring_' OR esad.value LIKE '_searchstring_' ) ";

    private static final String GET_SCHEDULE_DETAIL = "SELECT agenda_title, start_time, end_time FROM event_agendas WHERE agenda_id = ? AND status = 'A'  ";
    private static final String GET_SPONSOR_FOR_SCHEDULE = "SELECT sponsor_logo, sponsor_link, sponsor_id,sponsor_name  FROM event_sponsors LEFT JOIN event_agenda_sponsors ON fk_sponsor_id = sponsor_id WHERE fk_agenda_id = ? AND event_sponsors.status='A' ORDER BY sponsor_order";
    private static final String GET_SPONSER_DETAIL = "SELECT sponsor_id, sponsor_name, sponsor_link,sponsor_phone,sponsor_email,fk_feature_id FROM event_sponsors WHERE sponsor_id = ?";

    private static final String GETNOTES = "SELECT note from t_notes where fk_session_id =? ";
    /**
     * INSERT OR REPLACE overwrites an existing row only when it conflicts on a unique or primary
     * key of t_notes. Otherwise it adds a new row.
     */
    private static final String INSERTNOTES = "insert or replace into t_notes (note,fk_session_id, fk_event_id) values(?, ?, ?)";

    /**
     * Both formatters produce the database datetime layout. Callers set the zone right before each
     * format, and SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    private static SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Lists each distinct start day among visible, active sessions of the event. The days feed the
     * time-sorted pager.
     */
    private static final String GET_DIST_DATES = "SELECT DISTINCT strftime('%Y-%m-%d', start_time) FROM event_agendas " +
            "  LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 "+
            "WHERE event_agendas.status = 'A'  AND  event_agendas.fk_event_id = ?  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) order by start_time";

    /**
     * My-schedule variant of the day list. It joins t_my_schedule and omits the visibility
     * predicate.
     */
    private static final String GET_MYSC_DIST_DATES = "select distinct strftime('%Y-%m-%d', start_time) from event_agendas JOIN t_my_schedule ON agenda_id = fk_agenda_id WHERE event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ? order by start_time" ;

    private static final String GET_MYSC_DIST_LOCS = " JOIN t_my_schedule ON t_my_schedule.fk_agenda_id = event_agendas.agenda_id AND t_my_schedule.fk_event_id = ? ";
    /**
     * Opens an IN (...) subquery that GET_DIST_LOCS_WHERE closes. Its three placeholders are the
     * event id, the app_user feature id and the event id again. GET_MYSC_DIST_LOCS, when used, has
     * to be appended between the two pieces.
     */
    private static final String GET_DIST_LOCS = "SELECT DISTINCT location_id, location_name FROM event_locations WHERE location_id IN " +
            "(SELECT fk_location_id  FROM event_agenda_locations LEFT JOIN event_agendas ON  event_agenda_locations.fk_agenda_id = event_agendas.agenda_id AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? " +
            "LEFT JOIN app_user ON app_user.record_id = event_agendas.agenda_id AND  app_user.feature_id = ? AND app_user.status = 'A' AND app_user.fk_event_id = ? ";
    /**
     * Closing part of the location query. It carries the _isSpeakerLoggedIn_ token and the
     * parenthesis that ends the IN subquery.
     */
    private static final String GET_DIST_LOCS_WHERE = " WHERE  (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)  AND event_agenda_locations.status = 'A') " +
            "ORDER BY location_name COLLATE NOCASE";

    private static final String GET_MYSC_DIST_TRACKS = " JOIN t_my_schedule ON t_my_schedule.fk_agenda_id = event_agendas.agenda_id AND t_my_schedule.fk_event_id = ? ";
    /**
     * Same structure as the location query, for categories: it opens an IN subquery with three
     * placeholders, which GET_DIST_TRACKS_WHERE closes. The optional my-schedule join goes between
     * them.
     */
    private static final String GET_DIST_TRACKS = "SELECT category_id,category_name,category_color_code from event_categories WHERE category_id IN (SELECT fk_category_id " +
            "FROM event_agenda_categories LEFT JOIN event_agendas ON  event_agenda_categories.fk_agenda_id = event_agendas.agenda_id AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ? " +
            " LEFT JOIN app_user ON app_user.record_id = event_agendas.agenda_id AND  app_user.feature_id = ? AND app_user.status = 'A' AND app_user.fk_event_id = ? ";
    private static final String GET_DIST_TRACKS_WHERE = " WHERE  (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ) " +
            "ORDER BY category_name COLLATE NOCASE";

    /**
     * Finds the first active map (lowest sort_order) that holds a pin for the given row and
     * feature, restricted to maps with show_in_exhibitor = 0.
     */
    private static final String GET_INTERACTIVE_MAP_FOR_SCHEDULE = "SELECT emp.map_pin_id, em.map_id, emp.fk_feature_id, em.show_in_exhibitor, em.fk_feature_id " +
            "FROM event_maps em " +
            "JOIN event_map_pin_connections empc ON empc.fk_map_id = em.map_id " +
            "JOIN event_map_pins emp ON emp.map_pin_id = empc.fk_map_pin_id " +
            "WHERE emp.row_id = ? AND emp.fk_feature_id = ? AND em.status = 'A' AND em.show_in_exhibitor = 0 " +
            "ORDER BY em.sort_order LIMIT 1";
    private static final String CHECK_IN_TO_AGENDA = "UPDATE event_agendas SET checked_in = 1 WHERE agenda_id = ?" ;
    private static final String INSERT_TO_MYCHECK_IN = "INSERT OR REPLACE into event_check_in (agenda_checkIn_id,checkIn_type,modified) VALUES (?,?,?)";
    private static final String DELETE_MYCHECK_IN = "DELETE FROM event_check_in WHERE agenda_checkIn_id = ?";
    /**
     * Full upsert used by server sync; its seven placeholders match the column list in order.
     * ADD_TO_MYSCHEDULE below is the local add, which leaves modified for the caller to bind as
     * NULL.
     */
    private static final String INSERT_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,modified, fk_event_id,fk_app_group_id, added_by,shouldRemind, calendar_event_id) VALUES (?,?,?,?,?,?,?)";
    private static final String REMOVE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ?";
    private static final String ADD_TO_MYSCHEDULE = "INSERT OR REPLACE INTO t_my_schedule (fk_agenda_id,calendar_event_id,modified, fk_event_id, shouldRemind) VALUES (?,?,?,?,?)";
    private static final String DELETE_MYSCHEDULE = "DELETE FROM t_my_schedule WHERE fk_agenda_id = (?) AND fk_event_id = ? AND fk_app_group_id=?";
    /**
     * Overlap test. The first time argument is the new session's end and the second is its start.
     * A stored session clashes when it starts before the new one ends and ends after the new one
     * starts.
     */
    private static final String IS_TIME_CLASHES = "SELECT fk_agenda_id FROM t_my_schedule LEFT JOIN event_agendas on t_my_schedule.fk_agenda_id = agenda_id WHERE t_my_schedule.fk_event_id = ? AND event_agendas.status = 'A' AND start_time < ? AND end_time > ?";
    private static final String GET_NOTES_FOR_SESSION = "SELECT agenda_title,note FROM event_agendas LEFT JOIN t_notes ON event_agendas.agenda_id=t_notes.fk_session_id WHERE event_agendas.agenda_id=?";

    private static final String GETALLTNOTES = "SELECT fk_session_id, note from t_notes WHERE fk_event_id = ?";
    private static final String IS_ALREADY_NOTE_ADDED = "SELECT fk_session_id FROM t_notes WHERE fk_session_id = ? AND fk_event_id = ?";

    /**
     * The category joins return one row per category of the agenda, ordered by category name. The
     * location join keeps rows whose link is active or missing.
     */
    private static final String GET_AGENDA_VO = "SELECT agenda_id, agenda_title, start_time, end_time, strftime('%Y-%m-%d', start_time) AS date," +
        "checked_in,category_name, location_name, event_agendas.status,category_id, location_id,featured,show_broadcast,broadcast_link,broadcast_view_link FROM event_agendas " +
        "LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
        "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' ) " +
        "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id " +
        "LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' ) " +
        " WHERE agenda_id= ? AND event_agendas.status = 'A' " +
        " AND (event_agenda_locations.status='A' or event_agenda_locations.status IS NULL) " +
        " ORDER BY category_name";

    /**
     * Returns a row only when the agenda is active, is on my schedule with shouldRemind = 1, and
     * is public or has an active app_user link.
     */
    private static final String SHOULD_SHOW_REMINDER = "SELECT agenda_id, ea.status, my.myschedule_id, app.connection_id from event_agendas ea " +
            "LEFT JOIN t_my_schedule my on ea.agenda_id = my.fk_agenda_id " +
            "LEFT JOIN app_user app ON app.record_id = agenda_id  AND app.feature_id = 1 AND app.status = 'A' " +
            " where ea.status = 'A' AND myschedule_id is not null and my.shouldRemind = 1 and  (is_private = 0 OR app.connection_id  not null) and ea.agenda_id = ?";

    /**
     * canShow is 1 only when the bound time is strictly before the session start.
     */
    private static final String CAN_SHOW_REMINDER = "SELECT CASE WHEN ? < start_time THEN 1 ELSE 0 END AS canShow from event_agendas where agenda_id =? AND status = 'A' ";
    private static final String IS_HAPPENING = "SELECT CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening from event_agendas where agenda_id =? AND status = 'A' ";

    /**
     * A row exists only when the my-schedule entry was stored with added_by 'B'.
     */
    private static final String IS_ADDED_FROM_BACKEND = "SELECT added_by FROM t_my_schedule WHERE fk_agenda_id = ? AND added_by = 'B'";

    private static final String UPDATE_CALENDAR_EVENT_ID = "UPDATE t_my_schedule SET calendar_event_id=? WHERE fk_agenda_id=?";
    private static final String GET_CALENDER_EVENT_ID = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_agenda_id = ? ";
    private static final String IS_SESSION_CONNECTED_WITH_SPEAKER = "SELECT fk_agenda_id FROM event_agenda_people WHERE event_agenda_people.fk_agenda_id = ? AND event_agenda_people.fk_person_id = ? AND event_agenda_people.status = 'A' ";

    private static final String GET_AVG_RATING = "SELECT avg_rate FROM event_rating WHERE row_id = ? AND fk_small_field_id = ? AND has_avg_rating = 1 AND status = 'A'";
    private static final String GET_MY_RATING = "SELECT my_rating FROM event_rating WHERE row_id = ? AND fk_small_field_id = ? AND is_rated = 1 AND status = 'A'";

    /**
     * Selects one row per matching agenda through GROUP BY, so the caller counts rows instead of
     * reading an aggregate.
     */
    private static final String GET_AGENDA_COUNT_BY_LOC_ID = "SELECT agenda_id FROM event_agendas LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " +
            " WHERE fk_location_id= ?  AND event_agendas.status = 'A' AND event_agendas.fk_event_id = ?  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)  GROUP BY agenda_id ";

    private static final String GET_MYSC_COUNT = "SELECT count(myschedule_id) FROM t_my_schedule JOIN event_agendas ON fk_agenda_id = agenda_id WHERE event_agendas.status = 'A' AND event_agendas.fk_event_id = ?";
    private static final String IS_IN_MYSCHEDULE = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = ? ";
    private static final String IS_IN_MYSCHEDULE_AND_SHOW_REMINDER = "SELECT myschedule_id  FROM t_my_schedule WHERE fk_agenda_id = ?  AND shouldRemind = 1";
    private static final String GET_CALENDAR_ENTRIES = "SELECT calendar_event_id,fk_agenda_id FROM t_my_schedule WHERE fk_event_id=?";
    private static final String GET_SCNAME = "SELECT agenda_title FROM event_agendas WHERE agenda_id = ? AND status = 'A'  ";

    private static final String GET_CALENDAR_ENTRIES1 = "SELECT calendar_event_id FROM t_my_schedule WHERE fk_event_id=?";
    /**
     * COUNT(DISTINCT agenda_id) counts each running session once, even when the app_user LEFT JOIN
     * matches more than one row for it.
     */
    private static final String GET_HAPPN_NOW_COUNT = "SELECT COUNT(DISTINCT agenda_id) FROM event_agendas " +
            "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " +
            " WHERE ? BETWEEN start_time AND end_time AND event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ?  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ";

    private static final String GET_HAPPN_NOW = "SELECT agenda_id as _id,agenda_title,start_time,end_time FROM event_agendas " +
            "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 " +
            " WHERE ? BETWEEN start_time AND end_time AND event_agendas.status = 'A'   AND  event_agendas.fk_event_id = ?   AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)  LIMIT 1";

    private static final String GET_CAT_COLORS = "SELECT category_id,category_color_code FROM event_categories";
    private static final String GET_AGENDA_CATEGORY_COLOR = " (SELECT category_color_code FROM event_agenda_categories eac, event_categories ec WHERE ec.category_id = eac.fk_category_id AND eac.fk_agenda_id = agenda_id AND ec.fk_event_id = ? AND ec.status = 'A' AND eac.status = 'A' # ORDER BY category_name COLLATE NOCASE) AS category_color_code ";

    /**
     * Builds the loader for one page of the schedule pager. The extras give the page key
     * ("sorting": a day, a location id, a category id, a happening bucket or ALL), the sort mode,
     * the my-schedule flag, the speaker id, search text and a feature id. Each branch appends its
     * own WHERE clause and binds arguments in placeholder order. Anything thrown ends in a null
     * return.
     */
    static SQLiteCursorLoader getSortingList(Context context, Bundle extras) {
        try {

        // A speaker counts as logged in when SPEAKER_ID_LOGGEDIN is positive. This decides whether
        // _isSpeakerLoggedIn_ gets the extra condition from CommonsDAO or is removed.
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
            long speakerId = 0;
            String sorting = "";
            boolean isInMtSC = false;
            String searchStr = "";
            int sortMode = 0;
            int featureId = 0;
            if (extras != null) {
                if (extras.containsKey("sorting"))
                    sorting = extras.getString("sorting");
                if (extras.containsKey("sortmode"))
                    sortMode = extras.getInt("sortmode");
                if (extras.containsKey("isInMtSc"))
                    isInMtSC = extras.getBoolean("isInMtSc");
                if (extras.containsKey("extra_speaker_id"))
                    speakerId = extras.getLong("extra_speaker_id");
                if (extras.containsKey("searchText")) {
                    String temp = extras.getString("searchText");
                    if (!TextUtils.isEmpty(temp)) {
                        // The text is wrapped in % so LIKE matches it anywhere. Empty or missing
                        // text leaves searchStr empty, and later checks then skip both the search
                        // joins and the search filter.
                        searchStr = "%" + temp + "%";
                    }
                }
                if(extras.containsKey("extra_feature_id")){
                    featureId = extras.getInt("extra_feature_id");
                }
            }
            // One timestamp serves the whole query, so is_happening and the past/now/upcoming
            // filters all use the same "now".
            String time = getEventCurrentTime();

            String qry = GET_AGENDA_LIST_NEW1;
            // For a specific category page, the colour subquery is limited to that category, and
            // its extra placeholder is bound to sorting as the second argument of the category
            // branch. On the ALL page, or in other modes, '#' is dropped and no argument is added.
            if(sortMode == ScheduleActivity.BY_CATEGORY && !sorting.equals(FIRST_PAGE_AS_ALL_ID)){
                qry = qry.replace("#", " AND ec.category_id = ? ");
            }else{
                qry = qry.replace("#", "");
            }
            StringBuilder sb = new StringBuilder(qry);
            // Rows are always grouped by start day here, whatever the sort mode. Only the WHERE
            // clause chosen below changes.
            sb.append(GET_TIME_GROUP_BY);
            sb.append(IS_ASSIGNED_TO_SPEAKER);
            sb.append(GET_AGENDA_LIST_NEW2);

            // The category joins are needed only because WHERE_BY_TRACK_OR_CATEGORY1 filters on
            // fk_category_id, which comes from event_agenda_categories.
            if (sortMode == ScheduleActivity.BY_CATEGORY) {
                sb.append(JOIN_AGENDA_CATEGORIES);
                sb.append(JOIN_CATEGORIES);
            }
            String sql = JOIN_AGENDA_PEOPLE.replace("_spekaerId_",String.valueOf(speakerId));
            sb.append(sql);

            if (!TextUtils.isEmpty(searchStr)) {
                // The search joins refer to the _id alias of agenda_id and feed esad.value to the
                // search filter. Feature id and event id are written into the SQL text, so the
                // join adds no placeholder.
                sql = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=_featureid_ AND esa.fk_event_id=_eventid_ AND esa.status = 'A' " +
                        "LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";
                sql = sql.replace("_featureid_", String.valueOf(1));
                sql = sql.replace("_eventid_", EventEdgeApplication.EVENT_ID);
                sb.append(sql);

            }

            // My-schedule "All" page: no page-key filter. The arguments are the event id for the
            // colour subquery, the time for is_happening, and the event id for the visibility
            // predicate.
            if (isInMtSC && sorting.equals(FIRST_PAGE_AS_ALL_ID)) {
                sb.append(WHERE_ALL_ON_MY_SCHEDULE);
                sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                        isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
                sb.append(sql);
                if (!TextUtils.isEmpty(searchStr)) {
                    String searchQry = WHERE_AGENDA_SEARCH_NEW;
                    // Doubling single quotes keeps the inlined literal well formed. For example,
                    // the search "it's" becomes '%it''s%' in the SQL text.
                    searchQry = searchQry.replace("_searchstring_", searchStr.replace("'", "''"));
                    sb.append(searchQry);
                }
                sb.append(GROUP_BY);
                sb.append(ORDER_BY);
                return new SQLiteCursorLoader(context,
                        DatabaseUtil.getmOpenHelper(), sb.toString(), new String[]{
                        EventEdgeApplication.EVENT_ID, time, EventEdgeApplication.EVENT_ID});
            }
            // Time page arguments: event id, current time, the day string held in sorting (matched
            // against date(start_time)), then event id.
            if (sortMode == ScheduleActivity.BY_TIME) {
                sb.append(WHERE_BY_DATE);
                if (isInMtSC) {
                    sb.append(WHERE_ON_MY_SCHEDULE);
                }
                sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                        isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
                sb.append(sql);
                if (!TextUtils.isEmpty(searchStr)) {
                    String searchQry = WHERE_AGENDA_SEARCH_NEW;
                    searchQry = searchQry.replace("_searchstring_", searchStr.replace("'", "''"));
                    sb.append(searchQry);
                }
                sb.append(GROUP_BY);
                sb.append(ORDER_BY);

                return new SQLiteCursorLoader(context,
                        DatabaseUtil.getmOpenHelper(), sb.toString(), new String[]{
                        EventEdgeApplication.EVENT_ID, time, sorting, EventEdgeApplication.EVENT_ID});
            } else if (sortMode == ScheduleActivity.BY_LOC) {
                // Location page: sorting holds the location id, bound between the time and the
                // event id in the same position the day takes on the time page.
                sb.append(WHERE_BY_LOCATION);
                if (isInMtSC) {
                    sb.append(WHERE_ON_MY_SCHEDULE);
                }
                sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                        isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
                sb.append(sql);
                if (!TextUtils.isEmpty(searchStr)) {
                    String searchQry = WHERE_AGENDA_SEARCH_NEW;
                    searchQry = searchQry.replace("_searchstring_", searchStr.replace("'", "''"));
                    sb.append(searchQry);
                }
                sb.append(GROUP_BY);
                sb.append(ORDER_BY);

                return new SQLiteCursorLoader(context,
                        DatabaseUtil.getmOpenHelper(), sb.toString(), new String[]{
                        EventEdgeApplication.EVENT_ID, time, sorting, EventEdgeApplication.EVENT_ID});

            } else if (sortMode == ScheduleActivity.BY_HAPPENING_NOW) {
                // Bucket "0" keeps sessions that have already ended, "1" keeps sessions running
                // now, and any other value keeps sessions that start after now. whereArg takes the
                // place of the page key in the argument array.
                String whereArg;
                if (sorting.equals("0")) {
                    sb.append(WHERE_BY_PREVIOUS);
                    whereArg = time;
                } else if (sorting.equals("1")) {
                    sb.append(WHERE_BY_HAPPENING_NOW);
                    whereArg = "1";
                } else {
                    sb.append(WHERE_BY_UPCOMING);
                    whereArg = time;
                }
                if (isInMtSC) {
                    sb.append(WHERE_ON_MY_SCHEDULE);
                }
                sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                        isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
                sb.append(sql);
                if (!TextUtils.isEmpty(searchStr)) {
                    String searchQry = WHERE_AGENDA_SEARCH_NEW;
                    searchQry = searchQry.replace("_searchstring_", searchStr.replace("'", "''"));
                    sb.append(searchQry);
                }
                // With feature id 54 the happening page also applies the broadcast filter. Other
                // feature ids leave it off.
                if(featureId == 54){
                    sb.append(WHERE_BROADCAST_LIVE);
                }
                sb.append(GROUP_BY);
                sb.append(ORDER_BY);

                return new SQLiteCursorLoader(context,
                        DatabaseUtil.getmOpenHelper(), sb.toString(), new String[]{
                        EventEdgeApplication.EVENT_ID, time, whereArg, EventEdgeApplication.EVENT_ID});

            } else {
                // Category page: the second sorting argument fills fk_category_id. The five
                // arguments follow placeholder order: event id, category for the colour subquery,
                // time, category filter, event id.
                sb.append(WHERE_BY_TRACK_OR_CATEGORY1);
                sb.append(WHERE_BY_TRACK_OR_CATEGORY2);
                if (isInMtSC) {
                    sb.append(WHERE_ON_MY_SCHEDULE);
                }
                sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                        isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
                sb.append(sql);
                if (!TextUtils.isEmpty(searchStr)) {
                    String searchQry = WHERE_AGENDA_SEARCH_NEW;
                    searchQry = searchQry.replace("_searchstring_", searchStr.replace("'", "''"));
                    sb.append(searchQry);
                }
                sb.append(GROUP_BY);
                sb.append(ORDER_BY);
                return new SQLiteCursorLoader(context,
                        DatabaseUtil.getmOpenHelper(), sb.toString(), new String[]{
                        EventEdgeApplication.EVENT_ID, sorting, time, sorting, EventEdgeApplication.EVENT_ID});
            }

        } catch (Exception e) {
            // The caller receives null instead of a loader when building the query throws.
            e.printStackTrace();
            return null;
        }
    }

    /*
     * Get list of schedule that should shown in list to Alarm
     */

    public static Cursor getMyScheduleListForAlarm() {

        // The returned cursor is open and belongs to the caller, who must close it. It is null
        // when the query fails.
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        net.sqlcipher.Cursor cursor ;
        try {
            String qry = GET_MYAGENDA_LIST_FOR_REMINDER_BYTIME_FOR_ALL;
            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    sql
                    , new String[]{EventEdgeApplication.EVENT_ID});
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Builds the loader for the search result list. Unlike getSortingList, the section column
     * (groupby) follows the sort mode, and every value, the search text included, is bound through
     * xArgs. Arguments are added in the order their placeholders appear in the assembled SQL.
     * Returns null on failure.
     */
    static SQLiteCursorLoader getSearchingList(Context context, Bundle extras) {

        String time = getEventCurrentTime();
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;

        try {
            String sorting = null;
            String searchStr = "%%";
            boolean isInMtSC = false;
            int sortMode = 0;
            long speakerId = 0;
            if (extras != null) {
                if (extras.containsKey("searchText")) {
                    // A present search key is always wrapped, and a missing one leaves "%%". That
                    // pattern matches any non-NULL value, so the search filter then passes a row
                    // whenever its title, location name or aux value is non-NULL.
                    searchStr = "%" + extras.getString("searchText") + "%";
                }
                if (extras.containsKey("sorting"))
                    sorting = extras.getString("sorting");
                if (extras.containsKey("isInMtSc"))
                    isInMtSC = extras.getBoolean("isInMtSc");
                if (extras.containsKey("sortmode"))
                    sortMode = extras.getInt("sortmode");
                if (extras.containsKey("extra_speaker_id"))
                    speakerId = extras.getLong("extra_speaker_id");


            }
            ArrayList<String> xArgs = new ArrayList<String>();
            xArgs.add(EventEdgeApplication.EVENT_ID);
            String qry = GET_AGENDA_LIST_NEW1;
            if(sortMode == ScheduleActivity.BY_CATEGORY && !FIRST_PAGE_AS_ALL_ID.equals(sorting)){
                qry = qry.replace("#",  " AND ec.category_id = ? ");
                // The category goes right after the event id because '#' sits after the
                // ec.fk_event_id placeholder in the colour subquery.
                xArgs.add(sorting);
            }else{
                qry = qry.replace("#", "");

            }
            StringBuilder sb = new StringBuilder(qry);
            xArgs.add(time);
            if (sortMode == ScheduleActivity.BY_TIME)
                sb.append(GET_TIME_GROUP_BY);
            else if (sortMode == ScheduleActivity.BY_LOC)
                sb.append(GET_LOCATION_GROUP_BY);
            else if (sortMode == ScheduleActivity.BY_HAPPENING_NOW) {
                // GET_HAPPENING_GROUP_BY brings two more time placeholders. They come after the
                // is_happening time already added, so three copies of the time are bound in a row.
                sb.append(GET_HAPPENING_GROUP_BY);
                xArgs.add(time);
                xArgs.add(time);
            } else {
                sb.append(GET_CATEGORY_GROUP_BY);

            }
            sb.append(IS_ASSIGNED_TO_SPEAKER);
            sb.append(GET_AGENDA_LIST_NEW2);
            if (sortMode == ScheduleActivity.BY_CATEGORY) {
                sb.append(JOIN_AGENDA_CATEGORIES);
                sb.append(JOIN_CATEGORIES);
            }
            String sql = JOIN_AGENDA_PEOPLE.replace("_spekaerId_",String.valueOf(speakerId));
            sb.append(sql);

            // Here the aux join's feature and event ids are placeholders. Their arguments are
            // added only after WHERE_AGENDA_SEARCH is appended, which still matches text order,
            // because the search placeholders come later in the SQL.
            sql = " LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=? AND esa.fk_event_id=? AND esa.status = 'A' " +
            "LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' ";

            sb.append(sql);

            // WHERE_AGENDA_SEARCH opens the WHERE clause. The my-schedule and visibility fragments
            // that follow both begin with AND.
            sb.append(WHERE_AGENDA_SEARCH);

            xArgs.add(String.valueOf(1));
            xArgs.add(EventEdgeApplication.EVENT_ID);

            xArgs.add(searchStr);
            xArgs.add(searchStr);
            xArgs.add(searchStr);

            if (isInMtSC) {
                sb.append(WHERE_ON_MY_SCHEDULE);
            }
            sql = WHERE_STATUS_EVENT_USER.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
            sb.append(sql);
            xArgs.add(EventEdgeApplication.EVENT_ID);
            // Category mode groups by (groupby, agenda_id), so a session with several categories
            // is listed once under each of them.
            if (sortMode == ScheduleActivity.BY_CATEGORY) {
                sb.append(GROUP_BY_CATEGORY);
            } else {
                sb.append(GROUP_BY);
            }
            sb.append(ORDER_BY);
            String[] obj = new String[xArgs.size()];
            obj = xArgs.toArray(obj);

            return new SQLiteCursorLoader(context,
                    DatabaseUtil.getmOpenHelper(), sb.toString(), obj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
    * To get the first Session which is Happening Now
    */
    public static SessionVO getHappeningAgenda() {
        // Builds a SessionVO with only its title set, for a session running at the current event
        // time. Returns null when none is running or the query fails.
        Cursor cursor = null;
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        SessionVO vo = null;
        try {
            String qry = GET_HAPPN_NOW;
            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");

            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    sql, new String[]{String.valueOf(getEventCurrentTime()), EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                vo = new SessionVO();
                vo.setTitle(cursor.getString(cursor.getColumnIndex("agenda_title")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return vo;
    }

    // To get the Count of Session which Happening Now
    public static int getHappeningAgendaCount() {
        // Counts the visible, active sessions whose start and end times enclose the current event
        // time. Returns 0 on failure.
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        Cursor cursor =null;
        int count = 0;
        try {
            String qry = GET_HAPPN_NOW_COUNT;
            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    sql, new String[]{String.valueOf(getEventCurrentTime()), EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {

                count = cursor.getInt(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return count;
    }

    /*
     * Get list of date which has session for schedule list
     */
    static List<HashMap<String, String>> getDateList(boolean isMySchedule, List<HashMap<String, String>> list) {
        // Appends one map per session day to the caller's list without clearing it, and returns
        // the same list. "id" holds the 'yyyy-MM-dd' day and "value" its display form. For my
        // schedule, the All entry is added before the days.
        Cursor cursor=null;
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        try {
            String qry = isMySchedule ? GET_MYSC_DIST_DATES : GET_DIST_DATES;
            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    sql, new String[]{EventEdgeApplication.EVENT_ID});
            if (isMySchedule)
                setFirstPageWithTitleAsAll(list);

            if (cursor.moveToFirst()) {
                HashMap<String, String> map;
                SimpleDateFormat sdf = DateUtil2.getDbDateParser();

                do {
                    map = new HashMap<String, String>();
                    map.put("id", cursor.getString(0));
                    String displayDate = null;
                    try {
                        // The day string alone does not match the full datetime parser, so a time
                        // of day is appended before parsing. If parsing still fails, "value" is
                        // stored as null.
                        displayDate = DateUtil2.getDisplayDate(sdf.parse(cursor.getString(0) + " 23:58:58"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    map.put("value", displayDate);
                    list.add(map);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }


    /**
     * Adds the ALL/"All" entry. It ends up first only because callers add it before any query
     * rows.
     */
    private static void setFirstPageWithTitleAsAll(List<HashMap<String, String>> list) {
        HashMap<String, String> map;
        map = new HashMap<String, String>();
        map.put("id", FIRST_PAGE_AS_ALL_ID);
        map.put("value", FIRST_PAGE_AS_ALL_TAG_VALUE);
        list.add(map);
    }

    /*
     * Get list of Location which has session for schedule list
     */
    static List<HashMap<String, String>> getLocationList(boolean isMySchedule,
                                                         List<HashMap<String, String>> list) {
        // Appends locations that have at least one visible active session, sorted by name without
        // case. The default arguments are event id, feature id 1 and event id. The my-schedule
        // join adds a fourth argument for its event id.
        Cursor cursor=null;
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String[] xArgs = new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(1), EventEdgeApplication.EVENT_ID};
            String qry = GET_DIST_LOCS;
            StringBuilder sb = new StringBuilder(qry);

            if (isMySchedule) {
                // This join has to go between GET_DIST_LOCS and GET_DIST_LOCS_WHERE: it belongs
                // inside the IN subquery, which the WHERE part closes.
                sb.append(GET_MYSC_DIST_LOCS);
                xArgs = new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(1), EventEdgeApplication.EVENT_ID,
                        EventEdgeApplication.EVENT_ID};
            }
            sb.append(GET_DIST_LOCS_WHERE);

            qry = sb.toString();

            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");

            cursor = db.rawQuery(
                    sql, xArgs);
            if (isMySchedule)
                setFirstPageWithTitleAsAll(list);
            if (cursor.moveToFirst()) {
                HashMap<String, String> map;
                do {
                    String locationId = cursor.getString(0);
                    String locationName = cursor.getString(1);
                    // Rows with a null id or a null or empty name are skipped, so the pager never
                    // gets a page without a label.
                    if(locationId != null && locationName != null && locationName.length() > 0) {
                        map = new HashMap<String, String>();
                        map.put("id", locationId);
                        map.put("value", locationName);
                        list.add(map);
                    }
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /*
     * Get list of Tracks which has session for schedule list
     */
    static List<HashMap<String, String>> getTrackList(boolean isMySchedule,
                                                      List<HashMap<String, String>> list) {
        // Unlike the date and location lists, this one clears the caller's list first. Rows are
        // added as id/value maps of category id and name.
        Cursor cursor=null;
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        try {
            list.clear();
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            String[] xArgs = new String[]{EventEdgeApplication.EVENT_ID,String.valueOf(1), EventEdgeApplication.EVENT_ID};
            String qry = GET_DIST_TRACKS;
            StringBuilder sb = new StringBuilder(qry);

            if (isMySchedule) {
                sb.append(GET_MYSC_DIST_TRACKS);
                xArgs = new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(1), EventEdgeApplication.EVENT_ID, EventEdgeApplication.EVENT_ID};
            }
            sb.append(GET_DIST_TRACKS_WHERE);

            qry = sb.toString();

            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");

            cursor = db.rawQuery(
                    sql, xArgs);

            if (isMySchedule)
                setFirstPageWithTitleAsAll(list);
            if (cursor.moveToFirst()) {
                HashMap<String, String> map;
                do {
                    map = new HashMap<String, String>();
                    map.put("id", cursor.getString(0));
                    map.put("value", cursor.getString(1));
                    list.add(map);
                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * True when any my-schedule row for the agenda was stored with added_by 'B'. The query does
     * not filter by event.
     */
    static boolean isAddedFromBackend(String agendaId) {
        boolean res = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_ADDED_FROM_BACKEND,
                    new String[]{agendaId});
            if (cursor.getCount() > 0) {
                res = true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /**
     * True when the agenda has a my-schedule row for any event. Database errors give false.
     */
    static boolean isInMySchedule(String agendaId) {
        boolean res = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_IN_MYSCHEDULE,
                    new String[]{agendaId});
            if (cursor.getCount() > 0) {
                res = true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /**
     * True only when SHOULD_SHOW_REMINDER finds a row, meaning the session is active, visible, on
     * my schedule and set to remind. Errors give false.
     */
    static boolean shouldShowReminder(String agendaId){

        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(SHOULD_SHOW_REMINDER,
                    new String[]{agendaId});
            if (cursor.moveToFirst()) {
                return true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return false;
    }

    /**
     * Sync uses this to carry the local reminder choice over to rows the server sends with add_by
     * "D".
     */
    private static boolean isInMyScheduleAndShowReminder(String agendaId) {
        boolean res = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_IN_MYSCHEDULE_AND_SHOW_REMINDER,
                    new String[]{agendaId});
            if (cursor.getCount() > 0) {
                res = true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /*
    * Function to Remove schedule from My Schedule
    */
    static void removeMySchedule(String agendaId) {
        // Deletes the agenda's my-schedule row for the current event only. The device calendar
        // entry and the backend queue are left to the caller.
        SQLiteStatement statement = null;
        try {

            SQLiteDatabase sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            statement = sqLiteDatabase.compileStatement(REMOVE_MYSCHEDULE);
            statement.bindString(1, agendaId);
            statement.bindString(2, EventEdgeApplication.EVENT_ID);
            statement.execute();

        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /*
    * Function to add schedule to My Schedule
    */
    static void addMySchedule(Context context, String agendaId, String calendarEventID, boolean isEventReminderOn) {
        // Upserts the local my-schedule row. A missing calendar id is stored as "", which
        // getCalendarEventID later reads as 0, and modified is bound as NULL. AlarmUtil.checkNow
        // runs only after the insert succeeds, so it sees the new row.
        SQLiteStatement statement = null;
        try {
            SQLiteDatabase sqLiteDatabase = DatabaseUtil.getDatabaseInstance();

            statement = sqLiteDatabase.compileStatement(ADD_TO_MYSCHEDULE);
            statement.bindString(1, agendaId);
            statement.bindString(2, (TextUtils.isEmpty(calendarEventID) ? "": calendarEventID));
            statement.bindNull(3);
            statement.bindString(4, EventEdgeApplication.EVENT_ID);
            statement.bindString(5, CommonUtil.toString(isEventReminderOn));
            statement.execute();
            AlarmUtil.checkNow(context);

        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /*
     * Function to post mySchedule Data to backend
     */
    static void postMySchedule(Context context, String agendaId, String action){
        // Queues a request for the dispatcher under table "t_my_schedule" and the given action.
        // The body is the base request object plus a one-element "sessions" array. If that put
        // fails, the request is queued without "sessions".
        JSONArray jsonArray;
        JSONObject rjson = AccountsAPI.getEERequestJSONObject();
        try {
            jsonArray = new JSONArray();
            jsonArray.put(agendaId);
            rjson.put("sessions",jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        QueueDAO.addToQueue(context, rjson, "t_my_schedule", action);
    }
    /*
     * Function to post mySchedule Data to backend instantly (live)
     */
    static JSONObject postMyScheduleLive(String agendaId, String action){
        // Same body as postMySchedule, but sent at once through AccountsAPI. The web service
        // response is returned to the caller.
        JSONArray jsonArray;
        JSONObject rjson = AccountsAPI.getEERequestJSONObject();

        try {
            jsonArray = new JSONArray();

            jsonArray.put(agendaId);
            rjson.put("sessions",jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice(action, rjson);
    }

    /*
     * Function to post Check-in Data to backend
     */
    private static void postCheckIn(Context context, String agendaId){
        // Queues an "addCheckIn" request for "event_agendas", carrying a one-element "sessions"
        // array with the agenda id.
        JSONArray jsonArray ;
        JSONObject rjson = AccountsAPI.getEERequestJSONObject();
        try {
            jsonArray = new JSONArray();
            jsonArray.put(agendaId);
            rjson.put("sessions",jsonArray);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        QueueDAO.addToQueue(context, rjson, "event_agendas", "addCheckIn");
    }

    /*
    * Function to check whether time clashes with others or not
    */
    static boolean isTimeClashes(String start, String end) {
        // Example: for a new session 10:00–11:00, a stored 10:30–11:30 clashes (10:30 < 11:00 and
        // 11:30 > 10:00). A stored 11:00–12:00 does not, because 11:00 < 11:00 is false, so
        // back-to-back sessions pass. Null times give false without a query.
        boolean res = false;
        if (start == null || end == null) return res;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_TIME_CLASHES, new String[]{EventEdgeApplication.EVENT_ID,
                    end, start});
            if (cursor.getCount() > 0) {
                res = true;
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /*
    * Function to get Note for SCHEDULE
    */
    static String getNotes(String sessionId) {
        // Returns the first note stored for the session id, whatever its event, or "" when there
        // is none or the query fails.
        String note = "";
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GETNOTES,
                    new String[]{sessionId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                note = cursor.getString(cursor.getColumnIndex("note"));
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return note;
    }

    /*
    * Function to save Note for SCHEDULE
    */
    static void saveNotes(String note, String sessionId) {
        // Stores the note with the current event id. A row is replaced only if it conflicts on a
        // t_notes key.
        SQLiteStatement statement = null;
        try {

            SQLiteDatabase sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            statement = sqLiteDatabase.compileStatement(INSERTNOTES);
            statement.bindString(1, note);
            statement.bindString(2, sessionId);
            statement.bindString(3, EventEdgeApplication.EVENT_ID);
            statement.execute();
        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /*
    * Function to get schedule time of a session of schedule
    */
    static String[] getScheduleTime(String agendaId) {
        // Returns {start_time, end_time} as stored strings. Both are null when the session is
        // missing or inactive.
        String[] time = new String[2];
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_SCHEDULE_DETAIL, new String[]{""
                    + agendaId});
            if (cursor.moveToFirst()) {
                time[0] = cursor.getString(cursor.getColumnIndex("start_time"));
                time[1] = cursor.getString(cursor.getColumnIndex("end_time"));
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return time;
    }

    /*
   * Function to Get Category and its color
   */
    static HashMap<String, Integer> getCatColors() {
        // Maps each category id to a colour int, passing "#999999" to GraphicsUtil.parseColor as
        // the fallback. All categories are read, not just those of the current event.
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_CAT_COLORS, null);

            if (cursor.moveToFirst()) {
                do {
                    int color = GraphicsUtil
                            .parseColor(cursor.getString(1), "#999999");
                    map.put(cursor.getString(0), color);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        return map;
    }

    /*
    * Function to get Number of Session in My schedule List
    */
    static int getMyScheduleCount() {

        // COUNT always returns one row, so moveToFirst needs no check. The count covers active
        // sessions of the current event only.
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_MYSC_COUNT, new String[]{EventEdgeApplication.EVENT_ID});
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    /*
    * Function to get Session details of a schedule
    */
    private static String[] getScheduleBasicInfoForNote(Context context, String agendaId) {
        // Returns {title, display time} for the note header. It is null only if the query throws
        // before the array is created.
        String[] info = null;
        Cursor cursor=null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_SCHEDULE_DETAIL, new String[]{""
                    + String.valueOf(agendaId)});

            info = new String[2];

            cursor.moveToFirst();
            info[0] = cursor.getString(cursor.getColumnIndex("agenda_title"));

            // time

            info[1] = getDisplayTime(context,
                    cursor.getString(cursor.getColumnIndex("start_time")),
                    cursor.getString(cursor.getColumnIndex("end_time")));

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return info;
    }

    /*
    * Get Display Time for given a specific format or no format
    */
    public static String getDisplayTime(Context context, String startDate, String endDate, String format){
        // Builds display text from a template with three tokens: %1$@# for the start time, %2$@#
        // for the end time and %3$@# for the event-zone date. With no format given, the event's
        // app string 1447 is the template.
        try{
            String startTime = DateUtil2.getTimeDateLowercase(DateUtil2.parseDBDateInEventTime(startDate));
            String date = DateUtil2.getDisplayDateInEventTimeZone(startDate);
            String endTime = DateUtil2.getTimeDateLowercase(DateUtil2.parseDBDateInEventTime(endDate));

            String time;
            if(TextUtils.isEmpty(format))
                time = AppStringsDAO.getAppString(context, 1447);
            else time = format;
            // Example: the template "%3$@#, %1$@# - %2$@#" with the date rendered as D and the
            // times as S and E gives "D, S - E". Tokens missing from the template are left out.
            time = time.replace("%1$@#", startTime);
            time = time.replace("%2$@#", endTime);
            time = time.replace("%3$@#", date);

            return time;
        }catch (ParseException e){
            e.printStackTrace();
        }
        // A start or end that cannot be parsed gives "" instead of a partial string.
        return "";
    }

    /*
    * Get Display Time for the format that exist in that event
    */
    public static String getDisplayTime(Context context, String startDate, String endDate){
        // Delegates with a null format, so the event's stored template is used.
        return getDisplayTime(context, startDate, endDate, null);
    }

    /*
    * To get the Name only of a Session
    */
    public static String getSessionName(String sessionId) {

        // Returns the title of an active session, or "". When no row matches, reading the empty
        // cursor throws, and the caught exception leaves the empty string.
        String sessionName = "";
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_SCNAME, new String[]{""
                    + sessionId});
            cursor.moveToFirst();

            sessionName = cursor.getString(0);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return sessionName;

    }

    /*
    * To get Session details of a agenda
    */

    static SessionVO getSession(Context context, String agendaId) {
        // Loads a session from GET_AGENDA_VO, which returns one row per category. The first row
        // supplies the scalar fields, the location and the first category, and each later row adds
        // one more category. Returns null when the session is missing or inactive.
        Cursor cursor=null;
        SessionVO sessionVO = null;

        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_AGENDA_VO,new String[]{agendaId});

            if (cursor.moveToFirst()) {

                sessionVO = new SessionVO();
                ArrayList<LableValue> categourList = new ArrayList<LableValue>(2);
                sessionVO.setId(cursor.getLong(cursor.getColumnIndex("agenda_id")));
                sessionVO.setTitle(cursor.getString(cursor
                        .getColumnIndex("agenda_title")));
                String timeStr = cursor.getString(cursor
                        .getColumnIndex("start_time"));

                // Start and end are kept both as epoch millis (parsed through ScheduleDateUtil)
                // and as the raw database strings. makeNewCalendarEntry reparses the raw strings.
                sessionVO.setStartTime(ScheduleDateUtil.getDBDate(timeStr)
                        .getTime());
                sessionVO.setStartTimeStr(timeStr);
                timeStr = cursor.getString(cursor
                        .getColumnIndex("end_time"));

                sessionVO.setEndTimeStr(timeStr);

                sessionVO.setEndTime(ScheduleDateUtil.getDBDate(timeStr)
                        .getTime());
                if (cursor.getInt(cursor.getColumnIndex("checked_in")) == 0)
                    sessionVO.setCheckedIn(false);
                else
                    sessionVO.setCheckedIn(true);
                // featured is a 'Y'/'N' text flag, compared without case.
                if(cursor.getString(cursor.getColumnIndex("featured")).equalsIgnoreCase("Y"))
                    sessionVO.setFeature(true);
                else sessionVO.setFeature(false);

                boolean visibilityBr = cursor.getInt(cursor.getColumnIndex("show_broadcast")) == 1;
                sessionVO.setShowBroadcast(visibilityBr);
                String brLink = cursor.getString(cursor.getColumnIndex("broadcast_link"));
                sessionVO.setBroadcastLink(brLink);
                String brViewLink = cursor.getString(cursor.getColumnIndex("broadcast_view_link"));
                sessionVO.setBroadcastViewLink(brViewLink);


                sessionVO.setDate(getDisplayTime(context,cursor.getString(cursor.getColumnIndex("start_time")), cursor.getString(cursor.getColumnIndex("end_time"))));

                int categoryIdIndex = cursor.getColumnIndex("category_id");
                int categoryNameIndex = cursor.getColumnIndex("category_name");

                String categoryId =  cursor.getString(categoryIdIndex);
                String categoryName = cursor.getString(categoryNameIndex);
                if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName)) {
                    categourList.add(new LableValue(categoryName, categoryId));
                }

                int locationIdIndex =cursor.getColumnIndex("location_id");
                int locationNameIndex = cursor.getColumnIndex("location_name");
                String locationId = cursor.getString(locationIdIndex);
                String locationName = cursor.getString(locationNameIndex);

                if (!TextUtils.isEmpty(locationId) && !TextUtils.isEmpty(locationName)) {
                    sessionVO.setLocation(new LableValue(locationName, locationId));
                }

                // The cursor is already on the first row, so moveToNext starts with the second
                // category. Locations from later rows are ignored.
                if(cursor.moveToNext()) {
                    do {
                        categoryId =  cursor.getString(categoryIdIndex);
                        categoryName = cursor.getString(categoryNameIndex);
                        if (!TextUtils.isEmpty(categoryId) && !TextUtils.isEmpty(categoryName)) {
                            categourList.add(new LableValue(categoryName, categoryId));
                        }
                    } while (cursor.moveToNext());
                }

                sessionVO.setCategories(categourList);

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return sessionVO;

    }

    /**
     * Returns the stored device calendar event id, or -1 when the agenda has no my-schedule row.
     * An empty stored id reads as 0 under SQLite's text-to-integer conversion, so callers test for
     * > 0.
     */
    static int getCalendarEventID(String agendaId) {

        int id = -1;
        Cursor cursor = null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_CALENDER_EVENT_ID, new String[]{""
                    + agendaId});

            if (cursor.moveToFirst()) {
                id = cursor.getInt(cursor
                        .getColumnIndex("calendar_event_id"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DatabaseUtil.closeResource(null, cursor);
        }
        return id;

    }

    /**
     * The calendar used for new entries comes from the "selected_calendar_id" preference and
     * defaults to 1.
     */
    static int listSelectedCalendars(Context context) {
        int calendarId = SharedPreferenceUtil.getInt("selected_calendar_id",1);
        return calendarId;
    }

    /**
     * Inserts the session into a device calendar and returns the new event id (the last path
     * segment of the inserted URI). Returns null without WRITE_CALENDAR. The id argument is passed
     * to getSession, so it must be an agenda id.
     */
    static String makeNewCalendarEntry(Context context, int calendarId, String eventId) {
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Uri insertUri = null;
        SessionVO sessionVO = getSession(context, eventId);

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, sessionVO.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, sessionVO.getDescription());

        if(sessionVO.getLocation() != null)
            values.put(CalendarContract.Events.EVENT_LOCATION, sessionVO.getLocation().getLable());
        try {
            // If either time fails to parse, the entry is still inserted without DTSTART or DTEND.
            values.put(CalendarContract.Events.DTSTART, ScheduleDateUtil.getDBDate(sessionVO.getStartTimeStr()).getTime());
            values.put(CalendarContract.Events.DTEND, ScheduleDateUtil.getDBDate(sessionVO.getEndTimeStr()).getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        values.put(CalendarContract.Events.ALL_DAY, 0);
        // Status 1 is CalendarContract.Events.STATUS_CONFIRMED, and HAS_ALARM 0 means the entry
        // carries no device reminder of its own.
        values.put(CalendarContract.Events.STATUS, 1);
        values.put(CalendarContract.Events.HAS_ALARM, 0);

        // The device zone is used because the millis from getDBDate are absolute instants. The
        // zone only affects how the calendar shows them.
        String timeZone = TimeZone.getDefault().getID();
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone);

        insertUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

        // the last path segment is the new calendar event id
        return insertUri.getLastPathSegment();
    }

    /**
     * Deletes one calendar event by id. Without WRITE_CALENDAR it does nothing.
     */
    static void deleteCalendarEntry(Context context, int calEveId) {

        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        Uri deleteUri = null;
        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calEveId);

        context.getContentResolver().delete(deleteUri, null, null);

    }

    /**
     * True when the current event time lies between the session's start and end, both included. A
     * missing session or an error gives false.
     */
    static boolean isHappeningNow(String agendaId) {
        boolean res = false;
        Cursor cursor=null;
        try {

            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_HAPPENING, new String[]{getEventCurrentTime(),
                    agendaId});

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) == 1)
                    res = true;
            }

        } catch (Exception e) {
            // treated as not happening
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /**
     * The reminder option shows only when now plus the reminder lead is still before the start.
     * Example: with a 10-minute lead (600000 ms) and now 09:55, the test time 10:05 is not before
     * a 10:00 start, so it returns false.
     */
    static boolean canShowReminderOption(String agendaId) {
        boolean res = false;
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            Date currentTime = DateUtil.getDBDate(getEventCurrentTime());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentTime);
            long millis = calendar.getTimeInMillis();
            calendar.setTimeInMillis(millis + AlarmUtil.getTimeDifference());
            String time  = DateUtil2.getDbDateParser().format(calendar.getTime());
            cursor = database.rawQuery(CAN_SHOW_REMINDER, new String[]{time,
                    agendaId});

            if (cursor.moveToFirst()) {
                if (cursor.getInt(0) == 1)
                    res = true;
            }

        } catch (Exception e) {
            // reminder option is hidden on failure
        }finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return res;
    }

    /**
     * Formats one note as the title line, the time line, a blank gap and the note text. Returns ""
     * when the session has no note.
     */
    static String getFormatedNote(Context context,String agendaId){
        StringBuilder note = new StringBuilder();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GETNOTES,
                    new String[]{"" + agendaId});
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                String []agendaInfo = getScheduleBasicInfoForNote(context, agendaId);
                for(String info : agendaInfo){
                    note.append(info);
                    note.append("\n");
                }
                note.append("\n\n");
                note.append(cursor.getString(cursor.getColumnIndex("note")));

            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return note.toString();
    }

    /**
     * Joins every note of the current event in the same layout as getFormatedNote, separating the
     * notes with "---" lines.
     */
    static String getAllFormatedNote(Context context){
        StringBuilder note = new StringBuilder();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GETALLTNOTES,
                    new String[]{EventEdgeApplication.EVENT_ID});
            int count = cursor.getCount();
            if (count > 0) {

                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {

                    String agendaId = cursor.getString(0);
                    String[] agendaInfo = getScheduleBasicInfoForNote(context, agendaId);
                    for (String info : agendaInfo) {
                        note.append(info);
                        note.append("\n");
                    }
                    note.append("\n\n");
                    note.append(cursor.getString(1));
                    note.append("\n\n");
                    note.append("---");
                    note.append("\n\n");
                    cursor.moveToNext();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return note.toString();
    }
    /**
     * Lists the agenda's active sponsors in sponsor_order. Columns are read by position: logo,
     * link, id, name. The list is empty when there are none.
     */
    static List<SponsorVO> getSponsors(String agendaId) {
        List<SponsorVO> sponserVOList = new ArrayList<SponsorVO>();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_SPONSOR_FOR_SCHEDULE,
                    new String[]{"" + agendaId});
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SponsorVO sponsorVO = new SponsorVO();
                    sponsorVO.setSponsorImage(cursor.getString(0));
                    sponsorVO.setSponsorWebsite(cursor.getString(1));
                    sponsorVO.setSponsorID(cursor.getString(2));
                    sponsorVO.setLabel(cursor.getString(3));
                    sponserVOList.add(sponsorVO);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return sponserVOList;

    }

    /*
    * Get Detail of a Sponsor
    */
    static SponsorVO getSponsorDetail(String sponsorVOId) {
        // A missing sponsor gives an empty SponsorVO rather than null, so callers cannot use null
        // to detect "not found".
        SponsorVO sponsorVO = new SponsorVO();
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_SPONSER_DETAIL, new String[]{sponsorVOId});

            if (cursor.moveToFirst()) {
                sponsorVO.setSponsorID(sponsorVOId);
                sponsorVO.setFeatureId(cursor.getInt(cursor.getColumnIndex("fk_feature_id")));
                sponsorVO.setSponsorPhone(cursor.getString(cursor
                        .getColumnIndex("sponsor_phone")));
                sponsorVO.setSponsorWebsite(cursor.getString(cursor
                        .getColumnIndex("sponsor_link")));
                sponsorVO.setSponsorEmail(cursor.getString(cursor
                        .getColumnIndex("sponsor_email")));
                sponsorVO.setLabel(cursor.getString(cursor.getColumnIndex("sponsor_name")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            DatabaseUtil.closeResource(null, cursor);
        }
        return sponsorVO;

    }

    /*
    * Check-in to an agenda
    */
    static void checkIn(Context context, String agendaId) {
        // Marks the session checked in locally, then queues the check-in for the backend. Nothing
        // is queued if the update throws.
        SQLiteStatement sqliteStatement = null;

        try {

            SQLiteDatabase sqLiteDatabase = DatabaseUtil.getDatabaseInstance();
            sqliteStatement = sqLiteDatabase.compileStatement(CHECK_IN_TO_AGENDA);
            sqliteStatement.bindString(1, agendaId);
            sqliteStatement.execute();
            postCheckIn(context, agendaId);

        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(sqliteStatement, null);
        }
    }

    /**
     * Current time as a database datetime string in the current event's zone.
     */
    public static String getEventCurrentTime() {
        return getEventCurrentTime(EventEdgeApplication.EVENT_ID);
    }

    /**
     * Current event time parsed back to a Date through DateUtil.getDBDate. ParseException goes to
     * the caller.
     */
    public static Date getEventCurrentDate() throws ParseException {
        return getEventCurrentDate(EventEdgeApplication.EVENT_ID);
    }
    private static Date getEventCurrentDate(String eventId) throws ParseException {
        return DateUtil.getDBDate(getEventCurrentTime(eventId));
    }

    /**
     * Formats now in the event's time zone, or the device zone if none is set. The shared
     * formatter's zone is set on every call; SimpleDateFormat is also not thread-safe.
     */
    public static String getEventCurrentTime(String eventId){
        // The formatter's zone, not the calendar's, decides the text. The formatter is reset on
        // both branches so a zone left from an earlier event does not carry over.
        Calendar calendar = Calendar.getInstance();
        String eventTimeZone = EventSettings.getString("event_timezone", eventId);
        if(!TextUtils.isEmpty(eventTimeZone)) {
            TimeZone timeZone = TimeZone.getTimeZone(eventTimeZone);
            calendar.setTimeZone(timeZone);
            ScheduleDAO.eventDateFormat.setTimeZone(timeZone);
        } else {
            ScheduleDAO.eventDateFormat.setTimeZone(TimeZone.getDefault());
        }
        calendar.setTime(new Date());

        return eventDateFormat.format(calendar.getTime());
    }

    /**
     * Formats now in the event's "server_timezone" setting. TimeZone.getTimeZone returns GMT for
     * an ID it does not recognise.
     */
    public static String getServerCurrentTime(){
        Calendar calendar = Calendar.getInstance();

        String serverTimeZone = EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);

        TimeZone timeZone = TimeZone.getTimeZone(serverTimeZone);
        ScheduleDAO.serverDateFormat.setTimeZone(timeZone);

        return serverDateFormat.format(calendar.getTime());
    }

    /**
     * Calendar entries are removed first because their ids are read from t_my_schedule. Deleting
     * the rows first would lose them. The last-modified marker is then reset for the next sync.
     */
    public static void clearMyScheduleData(Context context, String eventId) {
        clearDeviceCalendarEvents(context, eventId);
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            database.delete("t_my_schedule", "fk_event_id=?", new String[]{eventId});
        }catch (Exception e){
            e.printStackTrace();
        }
        CommonsDAO.resetLastModified("t_my_schedule", eventId);//update modified to initial value
    }

    /**
     * With an empty event id, calendar entries for all events are removed. Each delete has its own
     * try, so one failure does not stop the rest. Without WRITE_CALENDAR it does nothing.
     */
    public static void clearDeviceCalendarEvents(Context context, String eventId){
        Cursor cursor=null;
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            if(!TextUtils.isEmpty(eventId)) {
                cursor = database.rawQuery(GET_CALENDAR_ENTRIES1, new String[]{eventId});
            }else{
                cursor = database.rawQuery("SELECT calendar_event_id FROM t_my_schedule", null);
            }
            if (cursor.moveToFirst()) {
                do{
                    try {
                        long calEventId = cursor.getLong(0);
                        if(calEventId > 0) {
                            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calEventId);
                            context.getContentResolver().delete(deleteUri, null, null);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }while (cursor.moveToNext());
            }
        }catch (DbException e){
            e.printStackTrace();
        }finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Recreates each stored calendar entry (id > 0) in the selected calendar and saves the new id
     * back on the row. Rows without an entry stay without one.
     */
    public static void updateDeviceCalendarEvents(Context context, String eventId){
        Cursor cursor=null;
        Uri deleteUri;
        if(TextUtils.isEmpty(eventId))
            return;
        if ( ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_CALENDAR_ENTRIES, new String[]{eventId});
            if (cursor.moveToFirst()) {
                int selectedCalendarId = listSelectedCalendars(context);
                do{
                    try {
                        long calEventId = cursor.getLong(0);
                        String agendaId = cursor.getString(1);
                        if(calEventId > 0) {
                            deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calEventId);
                            context.getContentResolver().delete(deleteUri, null, null);
                            if(selectedCalendarId>0){
                                String newCalenderEntry = makeNewCalendarEntry(context,selectedCalendarId, String.valueOf(agendaId));
                                database.execSQL(UPDATE_CALENDAR_EVENT_ID,new String[] {newCalenderEntry, agendaId});
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }while (cursor.moveToNext());
            }
        }catch (DbException e){
            e.printStackTrace();
        }finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }

    /**
     * Returns agenda_title and note as ContentValues. The note is null when none exists, because
     * of the LEFT JOIN. Returns null for an unknown session.
     */
    static  ContentValues getNoteForSession(String sessionId){
        Cursor cursor=null;
        ContentValues contentValues = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();

            cursor = database.rawQuery(GET_NOTES_FOR_SESSION, new String[]{"" + sessionId});
            if(cursor.moveToFirst()) {
                contentValues = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
            }
        }catch (DbException e){
            e.printStackTrace();
        }finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return contentValues;
    }

    /**
     * Returns "5" while the event's reminder preference is 0. Otherwise it converts the alarm lead
     * from milliseconds to minutes: 900000 ms gives "15".
     */
    static  String getReminderInterval(){
        String interval = "5";
        try {
            int timeDiff = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0);
            if(timeDiff != 0 ){
                interval = String.valueOf(AlarmUtil.getTimeDifference()/60/1000);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return interval;
    }

    /**
     * A non-numeric alarm id makes Integer.parseInt throw NumberFormatException.
     */
    static void removeAlertNotification(Context context, String alarmId){
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.receivers");
        intent.setPackage(context.getPackageName());
        // The alarm id must be numeric and match the request code used when the alarm was set,
        // with the same "com.receivers" action, package and flags (AlarmRunnable).
        int id = Integer.parseInt(alarmId);
        alarmMgr.cancel(PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Applies server my-schedule rows. Status "D" removes the calendar entry and then the row
     * matched by agenda, event and app group. Any other status upserts the row. An existing
     * calendar entry is rebuilt in the selected calendar, and rows without one are stored with an
     * empty id.
     */
    public static void insertMySchedules(Context context, JSONArray schedules) {
        SQLiteStatement statementInsert = null, statementDelete = null;
        JSONObject obj = null;
        String status = null;
        String agendaId;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            statementInsert = db.compileStatement(INSERT_MYSCHEDULE);
            statementDelete = db.compileStatement(DELETE_MYSCHEDULE);
            int calId = ScheduleDAO.listSelectedCalendars(context);
            // Event-level default for reminders, used for rows whose add_by is not "D".
            boolean shouldRemindDefaults = EventPreferenceUtil.getInt("mySchedule_reminder", EventEdgeApplication.EVENT_ID, 0) != 0;

            for (int idx = 0; idx < schedules.length(); idx++) {
                obj = schedules.optJSONObject(idx);

                status = obj.optString("status");

                agendaId = obj.optString("fk_agenda_id", "0");

                // Here "D" in status means delete. It is a different field from add_by, whose "D"
                // picks how shouldRemind is chosen.
                if (status.equalsIgnoreCase("D")) {

                    try{
                        if(getCalendarEventID(agendaId)>0) {
                            deleteCalendarEntry(context, getCalendarEventID(agendaId));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    statementDelete.clearBindings();
                    statementDelete.bindString(1, agendaId);
                    statementDelete.bindString(2, obj.optString("fk_event_id"));
                    statementDelete.bindString(3, obj.optString("fk_app_group_id"));
                    statementDelete.execute();
                } else {
                    // A missing add_by counts as "D". Those rows keep whatever reminder choice the
                    // local row already had. Other rows take the event default.
                    String addByValue = obj.optString("add_by", "D");
                    boolean shouldRemind;
                    if (addByValue.equals("D")) {
                        shouldRemind = isInMyScheduleAndShowReminder(agendaId);
                    } else {
                        shouldRemind = shouldRemindDefaults;
                    }
                    String calendarEventId = null;
                    // Only agendas that already had a calendar entry get a new one. A failure
                    // clears the id so an empty value is stored.
                    try{
                        if(getCalendarEventID(agendaId)>0) {
                            deleteCalendarEntry(context, getCalendarEventID(agendaId));
                            if (calId > 0) {
                                calendarEventId = makeNewCalendarEntry(context, calId, agendaId);
                            }
                        }
                    }catch (Exception e){
                        calendarEventId = null;
                        e.printStackTrace();
                    }

                    // Bind order follows INSERT_MYSCHEDULE's columns. A missing fk_app_group_id is
                    // stored as "-1".
                    statementInsert.bindString(1, agendaId);
                    statementInsert.bindString(2, obj.optString("modified"));
                    statementInsert.bindString(3, obj.optString("fk_event_id"));
                    statementInsert.bindString(4, obj.optString("fk_app_group_id", "-1"));
                    statementInsert.bindString(5, addByValue);
                    statementInsert.bindString(6, CommonUtil.toString(shouldRemind));
                    statementInsert.bindString(7, TextUtils.isEmpty(calendarEventId) ? "" : calendarEventId);
                    statementInsert.execute();
                    statementInsert.clearBindings();
                }
            }

        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statementInsert, null);
            DatabaseUtil.closeResource(statementDelete, null);
        }
    }
    /*
     * Function to Insert or delete checkIn data from a JSON array
     */
    public static void insertCheckIn(JSONArray checkIns) {
        // Status "D" deletes the check-in for the agenda, and any other status upserts agenda,
        // type and modified. Each statement is compiled once and rebound for every element.
        SQLiteStatement statementInsert = null, statementDelete = null;
        JSONObject obj = null;
        String status = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();

            statementInsert = db.compileStatement(INSERT_TO_MYCHECK_IN);
            statementDelete = db.compileStatement(DELETE_MYCHECK_IN);
            for (int idx = 0; idx < checkIns.length(); idx++) {

                obj = checkIns.optJSONObject(idx);
                status = obj.optString("status");
                if (status.equalsIgnoreCase("D")) {

                    statementDelete.clearBindings();
                    statementDelete.bindString(1, obj.optString("fk_agenda_id"));
                    statementDelete.execute();

                } else {
                    statementInsert.clearBindings();
                    statementInsert.bindString(1, obj.optString("fk_agenda_id"));
                    statementInsert.bindString(2, obj.optString("check_in_type"));
                    statementInsert.bindString(3, obj.optString("modified"));
                    statementInsert.execute();
                }

            }

        } catch (DbException dbException) {
            dbException.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statementInsert, null);
            DatabaseUtil.closeResource(statementDelete, null);
        }

    }

    /**
     * Logs "AddNote" to both analytics services only when no note row exists yet for the session
     * and event id. It must therefore run before saveNotes writes the row.
     */
    static boolean trackNoteAddedEvent(String agendaId, String appId) {
        boolean res = false;
        Cursor cursor=null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_ALREADY_NOTE_ADDED, new String[]{agendaId, appId});
            if (!cursor.moveToFirst()) {
                AnalyticsUtil.logEvent("AddNote");
                FlurryAgent.logEvent("AddNote");
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null,cursor);
        }
        return res;
    }

    /**
     * Returns the user's rating for the row and field, or -1 when none is rated. Arguments are
     * bound row id first, matching the query.
     */
    static float getMyRating(String smallFieldId, String rowId) {
        Cursor cursor = null;
        float myRating = -1f;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_MY_RATING, new String[]{rowId, smallFieldId});
            if (cursor.moveToFirst()) {
                myRating = cursor.getFloat(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return myRating;
    }

    /**
     * Returns the average rating, or -1 when the row has no average. Binding order is the same as
     * getMyRating.
     */
    static float getAvgRating(String smallFieldId, String rowId) {
        Cursor cursor = null;
        float avgRating = -1f;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_AVG_RATING, new String[]{rowId, smallFieldId});
            if (cursor.moveToFirst()) {
                avgRating = cursor.getFloat(0);
            }
        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return avgRating;
    }

    /**
     * Counts visible active sessions at a location by counting the grouped rows. Returns 0 when
     * none match.
     */
    public static int getAgendaCountByLocId(int locId) {
        int count = 0;
        Cursor cursor = null;
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;

        try {
            String qry = GET_AGENDA_COUNT_BY_LOC_ID;
            String sql = qry.replace("_isSpeakerLoggedIn_",
                    isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(
                    sql,
                    new String[]{"" + locId, EventEdgeApplication.EVENT_ID});
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return count;
    }

    /**
     * Returns {pin id, map id, pin feature id, show_in_exhibitor, map feature id} for the first
     * map holding the schedule row's pin, or null when none does.
     */
    static int[] getInteractiveMapId(String rowId) {
        Cursor cursor=null;
        int values[] = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_INTERACTIVE_MAP_FOR_SCHEDULE, new String[]{rowId, String.valueOf(1)});
            if (cursor.moveToFirst()) {
                values = new int[5];
                values[0] = cursor.getInt(0);
                values[1] = cursor.getInt(1);
                values[2] = cursor.getInt(2);
                values[3] = cursor.getInt(3);
                values[4] = cursor.getInt(4);
            }

        } catch (DbException e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return values;
    }

    /**
     * True when an active link exists between the agenda and the speaker. Errors give false.
     */
    static boolean isSessionConnectedWithSpeaker(String agendaId, int speakerId) {
        boolean isConnected = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(IS_SESSION_CONNECTED_WITH_SPEAKER, new String[]{agendaId, String.valueOf(speakerId)});
            if (cursor.moveToFirst()) {
                if(cursor.getCount()>0){
                    isConnected = true;
                }
            }
        } catch (Exception e) {
            // treated as not connected
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return isConnected;
    }
}
