/*
 * Reads and writes profile data in the SQLCipher database from DatabaseUtil. Each method opens its
 * own cursor or compiled statement and closes it in a finally block. Most queries are scoped by
 * EventEdgeApplication.EVENT_ID or PROFILE_ID, read at call time, so the logged-in lookups depend
 * on saveLoggedInProfileIdForEvent having set PROFILE_ID for the current event. Writes use
 * update-then-insert or INSERT OR REPLACE, so repeated writes for one key overwrite a row instead
 * of adding another. Errors are printed and swallowed: readers return null, an empty list or a
 * default value.
 */
package com.ralnevel.android.eventedge.social;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.ui.MultiSelectSpinner;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads and writes the locally stored profiles, their contacts, admin fields, field settings,
 * connections and permissions.
 */
public class ProfileDAO {

    /**
     * The event id is bound first and the profile id second, matching the placeholder order. The
     * LEFT JOIN still returns a profile that has no connection row for the event; its
     * connection_status is then null.
     */
    private static final String GET_PROFILE = "SELECT profile_id, salutation, first_name, last_name, nick_name, picture, "
            + "company, designation, searchable, acnt_my_connections.status AS connection_status FROM acnt_profiles "
            + "LEFT JOIN acnt_my_connections ON acnt_my_connections.fk_friend_id = profile_id AND acnt_my_connections.fk_event_id = ? "
            + "WHERE profile_id = ?";
    /**
     * Ends with a space so the optional public filter and the ORDER BY clause can be appended
     * directly; only contacts with status 'A' are returned.
     */
    private static final String GET_CONTACTS = "SELECT contact_id, fk_field_type_id, contact_type, value, public FROM acnt_profile_contacts "
            + "WHERE fk_profile_id = ? AND status = 'A' ";
    private static final String GET_PUBLIC_CONTACTS = " AND public = 'Y' ";
    /**
     * The cast sorts sort_order numerically, so "10" comes after "2" rather than before it.
     */
    private static final String ORDER_BY_SORT = " ORDER BY CAST(sort_order AS INTEGER)";
    private static final String GET_NAME = "SELECT TRIM(IFNULL(first_name,'') || ' ' || IFNULL(last_name,'')) FROM acnt_profiles WHERE profile_id = ?";
    private static final String GET_NICK_NAME = "SELECT nick_name FROM acnt_profiles WHERE profile_id = ?";
    private static final String GET_PIN = "SELECT pin FROM acnt_profiles WHERE profile_id = ?";
    private static final String GET_FEATURE_ID = "SELECT fk_feature_id FROM acnt_profiles WHERE profile_id = ?";
    /**
     * A row that collides on the table's unique constraint is replaced, so saving the same
     * permission twice leaves one row.
     */
    private static final String INSERT_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions (fk_permission_id, from_profile_id, "
            + "acnt_profile_permission_id, for_profile_id, status, modified) VALUES (?,?,?,?,?,?)";
    private static final String INSERT_SCANNED_USER = "INSERT OR REPLACE INTO acnt_scanned_users (scanned_id, fk_profile_id, "
            + "scanned_profile_id, modified, fk_event_id, status) VALUES (?,?,?,?,?,?)";
    private static final String GET_OPTIONS = "SELECT option_text, field_options_id FROM acnt_profile_admin_fields_options "
            + "WHERE fk_admin_field_id = ? AND status = 'A' ORDER BY CAST(sort_order AS INTEGER)";
    private static final String GET_ADMIN_FIELD_DATA = "SELECT d.data_id, d.fk_field_id, d.value, d.public, s.field_label, s.show_label, s.show_value "
            + "FROM acnt_profile_admin_fields_data d LEFT JOIN acnt_profile_fields_settings s ON s.field_id = d.fk_field_id "
            + "WHERE d.fk_profile_id = ? AND d.fk_field_id = ? AND d.status = 'A' ORDER BY CAST(d.sort_order AS INTEGER)";
    private static final String GET_FIELD_SETTINGS = "SELECT field_id, field_ref_id, field_label, fk_field_type_id, show_on_device, "
            + "is_req, allow_add_more, only_for_admin, min_values FROM acnt_profile_fields_settings "
            + "WHERE fk_event_id = ? AND status = 'A' ORDER BY CAST(sort_order AS INTEGER)";

    /**
     * Returns null when no profile is logged in; otherwise loads that profile with all its
     * contacts, including non-public ones.
     */
    public static ProfileVO getBasicProfile() {
        if (TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID)) {
            return null;
        }
        return getProfile(EventEdgeApplication.PROFILE_ID, true);
    }

