/*
 * Builds JSON requests for team listing, leaderboard, activity, membership and team editing, and
 * sends each one through AccountsAPI.getResponseFromWebservice with an action name. Every request
 * starts from AccountsAPI.getEERequestJSONObject and is extended through put, which swallows
 * JSONException so a failed field is simply left out. The list calls share getPagedRequest, and
 * the single-team calls share getTeamRequest. Each method returns the server reply, except that a
 * non-accept status update gets a reply built locally.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request helpers for gamification teams, sent through AccountsAPI.getResponseFromWebservice.
 */
public class GamificationTeamAPI {

    public static JSONObject getTeamList(Constants.Load whereTo, String nextIndex, String searchKey) {
        // Teams and leaders page with the key next; the activity list pages with ts instead.
        return AccountsAPI.getResponseFromWebservice("getTeamList", getPagedRequest(whereTo, "next", nextIndex, searchKey));
    }

    public static JSONObject getLeadersList(Constants.Load whereTo, String nextIndex, String searchKey) {
        return AccountsAPI.getResponseFromWebservice("getLeadersList", getPagedRequest(whereTo, "next", nextIndex, searchKey));
    }

    public static JSONObject getTeamActivityList(Constants.Load whereTo, String teamId, String nextTimestamp, String searchKey) {
        JSONObject request = getPagedRequest(whereTo, "ts", nextTimestamp, searchKey);
        // Added after the paged fields, so team_id is present whatever the load direction or
        // query.
        put(request, "team_id", teamId);
        return AccountsAPI.getResponseFromWebservice("getTeamActivityList", request);
    }

    public static JSONObject getMembersList(String teamId) {
        return getTeamRequest("getMembersList", teamId);
    }

    /**
     * A null teamId creates a team.
     */
    public static JSONObject addEditTeam(String teamId, String name, String desc, String color) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        // org.json's put with a null value removes the key, so a null teamId sends no team_id at
        // all, which is how creation is requested.
        put(request, "team_id", teamId);
        put(request, "nm", name);
        put(request, "desc", desc);
        put(request, "color", color);
        return AccountsAPI.getResponseFromWebservice("addEditTeam", request);
    }

    public static JSONObject requestJoinTeam(String teamId) {
        return getTeamRequest("requestJoinTeam", teamId);
    }

    public static JSONObject leaveTeam(String teamId) {
        return getTeamRequest("leaveTeam", teamId);
    }

    public static JSONObject deleteTeam(String teamId) {
        return getTeamRequest("deleteTeam", teamId);
    }

    /**
     * Status "1" accepts at once and returns the server reply. Any other status (a decline) is
     * queued, since callers send it from the UI thread; the reply then only carries code 200.
     */
    public static JSONObject updateRequestStatus(Context context, String teamRequestId, String status) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "team_request_id", teamRequestId);
        put(request, "status", status);
        if ("1".equals(status)) {
            return AccountsAPI.getResponseFromWebservice("updateRequestStatus", request);
        }
        QueueDAO.addToQueue(context, request, "acnt_notifications", "updateRequestStatus");
        // Built locally so callers can test for code 200 the same way on both paths.
        JSONObject response = new JSONObject();
        put(response, "code", 200);
        return response;
    }

    private static JSONObject getTeamRequest(String action, String teamId) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        put(request, "team_id", teamId);
        return AccountsAPI.getResponseFromWebservice(action, request);
    }

    /**
     * The cursor is only sent when loading more at the bottom, the query only when non-empty.
     */
    private static JSONObject getPagedRequest(Constants.Load whereTo, String cursorKey, String cursor, String searchKey) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();
        // Page size of 20, sent as a string. For example, getTeamList(Bottom, "40", "") yields
        // prf_cnt "20" and next "40" with no q, while any other load direction drops next.
        put(request, "prf_cnt", "20");
        if (whereTo == Constants.Load.Bottom)
            put(request, cursorKey, cursor);
        if (!TextUtils.isEmpty(searchKey))
            put(request, "q", searchKey);
        return request;
    }

    private static void put(JSONObject request, String key, Object value) {
        // A JSONException here is only printed; the request is still sent without that key.
        try {
            request.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
