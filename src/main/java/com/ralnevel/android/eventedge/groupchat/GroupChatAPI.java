package com.ralnevel.android.eventedge.groupchat;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Static request helpers for group chat, sent through AccountsAPI.getResponseFromWebservice.
 */
public class GroupChatAPI {

    /**
     * type "A" lists the admin groups, "U" the user groups.
     */
    static JSONObject getGroupList(Constants.Load whereTo, String nextIndex, String searchKey, String type) {
        JSONObject request = getPagedRequest(whereTo, nextIndex, searchKey);
        put(request, "type", type);
        return AccountsAPI.getResponseFromWebservice("getGroupList", request);
    }

    static JSONObject getAdminTopicList(Constants.Load whereTo, String nextIndex, String searchKey, String groupId) {
        JSONObject request = getPagedRequest(whereTo, nextIndex, searchKey);
        put(request, "group_id", groupId);
        return AccountsAPI.getResponseFromWebservice("getAdminTopicList", request);
    }

    static JSONObject addTopic(String groupId, String name, String description) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "group_id", groupId);
        put(request, "title", name);
        put(request, "description", description);
        return AccountsAPI.getResponseFromWebservice("addTopic", request);
    }

    /**
     * Replies with members[]: the profile ids in the user group.
     */
    static JSONObject getGroupMembers(String groupId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "group_id", groupId);
        return AccountsAPI.getResponseFromWebservice("getGroupMembers", request);
    }

    /**
     * A null groupId creates the user group; otherwise the members are added to it.
     */
    static JSONObject saveUserGroup(String groupId, String name, ArrayList<Integer> members) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "group_id", groupId);
        put(request, "group_name", name);
        put(request, "members", new JSONArray(members));
        return AccountsAPI.getResponseFromWebservice("saveUserGroup", request);
    }

    /**
     * The cursor is only sent when loading more at the bottom, the query only when non-empty.
     */
    private static JSONObject getPagedRequest(Constants.Load whereTo, String nextIndex, String searchKey) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "prf_cnt", "20");
        if (whereTo == Constants.Load.Bottom)
            put(request, "next", nextIndex);
        if (!TextUtils.isEmpty(searchKey))
            put(request, "q", searchKey);
        return request;
    }

    private static void put(JSONObject request, String key, Object value) {
        try {
            request.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
