/*
 * Builds and runs SQLite queries over event attendee profiles joined to the current user's
 * connections, plus single-row lookups of connection status, response flag and permission rows.
 * The three list methods assemble one SELECT from the string fragments below in a fixed order:
 * base columns, a group-key column chosen by the sort flag, status columns, FROM/WHERE,
 * setting-driven status filters, an optional seven-way LIKE search and optional id restrictions.
 * Positional arguments are collected in the same order as the placeholders they fill.
 * getAttendeesListCursor hands the finished query to a cursor loader, while
 * getAttendeesListCursor1 and getContactListCursor run it at once, read 400 rows from a bundle
 * offset and map each row into a ProfileListVO.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class ProfileListsDAO  {
    /**
     * Sort flag values read from the bundle key sortFlag; in each list method the flag picks both
     * the group_by expression appended after the base columns and the ORDER BY terms.
     */
    public static final int LAST_NAME = 1;
    private static final int FIRST_NAME = 0;
    protected static final int JOB_TITLE = 2;
    protected static final int COMPANY = 3;

    // Query infrastructure
    @SuppressWarnings("SpellCheckingInspection")
    private static final String GET_ATTENDEES_LIST = "SELECT profile_id AS _id ,salutation,first_name,last_name,nick_name,"
            + "picture,company,designation ,";
    /**
     * The group key is the upper-cased first character of the trimmed name, so '  anna' groups
     * under 'A'. A null name gives a null key, and the WHERE clause's group_by IS NOT NULL test
     * then drops that row.
     */
    private static final String GET_GROUPBY_FNAME = " upper(substr(TRIM(first_name),1,1)) AS group_by  ";
    private static final String GET_GROUPBY_LNAME = " upper(substr(TRIM(last_name),1,1)) AS group_by  ";
    /**
     * Rows whose company is null or empty get one fixed literal as their key rather than null, so
     * they survive the group_by IS NOT NULL filter and share a single group; the designation
     * variant below works the same way.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String GET_GROUPBY_COMPANY = " CASE WHEN length(ifnull(company,'')) > 0 THEN TRIM(company) ELSE 'ZZZ9-$' END AS group_by ";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String GET_GROUPBY_TYPE = "CASE WHEN length(ifnull(designation,'')) > 0 THEN TRIM(designation) ELSE 'ZZZ9-$' END AS group_by ";

    /**
     * Appended when the event setting show_profile_before_login is true; rows with status 'D' or
     * 'I' are left out.
     */
    private static final String SELECT_ALL = "AND ap.status NOT IN ('D', 'I') ";

    /**
     * Used when that setting is false; it also leaves out status 'R', so fewer rows appear than
     * with SELECT_ALL.
     */
    private static final String SELECT_ACTIVE_ONLY = "AND ap.status NOT IN ('D', 'I', 'R') ";

    /**
     * Binds the bundle's except_profiles string as one value that profile_id is compared against.
     */
    private static final String EXCEPT_PROFILES = " AND profile_id NOT IN ( ? ) ";

    /**
     * Contact variant of the FROM/WHERE clause with a second placeholder after the event id,
     * filled with the current user's profile id so the user never lists themself. SQLite resolves
     * the select-list alias group_by inside WHERE, and a null first or last name makes the
     * concatenation null, so such rows fail the != '' test too.
     */
    private static final String GET_ATTENDEES_LINE_JOIN_CONTACT =
            " FROM acnt_profiles ap "
                    + "  LEFT JOIN acnt_my_connections"
                    + " ON profile_id = fk_friend_id "
                    + "  WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND searchable = 'Y' AND first_name || last_name != '' AND profile_id!= ?  ";

    /**
     * Attendee variant with only the event id placeholder; the clause ends in a space so the
     * AND-prefixed fragments appended next stay separate tokens.
     */
    private static final String GET_ATTENDEES_LINE_JOIN_ALL =
            " FROM acnt_profiles ap "
                    + " LEFT JOIN acnt_my_connections ON profile_id = fk_friend_id "
                    + "  WHERE ap.fk_event_id=? AND group_by IS NOT NULL AND searchable = 'Y' AND first_name || last_name != '' ";

    /**
     * Seven placeholders, so every caller that appends this binds the same %text% pattern seven
     * times, after the arguments of all earlier placeholders.
     */
    private static final String GET_ATTENDEES_SEARCH = "AND (first_name LIKE ? OR last_name LIKE ? OR company LIKE ? OR designation LIKE ?" +
            " OR nick_name LIKE ? OR first_name ||' '|| last_name LIKE ? OR salutation LIKE ?) ";

    private static final String GET_MY_CONECTION_RESPONSE_NEEDED = "SELECT response_needed from acnt_my_connections where fk_friend_id= ?";

    private static final String GET_MY_CONECTION_STATUS = "SELECT status from acnt_my_connections where fk_friend_id= ?";

    /**
     * Appended only by getContactListCursor, turning the LEFT JOIN into a requirement that a
     * connection row with status 'C' exists.
     */
    private static final String GET_CONNECTED_ATTENDEE = " AND acnt_my_connections.status='C' ";

    /**
     * A match needs an active row (status 1) from the current user's profile to the given profile
     * for the given permission id.
     */
    private static final String GET_ATTENDEE_PERMISSION_STATUS = "SELECT acnt_profile_permission_id from acnt_profile_permissions " +
            "where from_profile_id= ?  AND for_profile_id=? AND fk_permission_id = ? AND status = 1 ";

    /**
     * The LEFT JOIN can yield several rows per profile; grouping on _id and its group key
     * collapses them to one row each, and SQLite then takes the status columns from one of the
     * matching connection rows.
     */
    private static final String ORDER_BY = " group by _id,group_by ORDER BY ";

    /**
     * Supplies columns 9 and 10 read by the mapping loops; it starts with a comma because it
     * always follows the group_by expression.
     */
    private static final String GET_FIELD_STATUS = ",acnt_my_connections.status as mstatus, response_needed ";

    /**
     * Returns "C" without touching the database when the event is preconnected; otherwise the
     * status of the first connection row for the profile, or null when no row exists or the query
     * throws.
     */
    public static String getConnectionStatus(String forProfileId) {
        Cursor cursor = null;
        String status = null;

        // every attendee counts as connected when the event is preconnected
        if (EventSettings.getBoolean("acnt_preconnected",
                EventEdgeApplication.EVENT_ID))
            return "C";

        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_MY_CONECTION_STATUS, new String[]{forProfileId});
            // Only the first matching row is read; moveToFirst returning false leaves status null.
            if (cursor.moveToFirst()) {
                status = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return status;
    }

    /**
     * True only when the first connection row for the profile holds 1 in response_needed; no row,
     * any other value or an exception all give false.
     */
    static boolean getConnectionResponseNeeded(String forProfileId) {
        Cursor cursor = null;
        boolean flag = false;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            cursor = database.rawQuery(GET_MY_CONECTION_RESPONSE_NEEDED, new String[]{forProfileId});
            if (cursor.moveToFirst() && (cursor.getInt(0) == 1)) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return flag;
    }

    /**
     * True when at least one active permission row matches; an exception is printed and yields
     * false.
     */
    public static boolean checkAttendeeBlocked(String forProfileId, String mPermissionId) {
        Cursor mCursor = null;
        boolean isExist = false;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            // Argument order must follow the query: current profile as from_profile_id, then the
            // target profile, then the permission id.
            mCursor = database.rawQuery(ProfileListsDAO.GET_ATTENDEE_PERMISSION_STATUS, new String[]{EventEdgeApplication.PROFILE_ID,
                    forProfileId, mPermissionId});
            isExist = mCursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, mCursor);
        }
        return isExist;
    }

    /**
     * Builds the attendee query and wraps it in a SQLiteCursorLoader, so nothing runs against the
     * database here and no row limit is applied. Any exception while building is printed and the
     * method returns null.
     */
    public static SQLiteCursorLoader getAttendeesListCursor(Context context, Bundle mBundle) {
        final StringBuilder sbQuery = new StringBuilder();
        StringBuilder addedProfileIdsSb = new StringBuilder();
        try {
            String search_text;
            int sortFlag;
            String exceptProfiles;
            // With a null bundle the defaults are last-name sort, no search and no exclusions.
            if (mBundle != null) {
                if (mBundle.containsKey("searchtext")
                        && !TextUtils.isEmpty(mBundle.getString("searchtext"))) {
                    // The search text is wrapped in % so each LIKE matches it anywhere in the
                    // field; e.g. "ann" becomes "%ann%".
                    search_text = "%" + mBundle.getString("searchtext") + "%";
                } else {
                    search_text = null;
                }

                if (mBundle.containsKey("sortFlag")) {
                    sortFlag = mBundle.getInt("sortFlag");
                } else {
                    sortFlag = LAST_NAME;
                }

                if (mBundle.containsKey("except_profiles")) {
                    exceptProfiles = mBundle.getString("except_profiles");
                } else {
                    exceptProfiles = null;
                }

                // Added and selected ids are joined into one comma-separated list; e.g. added [5,
                // 7] and selected [9] give "5, 7,9", which later becomes AND _id IN (5, 7,9).
                if (mBundle.containsKey("added_profiles")) {
                    ArrayList<Integer> addedProfileIds = mBundle.getIntegerArrayList("added_profiles");
                    if (addedProfileIds != null && addedProfileIds.size() > 0) {
                        for (int i = 0; i < addedProfileIds.size(); i++) {
                            addedProfileIdsSb.append(addedProfileIds.get(i));
                            if (i != addedProfileIds.size() - 1) {
                                addedProfileIdsSb.append(", ");
                            }
                        }
                    }
                }

                if (mBundle.containsKey("selected_profiles")) {
                    ArrayList<Integer> selectedProfileIds = mBundle.getIntegerArrayList("selected_profiles");
                    if (selectedProfileIds != null && selectedProfileIds.size() > 0) {
                        // A comma is inserted only when added ids already exist, so a
                        // selected-only list has no leading comma.
                        if (addedProfileIdsSb.length() > 0) {
                            addedProfileIdsSb.append(",");
                        }
                        for (int i = 0; i < selectedProfileIds.size(); i++) {
                            addedProfileIdsSb.append(selectedProfileIds.get(i));
                            if (i != selectedProfileIds.size() - 1) {
                                addedProfileIdsSb.append(", ");
                            }
                        }
                    }
                }
            } else {
                sortFlag = LAST_NAME;
                search_text = null;
                exceptProfiles = null;
            }

            // GET_ATTENDEES_LIST ends with a comma, so the group_by expression from the switch
            // must come next for the SQL to parse.
            sbQuery.append(GET_ATTENDEES_LIST);

            String orderBy = "";
            // Last-name sort orders by last then first name; job title and company sorts order by
            // group key first, so rows with the same designation or company stay together.
            switch (sortFlag) {
                case FIRST_NAME:
                    sbQuery.append(GET_GROUPBY_FNAME);
                    orderBy = "first_name COLLATE NOCASE, last_name COLLATE NOCASE";
                    break;

                case LAST_NAME:
                    orderBy = "last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_LNAME);
                    break;

                case JOB_TITLE:
                    orderBy = "group_by COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_TYPE);
                    break;

                case COMPANY:
                    orderBy = "group_by COLLATE NOCASE, company COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_COMPANY);
                    break;

            }

            // Arguments are collected in the exact order their placeholders appear in the query
            // text.
            ArrayList<Object> args = new ArrayList<>();

            sbQuery.append(GET_FIELD_STATUS);
            sbQuery.append(GET_ATTENDEES_LINE_JOIN_ALL);
            // Fills the single event id placeholder of GET_ATTENDEES_LINE_JOIN_ALL.
            args.add(EventEdgeApplication.EVENT_ID);

            // An empty or null except_profiles adds neither the clause nor an argument, keeping
            // the placeholder and argument counts equal.
            if (!TextUtils.isEmpty(exceptProfiles)) {
                sbQuery.append(EXCEPT_PROFILES);
                args.add(exceptProfiles);
            }

            // The setting decides whether status 'R' rows are listed as well.
            if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
                sbQuery.append(SELECT_ALL);
            }
            else {
                sbQuery.append(SELECT_ACTIVE_ONLY);
            }

            //add search query
            if (!TextUtils.isEmpty(search_text)) {
                sbQuery.append(GET_ATTENDEES_SEARCH);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
            }

            // Ids are written into the SQL text, not bound, so this step adds no argument.
            if (addedProfileIdsSb.length() > 0) {
                sbQuery.append("AND _id IN (");
                sbQuery.append(addedProfileIdsSb.toString());
                sbQuery.append(") ");
            }

            sbQuery.append(" AND fk_feature_id = 26 ");
            sbQuery.append(ORDER_BY);
            sbQuery.append(orderBy);

            // Every value added to args is a String, so the cast holds; the array length equals
            // the number of placeholders.
            String[] arguments = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                arguments[i] = (String) args.get(i);
            }
            return new SQLiteCursorLoader(context, DatabaseUtil.getmOpenHelper(), sbQuery.toString(), arguments);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Runs the same attendee query as getAttendeesListCursor directly and maps rows into
     * ProfileListVO objects, 400 at a time starting at the bundle's count offset. Returns an empty
     * list when no row matches and null when an exception occurs.
     */
    public static ArrayList<ProfileListVO> getAttendeesListCursor1(Bundle mBundle) {
        final StringBuilder sbQuery = new StringBuilder();
        StringBuilder addedProfileIdsSb = new StringBuilder();
        Cursor cursor = null;
        int start = 0;
        try {
            String search_text;
            int sortFlag;
            String exceptProfiles;

            if (mBundle != null) {
                if (mBundle.containsKey("searchtext")
                        && !TextUtils.isEmpty(mBundle.getString("searchtext"))) {
                    search_text = "%" + mBundle.getString("searchtext") + "%";
                } else {
                    search_text = null;
                }

                if (mBundle.containsKey("sortFlag")) {
                    sortFlag = mBundle.getInt("sortFlag");
                } else {
                    sortFlag = LAST_NAME;
                }

                if (mBundle.containsKey("except_profiles")) {
                    exceptProfiles = mBundle.getString("except_profiles");
                } else {
                    exceptProfiles = null;
                }

                if (mBundle.containsKey("added_profiles")) {
                    ArrayList<Integer> addedProfileIds = mBundle.getIntegerArrayList("added_profiles");
                    if (addedProfileIds != null && addedProfileIds.size() > 0) {
                        for (int i = 0; i < addedProfileIds.size(); i++) {
                            addedProfileIdsSb.append(addedProfileIds.get(i));
                            if (i != addedProfileIds.size() - 1) {
                                addedProfileIdsSb.append(", ");
                            }
                        }
                    }
                }

                if (mBundle.containsKey("selected_profiles")) {
                    ArrayList<Integer> selectedProfileIds = mBundle.getIntegerArrayList("selected_profiles");
                    if (selectedProfileIds != null && selectedProfileIds.size() > 0) {
                        if (addedProfileIdsSb.length() > 0) {
                            addedProfileIdsSb.append(",");
                        }
                        for (int i = 0; i < selectedProfileIds.size(); i++) {
                            addedProfileIdsSb.append(selectedProfileIds.get(i));
                            if (i != selectedProfileIds.size() - 1) {
                                addedProfileIdsSb.append(", ");
                            }
                        }
                    }
                }

                // Row offset for paging; e.g. count 400 produces LIMIT 400,400, rows 401 to 800.
                if (mBundle.containsKey("count")) {
                    start = mBundle.getInt("count");
                }
            } else {
                sortFlag = LAST_NAME;
                search_text = null;
                exceptProfiles = null;
            }

            sbQuery.append(GET_ATTENDEES_LIST);

            String orderBy = "";
            switch (sortFlag) {
                case FIRST_NAME:

                    sbQuery.append(GET_GROUPBY_FNAME);
                    orderBy = "first_name COLLATE NOCASE, last_name COLLATE NOCASE";
                    break;

                case LAST_NAME:
                    orderBy = "last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_LNAME);
                    break;

                case JOB_TITLE:
                    orderBy = "group_by COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_TYPE);
                    break;

                case COMPANY:
                    orderBy = "group_by COLLATE NOCASE, company COLLATE NOCASE, last_name COLLATE NOCASE, first_name COLLATE NOCASE";
                    sbQuery.append(GET_GROUPBY_COMPANY);
                    break;

            }

            ArrayList<Object> args = new ArrayList<Object>();

            sbQuery.append(GET_FIELD_STATUS);
            sbQuery.append(GET_ATTENDEES_LINE_JOIN_ALL);
            args.add(EventEdgeApplication.EVENT_ID);

            if (!TextUtils.isEmpty(exceptProfiles)) {
                sbQuery.append(EXCEPT_PROFILES);
                args.add(exceptProfiles);
            }

            if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
                sbQuery.append(SELECT_ALL);
            }
            else
                sbQuery.append(SELECT_ACTIVE_ONLY);

            //add search query
            if (!TextUtils.isEmpty(search_text)) {
                sbQuery.append(GET_ATTENDEES_SEARCH);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
                args.add(search_text);
            }

            if (addedProfileIdsSb.length() > 0) {
                sbQuery.append("AND _id IN (");
                sbQuery.append(addedProfileIdsSb.toString());
                sbQuery.append(") ");
            }

            sbQuery.append(" AND fk_feature_id = 26 ");
            sbQuery.append(ORDER_BY);
            sbQuery.append(orderBy);

            String[] arguments = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                arguments[i] = (String) args.get(i);
            }

            // The LIMIT clause must come after ORDER BY, so it is appended last.
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            sbQuery.append(" LIMIT " + start + ",400");
            cursor = database.rawQuery(sbQuery.toString(), arguments);

            ArrayList<ProfileListVO> profileListVOs = new ArrayList<>();

            // an empty result returns the empty list
            if (!cursor.moveToFirst()) return profileListVOs;
            // Reading starts only after moveToFirst succeeds, so with no rows the caller gets an
            // empty list, as getContactListCursor also does.
            do {
                ProfileListVO profileVO = new ProfileListVO();
                // Column indexes follow the select list: 0 _id, 1 to 7 the profile fields, 8
                // group_by, 9 mstatus and 10 response_needed.
                profileVO.setId(cursor.getString(0));
                profileVO.setSalutation(cursor.getString(1));
                profileVO.setFirstname(cursor.getString(2));
                profileVO.setLastname(cursor.getString(3));
                profileVO.setNickName(cursor.getString(4));
                profileVO.setImageName(cursor.getString(5));
                profileVO.setCompanyname(cursor.getString(6));
                profileVO.setDesignation(cursor.getString(7));
                profileVO.setGroupBy(cursor.getString(8));
                profileVO.setStatus(cursor.getString(9));
                profileVO.setResponseNeeded(cursor.getInt(10));

                profileListVOs.add(profileVO);

            } while (cursor.moveToNext());

            return profileListVOs;

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // Reached only after an exception, because both success paths return inside the try.
        return null;
    }

    /**
     * Lists the current user's connections for the event, 400 rows from the count offset,
     * excluding the user's own profile. Defaults to first-name sort, unlike the attendee methods.
     * The list is created before the try, so an exception returns whatever rows were already read
     * rather than null.
     */
    static ArrayList<ProfileListVO> getContactListCursor(Bundle mBundle) {
        final StringBuilder sbQuery = new StringBuilder();
        ArrayList<ProfileListVO> profileList = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = DatabaseUtil.getDatabaseInstance();
            String search_text;
            String[] args;
            int sortFlag;
            int start = 0;
            if (mBundle != null) {
                if (mBundle.containsKey("searchtext")
                        && !TextUtils.isEmpty(mBundle.getString("searchtext"))) {
                    search_text = "%" + mBundle.getString("searchtext") + "%";
                } else {
                    search_text = null;
                }

                if (mBundle.containsKey("sortFlag")) {
                    sortFlag = mBundle.getInt("sortFlag");
                } else {
                    // The orderings here omit the secondary name terms used by the attendee
                    // methods; e.g. first-name sort orders by first_name only.
                    sortFlag = FIRST_NAME;
                }
                if (mBundle.containsKey("count")) {
                    start = mBundle.getInt("count");
                }
            } else {
                sortFlag = FIRST_NAME;
                search_text = null;
            }

            sbQuery.append(GET_ATTENDEES_LIST);

            String orderBy = "";
            switch (sortFlag) {
                case FIRST_NAME:

                    sbQuery.append(GET_GROUPBY_FNAME);
                    orderBy = "first_name COLLATE NOCASE";
                    break;

                case LAST_NAME:
                    sbQuery.append(GET_GROUPBY_LNAME);
                    orderBy = "last_name COLLATE NOCASE";
                    break;

                case JOB_TITLE:
                    sbQuery.append(GET_GROUPBY_TYPE);
                    orderBy = "group_by COLLATE NOCASE,last_name COLLATE NOCASE";
                    break;

                case COMPANY:
                    sbQuery.append(GET_GROUPBY_COMPANY);
                    orderBy = "group_by COLLATE NOCASE,company COLLATE NOCASE,last_name COLLATE NOCASE";
                    break;

            }

            sbQuery.append(GET_FIELD_STATUS);
            // Uses the contact join, whose extra placeholder takes the current profile id bound
            // second below.
            sbQuery.append(GET_ATTENDEES_LINE_JOIN_CONTACT);

            // The connected-only filter is added when the preconnected setting is empty or false,
            // so only preconnected events list attendees without a 'C' connection.
            String connected= EventSettings.getString("acnt_preconnected", EventEdgeApplication.EVENT_ID);
            if(TextUtils.isEmpty(connected) || !EventSettings.getBoolean("acnt_preconnected", EventEdgeApplication.EVENT_ID))
                sbQuery.append(GET_CONNECTED_ATTENDEE);

            if (EventSettings.getBoolean("show_profile_before_login", EventEdgeApplication.EVENT_ID)) {
                sbQuery.append(SELECT_ALL);
            }
            else
            sbQuery.append(SELECT_ACTIVE_ONLY);

            if (!TextUtils.isEmpty(search_text)) {
                sbQuery.append(GET_ATTENDEES_SEARCH);
                // Event id and profile id fill the join's two placeholders, then the search
                // pattern fills the seven LIKE placeholders, in query order.
                args = new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID,
                        search_text, search_text, search_text, search_text, search_text, search_text, search_text};
            } else {
                args = new String[]{EventEdgeApplication.EVENT_ID, EventEdgeApplication.PROFILE_ID};
            }

            sbQuery.append(ORDER_BY);
            sbQuery.append(orderBy);
            // Same paging as getAttendeesListCursor1: count 0 gives rows 1 to 400.
            sbQuery.append(" LIMIT " + start + ",400");

            cursor = database.rawQuery(sbQuery.toString(), args);

            if (cursor.moveToFirst()) {
                do {
                    ProfileListVO profileVO = new ProfileListVO();
                    profileVO.setId(cursor.getString(0));
                    profileVO.setSalutation(cursor.getString(1));
                    profileVO.setFirstname(cursor.getString(2));
                    profileVO.setLastname(cursor.getString(3));
                    profileVO.setNickName(cursor.getString(4));
                    profileVO.setImageName(cursor.getString(5));
                    profileVO.setCompanyname(cursor.getString(6));
                    profileVO.setDesignation(cursor.getString(7));
                    profileVO.setGroupBy(cursor.getString(8));
                    profileVO.setStatus(cursor.getString(9));
                    profileVO.setResponseNeeded(cursor.getInt(10));
                    profileList.add(profileVO);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        // An empty result or failed query gives an empty list, never null.
        return profileList;
    }
}
