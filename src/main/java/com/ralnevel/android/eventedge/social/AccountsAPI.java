/*
 * Builds JSON-RPC 2.0 requests for the EventEdge back end and sends them. Each public call starts
 * from the envelope made by getEERequestJSONObject, adds its own keys and goes either through
 * getResponseFromWebservice, which never throws and maps failures to a reply whose code is -1, or
 * straight through call, which lets JSONRPCException reach the caller. Some actions are not sent
 * at all but handed to QueueDAO.addToQueue with a table name and action, and
 * makeNewConnectionRequest falls back to the queue only when the direct call reports -1.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web-service client of the EE back end: JSON-RPC 2.0 calls carrying the device and event identity.
 * Replies carry an int "code": 200 on success, -1 when the server could not be reached.
 */
public class AccountsAPI {

    /**
     * Uses the currently active event from EventEdgeApplication.EVENT_ID; the overload is for
     * calls made on behalf of a given event.
     */
    public static JSONObject getEERequestJSONObject() {
        return getEERequestJSONObject(EventEdgeApplication.EVENT_ID);
    }

    /**
     * Values come from preferences scoped by event id, so the same device can carry a different
     * identity per event.
     */
    public static JSONObject getEERequestJSONObject(String eventId) {
        JSONObject request = new JSONObject();
        try {
            request.put("app_device_id", EventPreferenceUtil.getPreference("app_device_id", eventId));
            request.put("event_id", eventId);
            request.put("device_key", EventPreferenceUtil.getPreference("device_key", eventId));
            request.put("app_version", EventEdgeApplication.versionName);
            request.put("profile_id", EventPreferenceUtil.getPreference("profileid", eventId));
            String accessToken = EventPreferenceUtil.getString("access_token", eventId);
            // With no token stored for this event, the token stored under the "-1" scope is used,
            // the same scope getEvents uses for its event_master stamp.
            if (TextUtils.isEmpty(accessToken)) {
                accessToken = EventPreferenceUtil.getString("access_token", "-1");
            }
            request.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Never throws: a JSON-RPC error becomes the server's own error object when its message parses
     * as JSON with a code, and any other failure, including network errors and runtime exceptions
     * from call, becomes {"code": -1}.
     */
    public static JSONObject getResponseFromWebservice(String action, JSONObject request) {
        try {
            return call(action, request);
        } catch (JSONRPCException e) {
            e.printStackTrace();
            return getErrorResponse(e);
        } catch (Exception e) {
            e.printStackTrace();
            return getOfflineResponse();
        }
    }

    private static JSONObject call(String action, JSONObject request) throws JSONRPCException {
        // A new client is made for every call against EE_BASE_URL + URL_WEBSERVICES, with a 15
        // second connection timeout.
        JSONRPCClient service = JSONRPCClient.create(UrlUtil.EE_BASE_URL + UrlUtil.URL_WEBSERVICES,
                JSONRPCParams.Versions.VERSION_2);
        service.setDebug(EventEdgeApplication.isInDebug);
        service.setConnectionTimeout(15 * 1000);
        Object returned = service.call(action, request);
        // Non-object results are normalized: a result whose text parses as a JSON object is
        // rebuilt from it, a null result stays an empty object (so optInt("code") reads 0), and
        // anything else, such as the string ok, is wrapped as {"result": "ok"}.
        if (returned instanceof JSONObject) {
            return (JSONObject) returned;
        }
        JSONObject response = new JSONObject();
        try {
            if (returned != null) {
                response = new JSONObject(returned.toString());
            }
        } catch (JSONException e) {
            try {
                response.put("result", returned);
            } catch (JSONException ignore) {
            }
        }
        return response;
    }

    private static JSONObject getErrorResponse(JSONRPCException e) {
        try {
            // The exception message is tried as a JSON object; only one with a code key is passed
            // on, anything else counts as unreachable.
            JSONObject error = new JSONObject(e.getMessage());
            if (error.has("code")) {
                return error;
            }
        } catch (Exception ignore) {
        }
        return getOfflineResponse();
    }

    private static JSONObject getOfflineResponse() {
        JSONObject response = new JSONObject();
        try {
            response.put("code", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * isSessionLive and getSeatCount send the same request shape, the envelope plus agenda_id, and
     * differ only in action name.
     */
    public static JSONObject isSessionLive(String agendaId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("agenda_id", agendaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("isSessionLive", request);
    }

    public static JSONObject getSeatCount(String agendaId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("agenda_id", agendaId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("getSeatCount", request);
    }

    /**
     * Uses call directly, so JSONRPCException and network failures reach the caller instead of
     * becoming code -1.
     */
    public static JSONObject getRatingInfo(String featureId, String rowId) throws JSONRPCException {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("feature_id", featureId);
            request.put("row_id", rowId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return call("getRatingInfo", request);
    }

    /**
     * Returns null when the server could not be reached, so the caller keeps the rating offline.
     */
    public static JSONObject postRatingInfo(Context context, String featureId, String rowId, String rating,
                                            String smallFieldId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("feature_id", featureId);
            request.put("row_id", rowId);
            request.put("rating", rating);
            request.put("field_id", smallFieldId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = getResponseFromWebservice("postRatingInfo", request);
        // Only code -1 maps to null; a server error object or an empty reply (code read as 0) is
        // returned as is.
        return response.optInt("code") == -1 ? null : response;
    }

    /**
     * Queued, or with queue false sent at once; the back end's reply to a call sent at once is
     * returned, null when queued.
     */
    public static JSONObject updateConnectionStatus(Context context, String profileId, String status, boolean queue) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("friend_profile_id", profileId);
            request.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Queued requests go to QueueDAO under table acnt_my_connections with the action name, and
        // nothing is sent now.
        if (queue) {
            QueueDAO.addToQueue(context, request, "acnt_my_connections", "updateConnectionStatus");
            return null;
        }
        return getResponseFromWebservice("updateConnectionStatus", request);
    }

    public static void makeNewConnectionRequest(Context context, String fromProfileId, String toProfileId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("from_profile_id", fromProfileId);
            request.put("to_profile_id", toProfileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = getResponseFromWebservice("makeNewConnectionRequest", request);
        // Any reply with code -1 is queued for a later send, including a server error object that
        // carries -1; other failures are dropped.
        if (response.optInt("code") == -1) {
            QueueDAO.addToQueue(context, request, "acnt_my_connections", "makeNewConnectionRequest");
        }
    }

    public static JSONObject setPermission(String targetProfileId, String permissionType, boolean block) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("for_profile_id", targetProfileId);
            request.put("permission_type", permissionType);
            // The flag is sent as 1 or 0 rather than a JSON boolean.
            request.put("block", block ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("setPermission", request);
    }

    /**
     * Uses the given event's envelope rather than the current one, as do syncMessages,
     * syncPrivateRecords, registerApID, registerDevice, getLanguageData, signUp and verifyPin.
     */
    public static JSONObject syncAllProfile(String eventId) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            // One key per table, each holding CommonsDAO.getModified for that table and event; a
            // JSONException in the loop skips the remaining tables, the geofence stamps and
            // lang_id.
            String[] tables = {"acnt_profiles", "acnt_profile_contacts", "acnt_profile_admin_fields_data",
                    "acnt_profile_admin_fields_options", "acnt_profile_permissions", "acnt_profile_fields_settings",
                    "acnt_scanned_users", "event_chat_messages", "app_user", "my_attendee_groups", "event_notes"};
            for (String table : tables) {
                request.put(table, CommonsDAO.getModified(table, eventId));
            }
            putGeofenceStamps(request, eventId);
            request.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("syncAllProfile", request);
    }

    public static JSONObject syncMessages(String eventId) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("event_chat_messages", CommonsDAO.getModified("event_chat_messages", eventId));
            putGeofenceStamps(request, eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("syncMessages", request);
    }

    /**
     * Sends only the app_user and my_attendee_groups stamps, a subset of the tables syncAllProfile
     * sends, and no geofence stamps.
     */
    public static JSONObject syncPrivateRecords(String eventId) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("app_user", CommonsDAO.getModified("app_user", eventId));
            request.put("my_attendee_groups", CommonsDAO.getModified("my_attendee_groups", eventId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("syncPrivateRecords", request);
    }

    /**
     * Throws instead of catching so each caller's own try block handles the failure; when no stamp
     * is stored the preference default "0000-00-00 00:00:00" is sent.
     */
    private static void putGeofenceStamps(JSONObject request, String eventId) throws JSONException {
        request.put("event_geofencing_users", EventPreferenceUtil.getString("event_geofencing_users", eventId, "0000-00-00 00:00:00"));
        request.put("beacon_users", EventPreferenceUtil.getString("beacon_users", eventId, "0000-00-00 00:00:00"));
    }

    /**
     * Returns the stored image name, or "" when the upload was refused.
     */
    public static String imageUpload(Context context, String base64Image, String profileId, String deviceKey)
            throws JSONRPCException {
        JSONObject request = getEERequestJSONObject();
        try {
            // profile_id and device_key overwrite the envelope values from getEERequestJSONObject,
            // because put replaces an existing key.
            request.put("image", base64Image);
            request.put("profile_id", profileId);
            request.put("device_key", deviceKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject response = call("imageUpload", request);
        // Any code other than 200, including a reply without a code, yields ""; a missing name
        // under code 200 also yields "" through optString.
        return response.optInt("code") == 200 ? response.optString("name") : "";
    }

    public static JSONObject manageProfile(JSONObject profile) {
        // The profile object is sent as given; no envelope is added here, so any identity keys
        // must already be in it.
        return getResponseFromWebservice("manageProfile", profile);
    }

    public static JSONObject connectViaCode(String code, String method, String myProfileId) {
        return getResponseFromWebservice("connectViaCode", getConnectViaCodeRequest(code, method, myProfileId));
    }

    /**
     * Builds the request without sending it; profile_id here replaces the envelope's stored
     * profile id.
     */
    public static JSONObject getConnectViaCodeRequest(String code, String method, String myProfileId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("code", code);
            request.put("method", method);
            request.put("profile_id", myProfileId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    public static JSONObject registerApID(String userId, String eventId) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("apid", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("registerApID", request);
    }

    /**
     * Sent at once with no queue fallback; a failure comes back as code -1 for the caller to
     * handle.
     */
    public static JSONObject sendChat(String fromProfileId, String toProfileId, String msg) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("from_profile_id", fromProfileId);
            request.put("to_profile_id", toProfileId);
            request.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("sendChat", request);
    }

    public static void addMessageReadRequestToQueue(Context context, String connectionId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("connection_id", connectionId);
            // The read time is taken from ScheduleDAO.getServerCurrentTime when queued, not when
            // the queue later sends it.
            request.put("read_time", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Filed under event_chat_messages with action messageRead for the queue to send later.
        QueueDAO.addToQueue(context, request, "event_chat_messages", "messageRead");
    }

    public static void postFavorite(Context context, String featureId, String rowId, int value, String type) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("feature_id", featureId);
            request.put("row_id", rowId);
            request.put("value", value);
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Favorites are only queued here, never sent directly, so this method returns nothing.
        QueueDAO.addToQueue(context, request, "event_favorites", "postFavorite");
    }

    public static JSONObject registerDevice(Context context, String eventId, String email) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("email", email);
            request.put("udid", DeviceUtil.getUDID(context));
            request.put("lang_id", LanguagesDAO.getSelectedLanguage(eventId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("registerDevice", request);
    }

    public static JSONObject getEvents(String languageId) throws JSONRPCException {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("lang_id", languageId);
            // The event_master stamp is read under event id "-1", while the envelope uses the
            // current event.
            request.put("event_master", CommonsDAO.getModified("event_master", "-1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return call("getEvents", request);
    }

    public static JSONObject getSupportedLanguages() {
        return getResponseFromWebservice("getSupportedLanguages", getEERequestJSONObject());
    }

    public static JSONObject getLanguageData(String eventId, String languageId, String languageTable) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("lang_id", languageId);
            request.put("table_name", languageTable);
            // last_sync carries the stored modified stamp for the requested language table and
            // event.
            request.put("last_sync", CommonsDAO.getModified(languageTable, eventId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("getLanguageData", request);
    }

    public static JSONObject signUp(String email, String eventId, boolean resend) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("email", email);
            // resend is sent as 1 or 0, like the block flag in setPermission.
            request.put("resend", resend ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("signUp", request);
    }

    public static JSONObject verifyPin(String email, String pin, String eventId, String deviceKey) {
        JSONObject request = getEERequestJSONObject(eventId);
        try {
            request.put("email", email);
            request.put("pin", pin);
            // device_key replaces the stored key put by the envelope.
            request.put("device_key", deviceKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("verifyPin", request);
    }

    public static JSONObject getEmails() {
        return getResponseFromWebservice("getEmails", getEERequestJSONObject());
    }

    public static JSONObject deleteEmail(String emailId) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("email_id", emailId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("deleteEmail", request);
    }

    public static JSONObject addEmail(String email) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("addEmail", request);
    }

    public static JSONObject verifyNewEmailByPin(String email, String pin) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("email", email);
            request.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("verifyNewEmailByPin", request);
    }

    public static JSONObject postHelp(Context context, String name, String email, String phone, String description,
                                      String appName, boolean includeInfo) {
        JSONObject request = getEERequestJSONObject();
        try {
            request.put("name", name);
            request.put("email", email);
            request.put("phone", phone);
            request.put("description", description);
            request.put("app_name", appName);
            // Device model, OS release and UDID are added only when includeInfo is true.
            if (includeInfo) {
                request.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
                request.put("os_version", Build.VERSION.RELEASE);
                request.put("udid", DeviceUtil.getUDID(context));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getResponseFromWebservice("postHelp", request);
    }
}
