/*
 * Builds the JSON bodies for photo stream calls on top of the common request from
 * AccountsAPI.getEERequestJSONObject, then posts each under its action name through
 * getResponseFromWebservice. A JSONException while adding a field is printed, and the request is
 * still sent. addPhoto is the exception: the caller supplies the whole request object, which is
 * sent as is.
 */
package com.ralnevel.android.eventedge.photostream;

import com.ralnevel.android.eventedge.social.AccountsAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request helpers for the photo stream, sent through AccountsAPI.getResponseFromWebservice.
 */
public class PhotoStreamAPI {

    /**
     * type 0 lists all photos, 1 only the user's own; lastModified is the paging cursor.
     */
    static JSONObject getAllPhotos(String lastModified, int type) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        try {
            // On Android, JSONObject.put with a null value removes the key, so a null lastModified
            // sends the request without a cursor.
            request.put("modified", lastModified);
            request.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("getAllPhotos", request);
    }

    static JSONObject deleteMyPhoto(String photoId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        try {
            request.put("photo_id", photoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("deleteMyPhoto", request);
    }

    /**
     * like "1" likes the photo, "0" takes the like back.
     */
    static JSONObject likePhoto(String photoId, String like) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        try {
            request.put("photo_id", photoId);
            request.put("like", like);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return AccountsAPI.getResponseFromWebservice("likePhoto", request);
    }

    static JSONObject addPhoto(JSONObject request) {
        return AccountsAPI.getResponseFromWebservice("addPhoto", request);
    }
}