    /**
     * With full false only the public contacts are read.
     */
    public static ProfileVO getProfile(String profileId, boolean full) {
        // Returns null when no profile row exists or the first query fails. If the contact query
        // fails, the profile is still returned, but without its contact list.
        ProfileVO profileVO = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            cursor = db.rawQuery(GET_PROFILE, new String[]{EventEdgeApplication.EVENT_ID, profileId});
            if (cursor.moveToFirst()) {
                profileVO = new ProfileVO();
                profileVO.setProfileId(cursor.getString(0));
                profileVO.setSalutation(cursor.getString(1));
                profileVO.setFirstName(cursor.getString(2));
                profileVO.setLastName(cursor.getString(3));
                profileVO.setNickName(cursor.getString(4));
                profileVO.setPicture(cursor.getString(5));
                profileVO.setCompany(cursor.getString(6));
                profileVO.setDesignation(cursor.getString(7));
                profileVO.setSearchable(cursor.getString(8));
                profileVO.setConnectionStatus(cursor.getString(9));
                // Closed here because the variable is reused for the contact query, and the
                // finally block closes only the last cursor.
                cursor.close();

                ArrayList<ProfileContactVO> contacts = new ArrayList<>();
                cursor = db.rawQuery(GET_CONTACTS + (full ? "" : GET_PUBLIC_CONTACTS) + ORDER_BY_SORT,
                        new String[]{profileId});
                while (cursor.moveToNext()) {
                    ProfileContactVO contactVO = new ProfileContactVO();
                    contactVO.setContact_id(cursor.getString(0));
                    contactVO.setFk_field_type_id(cursor.getString(1));
                    contactVO.setContact_type(cursor.getString(2));
                    contactVO.setValue(cursor.getString(3));
                    contactVO.setIspublic(cursor.getString(4));
                    contacts.add(contactVO);
                }
                profileVO.setContactsList(contacts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return profileVO;
    }

    /**
     * Returns "" rather than null when the profile is missing; a profile with both name parts null
     * also gives "" through TRIM.
     */
    public static String getName(String profileId) {
        String name = getString(GET_NAME, profileId);
        return name == null ? "" : name;
    }

    /**
     * Returns null when the profile is not stored.
     */
    public static String getNickName(String profileId) {
        return getString(GET_NICK_NAME, profileId);
    }

    public static String getMyPin() {
        return getString(GET_PIN, EventEdgeApplication.PROFILE_ID);
    }

    /**
     * Falls back to 26 when the profile is missing, the column is null or it is not a number,
     * since parseInt throws in each case.
     */
    public static int getAttendeeFeatureId(String profileId) {
        String featureId = getString(GET_FEATURE_ID, profileId);
        try {
            return Integer.parseInt(featureId);
        } catch (Exception e) {
            return 26;
        }
    }

    /**
     * Returns the first column of the first row, or null when there is no row or the query fails.
     */
    private static String getString(String sql, String arg) {
        String value = null;
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(sql, new String[]{arg});
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return value;
    }

    /**
     * A new row keeps the empty date as modified, so the connection sync stamp is not moved.
     */
    public static void updateMyConnections(String status, String friendProfileId) {
        // The status and response_needed "0" are written both on update and on insert. The friend
        // id, event and modified stamp are added only when no row for the friend and event exists
        // yet, so an update keeps the old stamp.
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("response_needed", "0");
            int updated = db.update("acnt_my_connections", values, "fk_friend_id = ? AND fk_event_id = ?",
                    new String[]{friendProfileId, EventEdgeApplication.EVENT_ID});
            if (updated == 0) {
                values.put("fk_friend_id", friendProfileId);
                values.put("modified", Constants.EMPTY_DATE_STR);
                values.put("fk_event_id", EventEdgeApplication.EVENT_ID);
                db.insert("acnt_my_connections", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * permissionType goes into fk_permission_id and permissionId into acnt_profile_permission_id.
     * Every write stamps modified with the empty date, the same as new connection rows.
     */
    public static void updateProfilePermision(String permissionId, String fromProfileId, String forProfileId,
                                              int permissionType, int value) {
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_PERMISSION);
            statement.bindString(1, String.valueOf(permissionType));
            statement.bindString(2, fromProfileId);
            statement.bindString(3, permissionId);
            statement.bindString(4, forProfileId);
            statement.bindLong(5, value);
            statement.bindString(6, Constants.EMPTY_DATE_STR);
            statement.execute();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Stores the profiles scanned by profileId: {id, scanned_profile_id, modified, status}.
     */
    public static void saveMyQRHistory(JSONArray scannedUsers, String profileId, String eventId) {
        // Compiles one statement and reuses it for every entry, clearing the bindings between
        // rows. Entries that are not JSON objects are skipped. A missing fk_profile_id falls back
        // to profileId, or to "" when that is null, and a missing status falls back to "A". Every
        // row is stored under the given eventId. An exception stops the loop, so rows saved before
        // it stay stored.
        SQLiteStatement statement = null;
        try {
            statement = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_SCANNED_USER);
            for (int i = 0; i < scannedUsers.length(); i++) {
                JSONObject scanned = scannedUsers.optJSONObject(i);
                if (scanned == null) {
                    continue;
                }
                statement.clearBindings();
                statement.bindString(1, scanned.optString("id"));
                statement.bindString(2, scanned.optString("fk_profile_id", profileId == null ? "" : profileId));
                statement.bindString(3, scanned.optString("scanned_profile_id"));
                statement.bindString(4, scanned.optString("modified"));
                statement.bindString(5, eventId);
                statement.bindString(6, scanned.optString("status", "A"));
                statement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(statement, null);
        }
    }

    /**
     * Deletes every scanned-user row for all events, not just the current one.
     */
    public static void clearQRData() {
        try {
            DatabaseUtil.getDatabaseInstance().delete("acnt_scanned_users", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the logged-in profile's row is changed; nothing is updated when PROFILE_ID matches no
     * row.
     */
    public static void updateMyProfilePicture(String imageName) {
        try {
            ContentValues values = new ContentValues();
            values.put("picture", imageName);
            DatabaseUtil.getDatabaseInstance().update("acnt_profiles", values, "profile_id = ?",
                    new String[]{EventEdgeApplication.PROFILE_ID});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static MultiSelectSpinner.LabelValue[] getOptionText(int adminFieldId) {
        return getOptionText(adminFieldId, null);
    }

    /**
     * A non-null placeholder label is put first, with an empty value.
     */
    public static MultiSelectSpinner.LabelValue[] getOptionText(int adminFieldId, String placeholderLabel) {
        // Each option's label is its option_text and its value is its field_options_id, in numeric
        // sort order. When the field has no active options, the result is empty or holds only the
        // placeholder.
        ArrayList<MultiSelectSpinner.LabelValue> options = new ArrayList<>();
        if (placeholderLabel != null) {
            options.add(new MultiSelectSpinner.LabelValue(placeholderLabel, ""));
        }
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_OPTIONS, new String[]{String.valueOf(adminFieldId)});
            while (cursor.moveToNext()) {
                options.add(new MultiSelectSpinner.LabelValue(cursor.getString(0), cursor.getString(1)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return options.toArray(new MultiSelectSpinner.LabelValue[options.size()]);
    }

    /**
     * Returns every active value of one admin field for the profile in sort order, or an empty
     * list when there are none or the query fails. A value without a settings row gets a null
     * label, and both show flags are false.
     */
    public static ArrayList<AdminFieldsVO> getAdminFiledData(String profileId, int fieldId) {
        ArrayList<AdminFieldsVO> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_ADMIN_FIELD_DATA,
                    new String[]{profileId, String.valueOf(fieldId)});
            while (cursor.moveToNext()) {
                AdminFieldsVO vo = new AdminFieldsVO();
                vo.data_id = cursor.getString(0);
                vo.fkfieldId = cursor.getInt(1);
                vo.value = cursor.getString(2);
                vo.isPublic = isTrue(cursor.getString(3));
                vo.label = cursor.getString(4);
                vo.showLabel = isTrue(cursor.getString(5));
                vo.showValue = isTrue(cursor.getString(6));
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Returns the event's active field settings in numeric sort_order, or an empty list on
     * failure.
     */
    public static ArrayList<FieldSettingVO> getFieldSettingsOrder(String eventId) {
        ArrayList<FieldSettingVO> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseUtil.getDatabaseInstance().rawQuery(GET_FIELD_SETTINGS, new String[]{eventId});
            while (cursor.moveToNext()) {
                FieldSettingVO vo = new FieldSettingVO();
                vo.fieldId = cursor.getInt(0);
                vo.fieldRefId = cursor.getInt(1);
                vo.fieldLabel = cursor.getString(2);
                vo.fieldTypeId = cursor.getString(3);
                vo.showOnDevice = cursor.getString(4);
                vo.required = isTrue(cursor.getString(5));
                vo.allowAddMore = isTrue(cursor.getString(6));
                vo.onlyForAdmin = isTrue(cursor.getString(7));
                vo.minAdd = cursor.getInt(8);
                list.add(vo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
        return list;
    }

    /**
     * Re-keys the ordered list by field id. If two settings share an id, the one later in sort
     * order wins.
     */
    public static SparseArray<FieldSettingVO> getFieldSettings(String eventId) {
        SparseArray<FieldSettingVO> settings = new SparseArray<>();
        for (FieldSettingVO vo : getFieldSettingsOrder(eventId)) {
            settings.put(vo.getFieldId(), vo);
        }
        return settings;
    }

    /**
     * The preference is always saved for eventId. The in-memory PROFILE_ID changes only when
     * eventId is the event currently open, so saving for another event does not switch the
     * logged-in profile.
     */
    public static void saveLoggedInProfileIdForEvent(String profileId, String eventId) {
        EventPreferenceUtil.savePreference("profileid", profileId, eventId);
        if (eventId != null && eventId.equals(EventEdgeApplication.EVENT_ID)) {
            EventEdgeApplication.PROFILE_ID = profileId;
        }
    }

    /**
     * Deletes the event's settings and resets that table's last-modified stamp for the event. A
     * failure in the delete skips the reset.
     */
    public static void clearProfileFieldSettings(String eventId) {
        try {
            DatabaseUtil.getDatabaseInstance().delete("acnt_profile_fields_settings", "fk_event_id = ?", new String[]{eventId});
            CommonsDAO.resetLastModified("acnt_profile_fields_settings", eventId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the friend's profile carried by a connect-by-code reply, marks it connected and
     * returns its id.
     */
    public static String parseQrConnectResponse(JSONObject reply) {
        // Returns null without writing anything when the reply has no profile object. Otherwise
        // the profile is stored first and the connection is marked "C" afterwards.
        JSONObject profile = reply.optJSONObject("profile");
        if (profile == null) {
            return null;
        }
        String friendId = profile.optString("profile_id");
        new ProfileSync(EventEdgeApplication.EVENT_ID, friendId).saveProfile(reply, false);
        updateMyConnections("C", friendId);
        return friendId;
    }

    /**
     * Name and first phone number of the logged-in profile, or null when it is not stored.
     */
    public static JSONObject getProfileForHelp() {
        // Reads the full profile, so non-public contacts count too. The phone is the first contact
        // with field type id "3", in sort order. When there is no such contact, the object has
        // only a name.
        ProfileVO profileVO = getBasicProfile();
        if (profileVO == null) {
            return null;
        }
        JSONObject help = new JSONObject();
        try {
            help.put("name", getName(profileVO.getProfileId()));
            for (ProfileContactVO contactVO : profileVO.getContactsList()) {
                if ("3".equals(contactVO.getFk_field_type_id())) {
                    help.put("phone", contactVO.getValue());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return help;
    }

    /**
     * Accepts "1" and "Y" in any case; null and any other text give false.
     */
    private static boolean isTrue(String value) {
        return "1".equals(value) || "Y".equalsIgnoreCase(value);
    }
}
