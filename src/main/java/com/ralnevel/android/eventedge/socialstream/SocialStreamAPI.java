/*
 * Builds the JSON bodies for the social stream's list, detail, post, delete, like, report and
 * media-upload calls. Each body starts from AccountsAPI.getEERequestJSONObject, gets its fields
 * added through the local put helper, and is sent under the service method's name with
 * AccountsAPI.getResponseFromWebservice, whose answer is returned unchanged. The three list calls
 * share getListRequest and differ only in method name and time stamp. Both manageFeed overloads
 * share getManageRequest. Nothing is kept between calls.
 */
package com.ralnevel.android.eventedge.socialstream;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request helpers for the social stream, sent through AccountsAPI.getResponseFromWebservice.
 * Lists answer feeds[]; time stamps ("ts") are in seconds.
 */
public class SocialStreamAPI {

    /**
     * feedType is "fav", "anc", "" (all) or null (search); groupType "G" (user group) or "T" (admin
     * topic) with rowId the group or topic id.
     */
    static JSONObject getInitialFeeds(String feedType, String query, SocialStreamFragment.SocialTab tab,
                                      String groupType, String rowId) {
        // The time stamp is null here, and org.json's put removes a key given a null value, so the
        // initial request carries no "ts" at all.
        return AccountsAPI.getResponseFromWebservice("getInitialFeeds",
                getListRequest(feedType, query, null, tab, groupType, rowId));
    }

    /**
     * Feeds newer than topTimestamp.
     */
    static JSONObject getNewFeeds(String feedType, String query, String topTimestamp, SocialStreamFragment.SocialTab tab,
                                  String groupType, String rowId) {
        return AccountsAPI.getResponseFromWebservice("getNewFeeds",
                getListRequest(feedType, query, topTimestamp, tab, groupType, rowId));
    }

    /**
     * Feeds older than lastTimestamp.
     */
    static JSONObject getNextFeeds(String feedType, String query, String lastTimestamp, SocialStreamFragment.SocialTab tab,
                                   String groupType, String rowId) {
        return AccountsAPI.getResponseFromWebservice("getNextFeeds",
                getListRequest(feedType, query, lastTimestamp, tab, groupType, rowId));
    }

    /**
     * A feed with its replies; the parent feed has p_id 0. The time stamps page the replies.
     */
    static JSONObject getFeedDetail(String feedId, String parentId, String topTimestamp, String bottomTimestamp) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        // Null ids or time stamps drop their keys the same way, so a first detail load can pass
        // null for both stamps.
        put(request, "feed_id", feedId);
        put(request, "p_id", parentId);
        put(request, "top_ts", topTimestamp);
        put(request, "bottom_ts", bottomTimestamp);
        return AccountsAPI.getResponseFromWebservice("getFeedDetail", request);
    }

    static JSONObject deleteFeed(int feedId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "feed_id", feedId);
        return AccountsAPI.getResponseFromWebservice("deleteFeed", request);
    }

    /**
     * Replies with the stored file name in "name".
     */
    public static JSONObject uploadMedia(String base64Image, int parentId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "image", base64Image);
        put(request, "p_id", parentId);
        return AccountsAPI.getResponseFromWebservice("uploadMedia", request);
    }

    /**
     * New, Reply or Edit (feedId given only for Edit). fileName is the media to keep or attach, ""
     * to remove it, or null for none.
     */
    static JSONObject manageFeed(SocialStreamAdapter.Action action, String text, int feedId, int parentId,
                                 String fileName, String rowId, String groupType) {
        JSONObject request = getManageRequest(action.name(), text, parentId, fileName, rowId, groupType);
        // Only a positive id is sent, so New and Reply calls, which pass 0, carry no feed_id.
        if (feedId > 0)
            put(request, "feed_id", feedId);
        return AccountsAPI.getResponseFromWebservice("manageFeed", request);
    }

    public static JSONObject manageFeed(Constants.FeedAction action, String text, int parentId, String fileName, String rowId,
                                 String groupType) {
        // ADD is sent as "New" so this overload uses the same action word as the adapter's
        // overload; every other FeedAction goes out under its own enum name.
        String name = action == Constants.FeedAction.ADD ? SocialStreamAdapter.Action.New.name() : action.name();
        return AccountsAPI.getResponseFromWebservice("manageFeed",
                getManageRequest(name, text, parentId, fileName, rowId, groupType));
    }

    static JSONObject likeFeed(int feedId, boolean like) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "feed_id", feedId);
        // The flag travels as 1 or 0, the same form the feed objects use for "liked".
        put(request, "like", like ? 1 : 0);
        return AccountsAPI.getResponseFromWebservice("likeFeed", request);
    }

    static JSONObject reportFeed(int feedId, boolean report) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "feed_id", feedId);
        // Same 1 or 0 encoding as likeFeed, here under "report".
        put(request, "report", report ? 1 : 0);
        return AccountsAPI.getResponseFromWebservice("reportFeed", request);
    }

    private static JSONObject getListRequest(String feedType, String query, String timestamp,
                                             SocialStreamFragment.SocialTab tab, String groupType, String rowId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "type", feedType);
        // Empty or null queries are left out entirely rather than sent as "".
        if (!TextUtils.isEmpty(query))
            put(request, "q", query);
        // A null feedType or timestamp removes "type" or "ts", so a search with a null type sends
        // neither key.
        put(request, "ts", timestamp);
        put(request, "tab", tab.name());
        // group_type and row_id go out together or not at all; rowId is ignored whenever groupType
        // is empty.
        if (!TextUtils.isEmpty(groupType)) {
            put(request, "group_type", groupType);
            put(request, "row_id", rowId);
        }
        return request;
    }

    private static JSONObject getManageRequest(String action, String text, int parentId, String fileName, String rowId,
                                               String groupType) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "action", action);
        put(request, "feed", text);
        put(request, "p_id", parentId);
        // A null fileName drops "media", while "" is kept and sent, which is how removing the
        // media differs from sending none.
        put(request, "media", fileName);
        if (!TextUtils.isEmpty(groupType)) {
            put(request, "group_type", groupType);
            put(request, "row_id", rowId);
        }
        return request;
    }

    /**
     * A JSONException from put is printed and swallowed, so the request is still sent without that
     * key instead of failing.
     */
    private static void put(JSONObject request, String key, Object value) {
        try {
            request.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
