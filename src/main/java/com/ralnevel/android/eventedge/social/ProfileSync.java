/*
 * Stores a server's profile-sync response for one event in the local SQLCipher database, and
 * applies some of it to preferences and push tags. The fetch methods call AccountsAPI and pass the
 * JSON to saveProfile. saveProfile checks each known key and sends its array to an insert helper,
 * a delete helper or another DAO, and usually records that table's last-modified stamp so the next
 * request only asks for newer rows. The instance helpers share the db, eventId and profileId
 * fields set in the constructor; the static helpers open their own database handle or take one as
 * an argument.
 */
package com.ralnevel.android.eventedge.social;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.notes.NoteDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSync {
    /**
     * Opened once in the constructor and used by the instance insert helpers; if opening fails it
     * stays null, and those helpers catch the resulting exception and write nothing.
     */
    private SQLiteDatabase db = null;
    private String eventId = null;
    /**
     * Fallback owner for contact and admin-field-data rows whose JSON has no fk_profile_id; also
     * passed to the scanned-users save, and may be null.
     */
    private String profileId = null;
    /**
     * When true, an admin permission 5 does not set the force_logout preference, so a first full
     * sync never logs the user out.
     */
    private final boolean initialSync;


    /**
     * Fourteen placeholders in column order; both insertEventChatMessage variants bind them by
     * index, so column order and bind indexes must change together. OR REPLACE makes a resent row
     * that hits a unique key overwrite the stored one.
     */
    private static String INSER_CHAT_MESSAGE_QUERY = "INSERT OR REPLACE INTO event_chat_messages (message_id,nick_name,udid,post_time,message_text,modified,user_id,source,sync, fk_event_id,status,scheduled_on, img,is_private) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Seventeen placeholders; insertBasics and insertBasic bind by these positions, so inserting a
     * column here shifts every later index in both methods.
     */
    private static final String INSERT_PROFILE = "INSERT OR REPLACE INTO acnt_profiles (profile_id, salutation,first_name,last_name,nick_name,picture,birth_date,company,designation, modified, searchable, pin, status,fk_event_id, lock_status, fk_feature_id, row_id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Nine placeholders bound by insertContacts; fk_profile_id is the eighth, which may stay
     * unbound and so be stored as NULL.
     */
    private static final String INSERT_CONTACTS = "INSERT OR REPLACE INTO acnt_profile_contacts (contact_id, fk_field_type_id,contact_type,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";

    private static final String INSERT_USER_DATA = "INSERT OR REPLACE INTO acnt_profile_user_fields (field_id, fk_field_type_id,lable,value,public,sort_order, modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_ADMIN_FIELDS = "INSERT OR REPLACE INTO acnt_profile_admin_fields (field_id, fk_field_type_id, label, sort_order, is_req, modified, editable, fk_event_id, status, show_label, show_value,only_for_admin) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_ADMIN_FIELDS_OPTIONS = "INSERT OR REPLACE INTO acnt_profile_admin_fields_options (field_options_id,fk_admin_field_id,option_text,sort_order,fk_event_id,modified,status)VALUES (?,?,?,?,?,?,?)";
    /**
     * Eight placeholders bound by insertAdminFieldsData; the seventh, fk_profile_id, may stay
     * unbound.
     */
    private static final String INSERT_ADMIN_DATA = "INSERT OR REPLACE INTO acnt_profile_admin_fields_data (data_id, fk_field_id ,value,public,sort_order,modified, fk_profile_id,status) VALUES (?,?,?,?,?,?,?,?)";

    /**
     * Fifteen placeholders filled in the same order by insertProfileSettingFileds, with every
     * value bound as text.
     */
    private static final String INSERT_PROFILE_FIELDS_SETTINGS = "INSERT OR REPLACE INTO acnt_profile_fields_settings(field_id,fk_event_id,field_ref_id,field_label,is_req,show_on_device,allow_add_more,min_values,sort_order,show_value,show_label,fk_field_type_id,only_for_admin,status,modified) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String INSERT_PROFILE_PERMISSION = "INSERT OR REPLACE INTO acnt_profile_permissions(fk_permission_id,from_profile_id,acnt_profile_permission_id,for_profile_id,status,modified)VALUES (?,?,?,?,?,?) ";

    /**
     * Event-only form, with no profile fallback for owner columns and a normal (non-initial) sync.
     */
    public ProfileSync(String eventId) {
        this(eventId, null);
    }

    /**
     * Leaves initialSync false, so an admin permission 5 in the response can force a logout.
     */
    public ProfileSync(String eventId, String profileId) {
        this(eventId, profileId, false);
    }

    /**
     * The one constructor that assigns fields; the other two chain into it.
     */
    public ProfileSync(String eventId, String profileId, boolean initialSync) {
        this.eventId = eventId;
        this.profileId = profileId;
        this.initialSync = initialSync;
        try {
            // Failure is only printed, so the object is still built with a null db and any later
            // save through instance helpers writes nothing.
            this.db = DatabaseUtil.getDatabaseInstance();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the raw server JSON even when saving it failed partway; returns null only if the API
     * call threw before assigning it.
     */
    public JSONObject fetchAll(boolean updLastMod) {
        // Starts null so a thrown AccountsAPI call leaves null as the return value.
        JSONObject jsonObj = null;
        try {
            jsonObj = AccountsAPI.syncAllProfile(eventId);
            // updLastMod is passed through to decide whether saveProfile records last-modified
            // stamps for the main profile tables.
            saveProfile(jsonObj, updLastMod);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObj;
    }

    /**
     * Builds a request carrying the stored last-modified values of the two settings tables and the
     * selected language, so the server can reply with only newer rows, then saves the reply with
     * stamps updated.
     */
    void syncAndSaveProfileFieldSettings() {
        try {
            JSONObject json = AccountsAPI.getEERequestJSONObject();
            json.put("acnt_profile_fields_settings", CommonsDAO.getModified("acnt_profile_fields_settings", eventId));
            json.put("acnt_profile_admin_fields_options", CommonsDAO.getModified("acnt_profile_admin_fields_options", eventId));
            json.put("lang_id", LanguagesDAO.getSelectedLanguage());
            // The reply goes through the same saveProfile dispatch, so it may hold any of the keys
            // that method handles, not only settings.
            JSONObject jsonObj = AccountsAPI.getResponseFromWebservice("syncAllProfileInfo", json);

            saveProfile(jsonObj, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Messages are saved through saveProfile, so the event_chat_messages key in the reply lands in
     * the chat table and its stamp is updated.
     */
    public void fetchMessages() {
        try {
            JSONObject jsonObj = AccountsAPI.syncMessages(eventId);
            saveProfile(jsonObj, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private records usually arrive under private_records, which saveProfile hands to
     * CommonsDAO.insertAppUsersData.
     */
    public void fetchPrivateRecords() {
        try {
            JSONObject jsonObj = AccountsAPI.syncPrivateRecords(eventId);
            saveProfile(jsonObj, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each section runs only when its key is present. Insert and delete helpers catch their own
     * errors, but an exception thrown directly here (for example from checkAdminBlockPermision or
     * a DAO call) skips all later sections and the final push-tag call.
     */
    public void saveProfile(JSONObject jsonObj, boolean updLastModified) {
        if (jsonObj == null) {
            return;
        }
        try {
            // The profile key may hold an array of many profiles or a single object; only the
            // array form records a last-modified stamp.
            JSONArray jArry = jsonObj.optJSONArray("profile");
            if (jArry != null) {
                insertBasics(jArry);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("acnt_profiles", eventId);
                }
            } else {
                // The single-object form is saved by insertBasic, which writes an empty modified
                // date and this instance's eventId in place of values from the JSON.
                JSONObject jObj = jsonObj.optJSONObject("profile");
                if (jObj != null) {
                    insertBasic(jObj);
                }
            }

            // An empty contacts array still updates the stamp when updLastModified is set, because
            // only null is checked here.
            jArry = jsonObj.optJSONArray("contacts");
            if (jArry != null) {
                insertContacts(jArry);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("acnt_profile_contacts", eventId);
                }
            }

            // Deletions run after inserts, so an id present in both contacts and contacts_deleted
            // ends up removed.
            jArry = jsonObj.optJSONArray("contacts_deleted");
            if (jArry != null && jArry.length() > 0) {
                deleteData("acnt_profile_contacts", "contact_id", jArry);
            }

            jArry = jsonObj.optJSONArray("admin_fields_data");
            if (jArry != null) {
                insertAdminFieldsData(jArry);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("acnt_profile_admin_fields_data", eventId);
                }
            }

            // Same insert-then-delete order as contacts, keyed on data_id.
            jArry = jsonObj.optJSONArray("admin_fields_data_deleted");
            if (jArry != null && jArry.length() > 0) {
                deleteData("acnt_profile_admin_fields_data", "data_id", jArry);
            }

            // This stamp is recorded whether updLastModified is true or false.
            jArry = jsonObj.optJSONArray("acnt_profile_admin_fields_options");
            if (jArry != null) {
                insertAdminFieldsOptions(jArry);
                CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
            }

            jArry = jsonObj.optJSONArray("permissions");
            if (jArry != null) {
                // Rows are stored first; the same array is then scanned for admin blocks aimed at
                // the current user.
                insertProfilePermision(jArry, db);
                // A non-numeric fk_permission_id in a matching row throws out of here and skips
                // every later section of this method.
                checkAdminBlockPermision(jArry, eventId, initialSync);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("acnt_profile_permissions", eventId);
                }
            }

            jArry = jsonObj.optJSONArray("event_chat_messages");
            if (jArry != null) {
                insertEventChatMessage(jArry);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("event_chat_messages", eventId);
                }
            }

            // Geofence and beacon blocks are objects, not arrays: their messages go to the message
            // board, and their modified value is kept as an event preference instead of a table
            // stamp.
            JSONObject respJSON = jsonObj.optJSONObject("event_geofencing_users");
            if (respJSON != null) {
                if (respJSON.has("messages")) {
                    MsgBoardDAO.updateGeofecneMessage(respJSON.optJSONArray("messages"));
                }
                if (respJSON.has("modified")) {
                    EventPreferenceUtil.savePreference("event_geofencing_users", respJSON.optString("modified"), eventId);
                }
            }

            respJSON = jsonObj.optJSONObject("beacon_users");
            if (respJSON != null) {
                if (respJSON.has("messages")) {
                    MsgBoardDAO.updateGeofecneMessage(respJSON.optJSONArray("messages"));
                }
                if (respJSON.has("modified")) {
                    EventPreferenceUtil.savePreference("beacon_users", respJSON.optString("modified"), eventId);
                }
            }

            // From here on each section needs a non-empty array, so an empty array leaves that
            // table's stamp unchanged, unlike the contacts and permissions sections above.
            jArry = jsonObj.optJSONArray("private_records");
            if (jArry != null && jArry.length() > 0) {
                CommonsDAO.insertAppUsersData(jArry, eventId);
                CommonsDAO.updateLastModified("app_user", eventId);
            }

            //Attendee groups
            jArry = jsonObj.optJSONArray("my_attendee_groups");
            if (jArry != null && jArry.length() > 0) {
                ArrayList<String> userIdList = new ArrayList<>();
                JSONObject userIdJson = new JSONObject();
                CommonsDAO.saveAttendeeGroup(jArry);
                CommonsDAO.updateLastModified("my_attendee_groups", eventId);
            }

            // Settings are saved through the static helper, which opens its own database handle
            // instead of using db.
            jArry = jsonObj.optJSONArray("acnt_profile_fields_settings");
            if (jArry != null && jArry.length() > 0) {
                insertProfileSettingFileds(jArry);
                CommonsDAO.updateLastModified("acnt_profile_fields_settings", eventId);
            }

            jArry = jsonObj.optJSONArray("acnt_scanned_users");
            if (jArry != null && jArry.length() > 0) {
                // The scanned-user history is stored against this instance's profileId, which may
                // be null.
                ProfileDAO.saveMyQRHistory(jArry, profileId, eventId);
                CommonsDAO.updateLastModified("acnt_scanned_users", eventId);
            }

            jArry = jsonObj.optJSONArray("event_notes");
            if (jArry != null && jArry.length() > 0) {
                NoteDAO.saveNotes(jArry);
                CommonsDAO.updateLastModified("event_notes", eventId);
            }

            // Runs once after all sections, unless an earlier exception jumped to the catch below.
            OneSignalUtil.sendAndDeleteGroupTags();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Public entry for storing admin field options alone; unlike saveProfile's options section,
     * the stamp is only recorded when updLastModified is true.
     */
    public void insertAdminFieldsOptions(JSONArray jsonArray, boolean updLastModified) {
        if (jsonArray != null) {
            try {
                insertAdminFieldsOptions(jsonArray);
                if (updLastModified) {
                    CommonsDAO.updateLastModified("acnt_profile_admin_fields_options", eventId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it uses the handle passed in; saveProfile passes the instance db, which may be
     * null.
     */
    private static void insertProfilePermision(JSONArray jArry, SQLiteDatabase database) {

        SQLiteStatement sInsProfilePermision = null;
        if (jArry != null) {
            try {
                // Compiles the statement once and reuses it for every row, clearing bindings
                // between rows.
                if (jArry != null && jArry.length() > 0) {
                    sInsProfilePermision = database.compileStatement(INSERT_PROFILE_PERMISSION);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        // A non-object element yields null and the next bind throws; the catch
                        // stops the loop, but rows already executed stay written.
                        innerObj = jArry.optJSONObject(cnt);
                        sInsProfilePermision.clearBindings();
                        sInsProfilePermision.bindString(1, innerObj.optString("fk_permission_id"));
                        sInsProfilePermision.bindString(2, innerObj.optString("from_profile_id"));
                        sInsProfilePermision.bindString(3, innerObj.optString("acnt_profile_permission_id"));
                        sInsProfilePermision.bindString(4, innerObj.optString("for_profile_id"));
                        sInsProfilePermision.bindString(5, innerObj.optString("status"));
                        sInsProfilePermision.bindString(6, innerObj.optString("modified"));
                        sInsProfilePermision.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(sInsProfilePermision, null);
            }
        }
    }

    /**
     * Table and column names are joined into the SQL text while each id is bound as a parameter;
     * callers pass fixed table and column names.
     */
    private static void deleteData(String table, String idField, JSONArray jArry) {
        SQLiteStatement stDelete = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            // Gives SQL of the form DELETE FROM acnt_profile_contacts WHERE contact_id = ? with
            // one bound id per execution.
            stDelete =
                    db.compileStatement(new StringBuilder().append("DELETE FROM ").append(table).append(" WHERE ").append(idField).append(" = ").append("? ").toString());
            if (jArry != null && jArry.length() > 0) {
                for (int cnt = 0; cnt < jArry.length(); cnt++) {
                    try {
                        // A bad element only skips that id, because the JSONException is caught
                        // inside the loop and the loop continues.
                        stDelete.bindString(1, jArry.getString(cnt));
                        stDelete.execute();
                        stDelete.clearBindings();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (DbException e1) {
            e1.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(stDelete, null);
        }
    }

    /**
     * Only rows with from_profile_id "-1" and for_profile_id equal to the signed-in profile are
     * acted on. Permissions 1 to 4 store a block flag: status 1 sets it and any other status
     * clears it. Permission 5 ignores status.
     */
    private static void checkAdminBlockPermision(JSONArray jArry, String eventId, boolean initialSync) {
        if (jArry == null || jArry.length() <= 0) {
            return;
        }
        boolean isSet;
        for (int i = 0; i < jArry.length(); i++) {
            JSONObject jsonObj = jArry.optJSONObject(i);
            String from_profile_id = jsonObj.optString("from_profile_id");
            String for_profile_id = jsonObj.optString("for_profile_id");
            // Example: {from_profile_id:"-1", for_profile_id equal to PROFILE_ID,
            // fk_permission_id:"3", status:1} sets block_chat_admin to true; the same row with
            // status 0 sets it to false.
            if (from_profile_id.equals("-1") && for_profile_id.equals(EventEdgeApplication.PROFILE_ID)) {
                // optString gives an empty string for a missing key, and parseInt then throws
                // NumberFormatException, which this method does not catch.
                int fk_permission_id = Integer.parseInt(jsonObj.optString("fk_permission_id"));
                isSet = jsonObj.optInt("status") == 1;

                switch (fk_permission_id) {
                    case 1:
                        SharedPreferenceUtil.putValue("block_gamification_admin", isSet);
                        SharedPreferenceUtil.save();
                        break;
                    case 2:
                        SharedPreferenceUtil.putValue("block_connection_admin", isSet);
                        SharedPreferenceUtil.save();
                        break;
                    case 3:
                        SharedPreferenceUtil.putValue("block_chat_admin", isSet);
                        SharedPreferenceUtil.save();
                        break;
                    case 4:
                        SharedPreferenceUtil.putValue("block_meeting_admin", isSet);
                        SharedPreferenceUtil.save();
                        break;
                    case 5:
                        // The preference is only ever set to "1" here; a row with status 0 does
                        // not clear it, and an initial sync skips it entirely.
                        if (!initialSync) {
                            EventPreferenceUtil.savePreference("force_logout", "1", eventId);
                        }
                        break;
                }
                SharedPreferenceUtil.save();
            }
        }
    }

    /**
     * Public and static, so other code can store field settings without a ProfileSync instance; it
     * opens its own database handle for each call.
     */
    public static void insertProfileSettingFileds(JSONArray jArry) {
        SQLiteStatement sInsProfileSetting = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    sInsProfileSetting = DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_PROFILE_FIELDS_SETTINGS);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.optJSONObject(cnt);
                        sInsProfileSetting.clearBindings();
                        // Each value, numeric flags included, is bound as text taken from the
                        // same-named JSON key; a missing key binds an empty string.
                        sInsProfileSetting.bindString(1, innerObj.optString("field_id"));
                        sInsProfileSetting.bindString(2, innerObj.optString("fk_event_id"));
                        sInsProfileSetting.bindString(3, innerObj.optString("field_ref_id"));
                        sInsProfileSetting.bindString(4, innerObj.optString("field_label"));
                        sInsProfileSetting.bindString(5, innerObj.optString("is_req"));
                        sInsProfileSetting.bindString(6, innerObj.optString("show_on_device"));
                        sInsProfileSetting.bindString(7, innerObj.optString("allow_add_more"));
                        sInsProfileSetting.bindString(8, innerObj.optString("min_values"));
                        sInsProfileSetting.bindString(9, innerObj.optString("sort_order"));
                        sInsProfileSetting.bindString(10, innerObj.optString("show_value"));
                        sInsProfileSetting.bindString(11, innerObj.optString("show_label"));
                        sInsProfileSetting.bindString(12, innerObj.optString("fk_field_type_id"));
                        sInsProfileSetting.bindString(13, innerObj.optString("only_for_admin"));
                        sInsProfileSetting.bindString(14, innerObj.optString("status"));
                        sInsProfileSetting.bindString(15, innerObj.optString("modified"));
                        sInsProfileSetting.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(sInsProfileSetting, null);
            }
        }
    }

    /**
     * Unlike the other loops this one does not clear bindings, but every one of the 17 parameters
     * is rebound for each row, so no value carries over from the previous profile.
     */
    private void insertBasics(JSONArray jArry) {
        SQLiteStatement statement = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    // Uses the instance db; if it is null, the exception is caught and no profile
                    // is written.
                    statement = db.compileStatement(INSERT_PROFILE);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.optJSONObject(cnt);
                        statement.bindString(1, innerObj.optString("profile_id"));
                        // JSON keys are short aliases (salut, fname, lname, nname, pic, bd, title,
                        // search) mapped onto the full column names.
                        statement.bindString(2, innerObj.optString("salut"));
                        statement.bindString(3, innerObj.optString("fname"));
                        statement.bindString(4, innerObj.optString("lname"));
                        statement.bindString(5, innerObj.optString("nname"));
                        statement.bindString(6, innerObj.optString("pic"));
                        statement.bindString(7, innerObj.optString("bd"));
                        statement.bindString(8, innerObj.optString("company"));
                        statement.bindString(9, innerObj.optString("title"));
                        statement.bindString(10, innerObj.optString("modified"));
                        statement.bindString(11, innerObj.optString("search"));
                        statement.bindString(12, innerObj.optString("pin"));
                        // A row without status is stored as "A".
                        statement.bindString(13, innerObj.optString("status", "A"));
                        statement.bindString(14, innerObj.optString("fk_event_id"));
                        statement.bindString(15, innerObj.optString("lock_status"));
                        statement.bindString(16, innerObj.optString("fk_feature_id"));
                        statement.bindString(17, innerObj.optString("row_id"));
                        statement.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(statement, null);
            }
        }
    }

    /**
     * Public single-profile variant; it fetches its own database handle instead of using db.
     */
    public void insertBasic(JSONObject jObj) {
        SQLiteStatement insertPs = null;
        try {
            SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
            if (jObj != null) {
                insertPs = db.compileStatement(INSERT_PROFILE);
                insertPs.bindString(1, jObj.optString("profile_id"));
                insertPs.bindString(2, jObj.optString("salut"));
                insertPs.bindString(3, jObj.optString("fname"));
                insertPs.bindString(4, jObj.optString("lname"));
                insertPs.bindString(5, jObj.optString("nname"));
                insertPs.bindString(6, jObj.optString("pic"));
                insertPs.bindString(7, jObj.optString("bd"));
                insertPs.bindString(8, jObj.optString("company"));
                insertPs.bindString(9, jObj.optString("title"));
                // The modified column gets Constants.EMPTY_DATE_STR rather than the server value,
                // and fk_event_id comes from this instance.
                insertPs.bindString(10, Constants.EMPTY_DATE_STR);
                insertPs.bindString(11, jObj.optString("search"));
                insertPs.bindString(12, jObj.optString("pin"));
                insertPs.bindString(13, jObj.optString("status", "A"));
                insertPs.bindString(14, eventId);
                insertPs.bindString(15, jObj.optString("lock_status"));
                insertPs.bindString(16, jObj.optString("fk_feature_id"));
                insertPs.bindString(17, jObj.optString("row_id"));
                insertPs.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(insertPs, null);
        }
    }

    /**
     * Stores chat rows marked as synced (sync "1"), with empty udid and user_id. The event is this
     * instance's eventId, and is_private defaults to "0".
     */
    private void insertEventChatMessage(JSONArray jArry) {
        SQLiteStatement insertPs = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    insertPs = db.compileStatement(INSER_CHAT_MESSAGE_QUERY);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        insertPs.clearBindings();
                        innerObj = jArry.optJSONObject(cnt);
                        // optLong returns 0 when message_id is missing or not a number, so such
                        // rows all share id 0 and replace one another if that column is a unique
                        // key.
                        insertPs.bindLong(1, innerObj.optLong("message_id"));
                        insertPs.bindString(2, innerObj.optString("nick_name"));
                        insertPs.bindString(3, "");
                        insertPs.bindString(4, innerObj.optString("post_time"));
                        insertPs.bindString(5, innerObj.optString("message_text"));
                        insertPs.bindString(6, innerObj.optString("modified"));
                        insertPs.bindString(7, "");
                        insertPs.bindString(8, innerObj.optString("source"));
                        insertPs.bindString(9, "1");
                        insertPs.bindString(10, eventId);
                        insertPs.bindString(11, innerObj.optString("status"));
                        insertPs.bindString(12, innerObj.optString("scheduled_on"));
                        insertPs.bindString(13, innerObj.optString("img"));
                        insertPs.bindString(14, innerObj.optString("is_private", "0"));
                        insertPs.executeInsert();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(insertPs, null);
            }
        }
    }

    /**
     * Static one-message variant with the same column mapping as the array version; it returns at
     * once for null input and opens its own handle.
     */
    public static void insertEventChatMessage(JSONObject innerObj, String eventId) {
        SQLiteStatement insertPs = null;
        if (innerObj == null) {
            return;
        }
        try {
            insertPs = DatabaseUtil.getDatabaseInstance().compileStatement(INSER_CHAT_MESSAGE_QUERY);
            insertPs.clearBindings();
            insertPs.bindLong(1, innerObj.optLong("message_id"));
            insertPs.bindString(2, innerObj.optString("nick_name"));
            insertPs.bindString(3, "");
            insertPs.bindString(4, innerObj.optString("post_time"));
            insertPs.bindString(5, innerObj.optString("message_text"));
            insertPs.bindString(6, innerObj.optString("modified"));
            insertPs.bindString(7, "");
            insertPs.bindString(8, innerObj.optString("source"));
            insertPs.bindString(9, "1");
            insertPs.bindString(10, eventId);
            insertPs.bindString(11, innerObj.optString("status"));
            insertPs.bindString(12, innerObj.optString("scheduled_on"));
            insertPs.bindString(13, innerObj.optString("img"));
            insertPs.bindString(14, innerObj.optString("is_private", "0"));
            insertPs.executeInsert();
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(insertPs, null);
        }
    }


    /**
     * getJSONObject throws for a non-object element, and the catch then ends the loop, leaving
     * earlier options written.
     */
    private void insertAdminFieldsOptions(JSONArray jArry) {
        SQLiteStatement insertPs = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    insertPs = db.compileStatement(INSERT_ADMIN_FIELDS_OPTIONS);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.getJSONObject(cnt);
                        insertPs.clearBindings();
                        insertPs.bindString(1, innerObj.optString("field_options_id"));
                        insertPs.bindString(2, innerObj.optString("fk_admin_field_id"));
                        insertPs.bindString(3, innerObj.optString("option_text"));
                        insertPs.bindString(4, innerObj.optString("sort_order"));
                        // fk_event_id always comes from this instance, not from the option JSON.
                        insertPs.bindString(5, eventId);
                        insertPs.bindString(6, innerObj.optString("modified"));
                        insertPs.bindString(7, innerObj.optString("status"));
                        insertPs.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(insertPs, null);
            }
        }
    }

    /**
     * Maps the server's short keys (id, type, order, required) onto field_id, fk_field_type_id,
     * sort_order and is_req; show_label and show_value default to "Y" when absent.
     */
    private void insertAdminFields(JSONArray jArry) {
        SQLiteStatement insertPs = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    insertPs = db.compileStatement(INSERT_ADMIN_FIELDS);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.getJSONObject(cnt);
                        insertPs.clearBindings();
                        insertPs.bindString(1, innerObj.optString("id"));
                        insertPs.bindString(2, innerObj.optString("type"));
                        insertPs.bindString(3, innerObj.optString("label"));
                        insertPs.bindString(4, innerObj.optString("order"));
                        insertPs.bindString(5, innerObj.optString("required"));
                        insertPs.bindString(6, innerObj.optString("modified"));
                        insertPs.bindString(7, innerObj.optString("editable"));
                        insertPs.bindString(8, eventId);
                        insertPs.bindString(9, innerObj.optString("status"));
                        insertPs.bindString(10, innerObj.optString("show_label", "Y"));
                        insertPs.bindString(11, innerObj.optString("show_value", "Y"));
                        insertPs.bindString(12, innerObj.optString("only_for_admin"));
                        insertPs.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(insertPs, null);
            }
        }
    }

    /**
     * Stores one admin-field value per element, tied to its field and owning profile.
     */
    public void insertAdminFieldsData(JSONArray jArry) {
        SQLiteStatement insertPs = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    insertPs = db.compileStatement(INSERT_ADMIN_DATA);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.optJSONObject(cnt);
                        insertPs.clearBindings();
                        insertPs.bindString(1, innerObj.optString("id"));
                        // The field reference may arrive as field or field_id; field wins when
                        // both are present.
                        if (innerObj.has("field")) {
                            insertPs.bindString(2, innerObj.optString("field"));
                        } else {
                            insertPs.bindString(2, innerObj.optString("field_id"));
                        }
                        insertPs.bindString(3, innerObj.optString("val"));
                        insertPs.bindString(4, innerObj.optString("pub"));
                        insertPs.bindString(5, innerObj.optString("order"));
                        insertPs.bindString(6, innerObj.optString("modified"));
                        // Owner comes from the row when it is non-empty, else from profileId; if
                        // both are missing the parameter stays unbound after clearBindings, so
                        // NULL is stored.
                        String fkProfileId = innerObj.optString("fk_profile_id");
                        if (!TextUtils.isEmpty(fkProfileId))
                            insertPs.bindString(7, fkProfileId);
                        else if (profileId != null)
                            insertPs.bindString(7, profileId);
                        insertPs.bindString(8, innerObj.optString("status"));
                        insertPs.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(insertPs, null);
            }
        }
    }

    /**
     * Same owner fallback as admin field data: the row's fk_profile_id first, then profileId, else
     * NULL.
     */
    public void insertContacts(JSONArray jArry) {
        SQLiteStatement stmtContact = null;
        if (jArry != null) {
            try {
                if (jArry != null && jArry.length() > 0) {
                    stmtContact = db.compileStatement(INSERT_CONTACTS);
                    JSONObject innerObj = null;
                    for (int cnt = 0; cnt < jArry.length(); cnt++) {
                        innerObj = jArry.optJSONObject(cnt);
                        stmtContact.clearBindings();
                        stmtContact.bindString(1, innerObj.optString("id"));
                        // ftype and ctype map to fk_field_type_id and contact_type; val, pub and
                        // order map to value, public and sort_order.
                        stmtContact.bindString(2, innerObj.optString("ftype"));
                        stmtContact.bindString(3, innerObj.optString("ctype"));
                        stmtContact.bindString(4, innerObj.optString("val"));
                        stmtContact.bindString(5, innerObj.optString("pub"));
                        stmtContact.bindString(6, innerObj.optString("order"));
                        stmtContact.bindString(7, innerObj.optString("modified"));
                        String fkProfileId = innerObj.optString("fk_profile_id");
                        if (!TextUtils.isEmpty(fkProfileId))
                            stmtContact.bindString(8, fkProfileId);
                        else if (profileId != null)
                            stmtContact.bindString(8, profileId);
                        stmtContact.bindString(9, innerObj.optString("status"));
                        stmtContact.execute();
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                DatabaseUtil.closeResource(stmtContact, null);
            }
        }
    }
}
