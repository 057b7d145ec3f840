/*
 * Builds and runs SQL against the local sqlcipher event database to list speakers, tell who is
 * speaking now, load one speaker's details and list one speaker's sessions. Queries are assembled
 * from constant fragments. The tokens _isSpeakerLoggedIn_ and _speakerLoggedIn_ are replaced at
 * call time depending on whether EventEdgeApplication.SPEAKER_ID_LOGGEDIN is positive, which lets
 * private agendas count for the logged-in speaker. Direct lookups run rawQuery and close their
 * cursor in finally. The list methods hand the SQL and positional arguments to a
 * SQLiteCursorLoader for the caller to run. Exceptions are printed and turn into an empty list,
 * false or null.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class SpeakerDAO {

    /**
     * Scalar subquery that yields one color per agenda: because of the ORDER BY, an agenda in
     * several categories gets the color of the category whose name sorts first. It binds the event
     * id to its own ? and reads agenda_id from the enclosing query, so it only works inside a
     * query that exposes that column.
     */
    public static final String GET_AGENDA_CATEGORY_COLOR = " (SELECT category_color_code FROM event_agenda_categories eac, event_categories ec WHERE ec.category_id = eac.fk_category_id AND eac.fk_agenda_id = agenda_id AND ec.fk_event_id = ? AND ec.status = 'A' AND eac.status = 'A' ORDER BY category_name COLLATE NOCASE) AS category_color_code ";

    /**
     * Token in the select list of GET_AGENDA_LIST_BYSEAPKER, not in a WHERE clause; it is replaced
     * with a count subquery or with the literal 0.
     */
    private static final String REPLACE_SPEAKER_LOGGEDIN_TEXT = "_speakerLoggedIn_";
    /**
     * Binds the event id, then the current event time. A private agenda passes only if app_user
     * has a connection row for it, or through whatever text replaces _isSpeakerLoggedIn_. That
     * token is removed entirely when no speaker is logged in.
     */
    private static final String GET_SPEAKERS_SPEAKING_NOW = "SELECT person_id FROM event_people LEFT JOIN event_agenda_people ON person_id = fk_person_id LEFT JOIN event_agendas ON agenda_id = fk_agenda_id AND event_agendas.status = 'A'  LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 WHERE event_people.fk_event_id = ? AND event_agenda_people.status = 'A'  AND ? BETWEEN start_time AND end_time  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ";
    /**
     * Same filter as the query above with a third placeholder for one person_id, so a non-empty
     * result means that person is speaking now.
     */
    private static final String GET_SPEAKERS_SPEAKING_NOW_NEW = "SELECT person_id FROM event_people LEFT JOIN event_agenda_people ON person_id = fk_person_id LEFT JOIN event_agendas ON agenda_id = fk_agenda_id AND event_agendas.status = 'A'  LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 WHERE event_people.fk_event_id = ? AND event_agenda_people.status = 'A'  AND ? BETWEEN start_time AND end_time  AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_)  AND person_id = ?";

    /**
     * Column names used to build ORDER BY text, plus the Bundle keys read by
     * getSpeakersListCursor.
     */
    public static class Speakers {
        public static final String first_name = "first_name";
        public static final String last_name = "last_name";
        public static final String KEY_SEARCH = "searchtext";
        public static final String KEY_SORTTFLAG = "sortFlag";
    }

    /**
     * Collects person_id values from every matching row. The query has no DISTINCT, so an id can
     * appear more than once when several joined rows match. On an exception the list built so far
     * is returned.
     */
    public static ArrayList<Integer> getSpeakersSpeakingNow() {
        ArrayList<Integer> mupSelectedIconData = new ArrayList<Integer>();
        Cursor c = null;
        String query = GET_SPEAKERS_SPEAKING_NOW.replace("_isSpeakerLoggedIn_", EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0 ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Argument order must match the placeholder order: event id first, then the current
            // time from ScheduleDAO.
            c = db.rawQuery(query, new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime()});
            if (c.moveToFirst()) {
                do {
                    mupSelectedIconData.add(c.getInt(0));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return mupSelectedIconData;
    }

    /**
     * Only the row count is inspected, so the answer is true as soon as one current session links
     * this speaker; any error yields false.
     */
    public static boolean getSpeakersSpeakingNow(long speakerId) {
        Cursor c = null;
        boolean isSpeakingNow = false;
        String query = GET_SPEAKERS_SPEAKING_NOW_NEW.replace("_isSpeakerLoggedIn_", EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0 ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : "");

        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            c = db.rawQuery(query, new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime(), String.valueOf(speakerId)});
            if (c.getCount() > 0) {
                isSpeakingNow = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, c);
        }
        return isSpeakingNow;
    }

    /**
     * TRIM removes the leading space left when salutation is null; for example, a null salutation
     * with Ann and Lee becomes ' Ann Lee' and then 'Ann Lee'. The fragment ends with a comma after
     * isSpeackingNow, so a group_by column has to be appended before GET_SPEAKERS_FIELD_2. Its ?
     * is the current time, which is why every selectionArgs array in getSpeakersListCursor starts
     * with the time.
     */
    private static final String GET_SPEAKERS_FIELD = "SELECT person_id AS _id, first_name, last_name, TRIM(CASE WHEN event_people.salutation IS NULL THEN '' ELSE event_people.salutation END || ' ' || first_name || ' ' || last_name) AS name, person_image, job_title, company_name, " +
            "(SELECT COUNT(agenda_id) FROM event_agendas LEFT JOIN event_agenda_people ON person_id = fk_person_id  LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1  WHERE event_agendas.status ='A' AND agenda_id = fk_agenda_id AND ? BETWEEN start_time AND end_time   AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ) > 0 AS isSpeackingNow,  ";
    /**
     * The second and third placeholders are both the feature id: one limits favorites, the other
     * limits the people rows. The join to event_agenda_people can repeat a person, which the later
     * GROUP BY person_id collapses.
     */
    private static final String GET_SPEAKERS_FIELD_2 = ",event_people.featured, favorite_id IS NOT NULL AS favorited FROM event_people LEFT JOIN event_agenda_people ON person_id = fk_person_id   LEFT JOIN event_favorites ON person_id = fk_row_id AND event_favorites.status = 'A' AND event_favorites.fk_feature_id =  ?  WHERE event_people.fk_feature_id = ? and event_people.status = 'A' ";

    private static final String GET_ONLY_FEATURED = " AND event_people.featured = 'Y' ";
    /**
     * Filters on the favorited alias from the select list, not on a table column.
     */
    private static final String GET_ONLY_FAVORITED = " AND favorited = 1 ";
    private static final String GET_BY_AGENDA = " AND fk_agenda_id = ? ";
    /**
     * Four placeholders, each bound to the same %text% pattern.
     */
    private static final String GET_SEARCH = " AND (name LIKE ? OR company_name LIKE ? OR job_title LIKE ? OR first_name ||' '|| last_name LIKE ?) ";
    /**
     * Always appended after the optional filters, so the event id is always the last bound
     * argument; the caller appends the sort columns after ORDER BY.
     */
    private static final String ORDER_BY = " AND event_people.fk_event_id = ? group by person_id ORDER BY ";
    /**
     * Groups by the upper-cased first letter of the trimmed last name; for example, ' lee' becomes
     * 'L'.
     */
    private static final String ADD_GROUP_LAST_NAME = "upper(substr(TRIM(last_name),1,1)) AS group_by ";
    private static final String ADD_GROUP_FIRST_NAME = "upper(substr(TRIM(first_name),1,1)) AS group_by ";
    /**
     * In speaking-now mode every row falls in group 0, so the list shows one section ordered by
     * isSpeackingNow first.
     */
    private static final String ADD_GROUP_SPEAKING_NOW = " 0 AS group_by  ";
    /**
     * The favorites join matches on the person row's own fk_feature_id, so the only bound argument
     * is the person id.
     */
    private static final String GET_SPEAKER_DETAILS = "SELECT first_name, person_image,last_name, job_title, company_name, person_id AS _id, featured, favorite_id IS NOT NULL AS favorited,event_people.fk_feature_id, salutation  FROM event_people LEFT JOIN event_favorites ON person_id = fk_row_id AND event_favorites.fk_feature_id = event_people.fk_feature_id  AND event_favorites.status = 'A' " +
            " WHERE person_id = ? AND event_people.status = 'A'  ";
    /**
     * Only the presence of rows is used.
     */
    private static final String GET_FEATURED_SPEAKERS = "SELECT person_id FROM event_people WHERE fk_event_id = ? AND fk_feature_id = ? AND status = 'A'  AND event_people.featured = 'Y' ";

    /**
     * Chooses the sort and grouping from sortFlag, whose default is SpeakerActivity.SORT_MODE and
     * which a Bundle can override. Value 2 puts speakers who are speaking now first, 1 groups by
     * last initial and 0 groups by first initial. It then adds tab, agenda and search filters and
     * returns an unstarted loader, or null if building fails.
     */
    public static SQLiteCursorLoader getSpeakersListCursor(Context context, Bundle bundle) {
        String orderbyString = Speakers.last_name + " COLLATE NOCASE," + Speakers.first_name + " COLLATE NOCASE";
        int sortFlag = SpeakerActivity.SORT_MODE;
        String searchString = null, s_feature_id = null, s_categoryId = null;
        Constants.ListTab listTab = null;
        StringBuffer query = new StringBuffer();
        try {
            if (bundle != null) {
                if (bundle.containsKey(Speakers.KEY_SEARCH)) {
                    searchString = bundle.getString(Speakers.KEY_SEARCH);
                    // An empty search string is kept as is and treated as no search by the later
                    // TextUtils.isEmpty checks.
                    if (!TextUtils.isEmpty(searchString))
                        searchString = "%" + bundle.getString(Speakers.KEY_SEARCH) + "%";

                }
                if (bundle.containsKey(Speakers.KEY_SORTTFLAG)) {
                    sortFlag = bundle.getInt(Speakers.KEY_SORTTFLAG);
                }

                if (bundle.containsKey("scheduleid")) {

                    s_categoryId = bundle.getString("scheduleid");

                }
                if (bundle.containsKey("extra_list_tab"))
                    listTab = (Constants.ListTab) bundle.getSerializable("extra_list_tab");
                if (bundle.containsKey("extra_feature_id"))
                    s_feature_id = String.valueOf(bundle.getInt("extra_feature_id"));
            }

            // Only sortFlag 0 switches to first-name-then-last-name; every other value keeps the
            // last-name-first default.
            if (sortFlag == 0) {
                orderbyString = Speakers.first_name + " COLLATE NOCASE," + Speakers.last_name + " COLLATE NOCASE";
            }


            // Must be the first fragment so that its time placeholder lines up with the first
            // element of selectionArgs.
            query.append(GET_SPEAKERS_FIELD.replace("_isSpeakerLoggedIn_", EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0 ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : ""));
            String[] selectionArgs = null;
            if (sortFlag == 2) {
                query.append(ADD_GROUP_SPEAKING_NOW);
                query.append(GET_SPEAKERS_FIELD_2);
                if (listTab != null) {
                    if (listTab == Constants.ListTab.Featured) {
                        query.append(GET_ONLY_FEATURED);
                    } else if (listTab == Constants.ListTab.Favorited) {
                        query.append(GET_ONLY_FAVORITED);
                    }
                }

                if (!TextUtils.isEmpty(s_categoryId)) {
                    query.append(GET_BY_AGENDA);
                    if (TextUtils.isEmpty(searchString)) {

                        // Five placeholders in query order: time, feature id for favorites,
                        // feature id for people, agenda id, event id.
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, s_categoryId, EventEdgeApplication.EVENT_ID};
                    } else {
                        query.append(GET_SEARCH);
                        // Nine arguments, with the four search patterns between the agenda id and
                        // the trailing event id, following the order in which the fragments were
                        // appended.
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, s_categoryId, searchString, searchString, searchString, searchString, EventEdgeApplication.EVENT_ID};
                    }
                    query.append(ORDER_BY);
                    query.append(" isSpeackingNow DESC, ");
                    query.append(orderbyString);
                } else {

                    if (TextUtils.isEmpty(searchString)) {
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, EventEdgeApplication.EVENT_ID};
                    } else {
                        String time = ScheduleDAO.getEventCurrentTime();
                        query.append(GET_SEARCH);
                        selectionArgs = new String[]{time, s_feature_id, s_feature_id, searchString, searchString, searchString, searchString, EventEdgeApplication.EVENT_ID};
                    }
                    query.append(ORDER_BY);
                    query.append(" isSpeackingNow DESC, ");
                    query.append(orderbyString);
                }
            } else {
                // Outside speaking-now mode, the group_by column is the first-letter expression
                // that matches the chosen sort, so section headers follow the alphabetical order.
                if (sortFlag == 1) {

                    query.append(ADD_GROUP_LAST_NAME);

                } else if (sortFlag == 0) {
                    query.append(ADD_GROUP_FIRST_NAME);
                }
                query.append(GET_SPEAKERS_FIELD_2);
                if (listTab != null) {
                    if (listTab == Constants.ListTab.Featured) {
                        query.append(GET_ONLY_FEATURED);
                    } else if (listTab == Constants.ListTab.Favorited) {
                        query.append(GET_ONLY_FAVORITED);
                    }
                }
                if (!TextUtils.isEmpty(s_categoryId)) {
                    query.append(GET_BY_AGENDA);
                    if (TextUtils.isEmpty(searchString)) {

                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, s_categoryId, EventEdgeApplication.EVENT_ID};
                    } else {
                        query.append(GET_SEARCH);
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, s_categoryId, searchString, searchString, searchString, searchString, EventEdgeApplication.EVENT_ID};
                    }
                    query.append(ORDER_BY);
                    query.append(orderbyString);
                } else {
                    if (TextUtils.isEmpty(searchString)) {
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, EventEdgeApplication.EVENT_ID};
                    } else {
                        query.append(GET_SEARCH);
                        selectionArgs = new String[]{ScheduleDAO.getEventCurrentTime(), s_feature_id, s_feature_id, searchString, searchString, searchString, searchString, EventEdgeApplication.EVENT_ID};

                    }
                    query.append(ORDER_BY);
                    query.append(orderbyString);
                }
            }
            // The loader receives the open helper, the finished SQL and the arguments; nothing is
            // executed here.
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                    query.toString(), selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first ? belongs to the category-color subquery (event id) and the second to is_happening
     * (current time), so selectionArgs must start with those two.
     */
    private static final String GET_AGENDA_LIST_BYSEAPKER = "SELECT DISTINCT agenda_id as _id,location_name,agenda_title,start_time," +
            GET_AGENDA_CATEGORY_COLOR + ",end_time, " +
            "CASE WHEN ? BETWEEN start_time AND end_time THEN 1 ELSE 0 END AS is_happening," +
            "  myschedule_id IS NOT NULL AS on_schedule, featured, " +
            "_speakerLoggedIn_ AS isAssignedToSpeaker," +
            "show_broadcast,broadcast_link,broadcast_view_link" +
            " FROM event_agendas,event_agenda_people " +
            " LEFT JOIN event_agenda_locations ON agenda_id = event_agenda_locations.fk_agenda_id " +
            "LEFT JOIN event_locations ON (location_id = event_agenda_locations.fk_location_id AND event_locations.status = 'A' ) " +
            "LEFT JOIN event_agenda_categories ON agenda_id = event_agenda_categories.fk_agenda_id " +
            "LEFT JOIN event_categories ON (category_id = event_agenda_categories.fk_category_id AND event_categories.status = 'A' ) " +
            " LEFT JOIN t_my_schedule AS MS ON agenda_id = MS.fk_agenda_id " +
            "LEFT JOIN app_user ON app_user.record_id =event_agendas.agenda_id AND app_user.status  = 'A'  AND feature_id = 1 ";
    /**
     * The ? is the speaker's person id, bound third after the event id and the time.
     */
    private static final String WHERE_AGENDA_LIST_BYSEAPKER = " WHERE agenda_id = event_agenda_people.fk_agenda_id and event_agenda_people.fk_person_id = ? AND event_agendas.status = 'A'   AND event_agenda_people.status = 'A'   AND (app_user.connection_id IS NOT NULL OR event_agendas.is_private = 0 _isSpeakerLoggedIn_) ";
    /**
     * GROUP BY agenda_id collapses the duplicates produced by the location, category and schedule
     * joins into one row per agenda.
     */
    private static final String GROUP_BY_AGENDA_LIST_BYSEAPKER = " GROUP BY agenda_id ORDER BY start_time, agenda_title COLLATE NOCASE ";

    /**
     * Returns null unless the Bundle has extra_speaker_id. An optional searchText narrows the
     * sessions to those whose title, location name or small-aux value matches.
     */
    public static SQLiteCursorLoader getSchedulesForSpeaker(Context context, Bundle bundle) {
        String speakerId = "";
        String searchStirng = "";
        boolean isSpeakerLoggedIn = EventEdgeApplication.SPEAKER_ID_LOGGEDIN > 0;
        StringBuilder sb = new StringBuilder();
        try {
            if (bundle != null && bundle.containsKey("extra_speaker_id")) {
                speakerId = String.valueOf(bundle.getLong("extra_speaker_id"));
                if (bundle != null && bundle.containsKey("searchText") && !TextUtils.isEmpty(bundle.getString("searchText"))) {
                    searchStirng = "%" + bundle.getString("searchText") + "%";
                }
                // For a logged-in speaker, isAssignedToSpeaker becomes the count of that speaker's
                // active links to the agenda, which is non-zero when they are assigned; otherwise
                // it is the constant 0.
                sb.append(GET_AGENDA_LIST_BYSEAPKER.replace(REPLACE_SPEAKER_LOGGEDIN_TEXT, isSpeakerLoggedIn ? getSpeakerLoggedInConditionForAgenda() : "0"));

                // The aux joins are added only when searching, because only the search clause
                // reads esad.value. The feature id 1 and the event id are written into the SQL
                // text rather than bound, so they do not shift the placeholder positions.
                // esad.fk_record_id is matched against the _id alias of agenda_id.
                if (!TextUtils.isEmpty(searchStirng)) {
                    // adding the event small aux params
                    sb.append(" LEFT JOIN event_small_aux AS esa ON esa.fk_feature_id=_featureid_ AND esa.fk_event_id=_eventid_ AND esa.status = 'A' LEFT JOIN event_small_aux_data AS esad ON esad.fk_record_id = _id AND esad.fk_small_field_id = esa.small_field_id AND esad.status= 'A' "
                            .replace("_featureid_", String.valueOf(1))
                            .replace("_eventid_", EventEdgeApplication.EVENT_ID));
                }

                sb.append(WHERE_AGENDA_LIST_BYSEAPKER.replace("_isSpeakerLoggedIn_", isSpeakerLoggedIn ? CommonsDAO.getSpeakerLoggedInConditionForAgenda() : ""));
                String[] selectionArgs;
                if (!TextUtils.isEmpty(searchStirng)) {
                    sb.append(" AND (agenda_title LIKE ? OR location_name LIKE ? OR esad.value LIKE ? ) ");
                    // Argument order follows the SQL: event id for the color subquery, time for
                    // is_happening, speaker id, then the same pattern three times.
                    selectionArgs = new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime(), speakerId, searchStirng, searchStirng, searchStirng};
                } else {
                    selectionArgs = new String[]{EventEdgeApplication.EVENT_ID, ScheduleDAO.getEventCurrentTime(), speakerId};
                }
                sb.append(GROUP_BY_AGENDA_LIST_BYSEAPKER);
                return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(),
                        sb.toString(), selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Returns null when no active person row matches or when the query fails before a row is read.
     */
    public static SpeakerVO getSpeakerVO(long speakerid) {
        SpeakerVO speakerVO = null;
        Cursor cur = null;

        try {
            cur = DatabaseUtil.getDatabaseInstance().rawQuery(GET_SPEAKER_DETAILS, new String[]{String.valueOf(speakerid)});
            if (cur.moveToFirst()) {
                speakerVO = new SpeakerVO();
                speakerVO.setFirstname(cur.getString(cur.getColumnIndex("first_name")));
                speakerVO.setLastname(cur.getString(cur.getColumnIndex("last_name")));
                speakerVO.setJobtitle(cur.getString(cur.getColumnIndex("job_title")));
                speakerVO.setCompanyname(cur.getString(cur.getColumnIndex("company_name")));
                // The id is read as an int and then converted to long through a string.
                speakerVO.setId(Long.parseLong(cur.getInt(cur.getColumnIndex("_id")) + ""));
                speakerVO.setImageName(cur.getString(cur.getColumnIndex("person_image")));
                speakerVO.setFavorited(CommonUtil.toBoolean(cur.getString(cur.getColumnIndex("favorited"))));
                // featured is true only when the stored flag equals Y, ignoring case.
                speakerVO.setFeatured(cur.getString(cur.getColumnIndex("featured")).equalsIgnoreCase("Y"));
                speakerVO.setFeatureId(cur.getString(cur.getColumnIndex("fk_feature_id")));
                speakerVO.setSalutation(cur.getString(cur.getColumnIndex("salutation")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return speakerVO;
    }

    /**
     * True when the event has at least one active, featured person under the given feature id; any
     * error yields false.
     */
    static boolean isThereAnyFeaturedSpeakers(int featureId) {
        boolean isThereAnyFeaturedSpeakers = false;
        Cursor cur = null;

        try {
            cur = DatabaseUtil.getDatabaseInstance().rawQuery(GET_FEATURED_SPEAKERS, new String[]{EventEdgeApplication.EVENT_ID, String.valueOf(featureId)});
            if (cur.getCount() > 0) {
                isThereAnyFeaturedSpeakers = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cur);
        }
        return isThereAnyFeaturedSpeakers;
    }

    /**
     * A correlated subquery that counts the logged-in speaker's active links to the outer query's
     * event_agendas.agenda_id. The speaker id is concatenated into the SQL as a number rather than
     * bound.
     */
    private static String getSpeakerLoggedInConditionForAgenda() {
        return " (SELECT count(fk_agenda_id)  FROM event_agenda_people WHERE status = 'A' AND fk_agenda_id = event_agendas.agenda_id AND fk_person_id = " + EventEdgeApplication.SPEAKER_ID_LOGGEDIN + ") ";
    }


}
