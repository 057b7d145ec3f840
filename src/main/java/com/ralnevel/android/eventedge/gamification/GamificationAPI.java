/*
 * Builds JSON request bodies for the gamification web service and either sends them at once or
 * hands them to a queue for later delivery. Most requests start from the common base object from
 * AccountsAPI.getEERequestJSONObject and add call-specific fields. Calls that return a JSONObject
 * go through AccountsAPI.getResponseFromWebservice. The void ones store the body with
 * QueueDAO.addToQueue under a table name and a service method name. A JSON error is printed and
 * the request still goes out with whatever fields were set before it.
 * updateGamificationProfileAttribute also caches a successful reply in the event preferences.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GamificationAPI {

    /**
     * Asks for one batch of leaderboard entries. "prf_cnt" is always the string "20". "next" is
     * added only when whereTo is Load.Bottom, so any other Load value asks without a continuation
     * index. "q" is added only for a non-null, non-empty search key.
     */
    static JSONObject getLeaderboardList(Constants.Load whereTo, String nextIndex, String searchKey) {
        JSONObject request = AccountsAPI.getEERequestJSONObject();

        try {
            request.put("prf_cnt", "20");
            if (whereTo == Constants.Load.Bottom)
                request.put("next", nextIndex);
            if (!TextUtils.isEmpty(searchKey))
                request.put("q", searchKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return AccountsAPI.getResponseFromWebservice("getLeaderboard", request);
    }

    /**
     * Unlike the other calls, this one uses the profile-specific base request. For four
     * gamification tables it sends the value CommonsDAO.getModified returns for that profile, each
     * under the key the "getUpdates" service reads, plus the profile's selected language.
     */
    static JSONObject getCompletedTaskList(String profile) {
        JSONObject request = AccountsAPI.getEERequestJSONObject(profile);
        try {
            request.put("regular_completed_task", CommonsDAO.getModified("gmfn_completed_tasks", profile));
            request.put("bonus_completed_task", CommonsDAO.getModified("gmfn_bonus_redeem_log", profile));
            request.put("bonus_rule_redeem_log", CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", profile));
            request.put("gmfn_bonus_rule_master_count", CommonsDAO.getModified("gmfn_bonus_rule_master_count", profile));
            request.put("lang_id", LanguagesDAO.getSelectedLanguage(profile));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return AccountsAPI.getResponseFromWebservice("getUpdates", request);
    }

    /**
     * Sends the base request with no extra fields.
     */
    static JSONObject getPopularTaskList() {
        JSONObject request = AccountsAPI.getEERequestJSONObject();

        return AccountsAPI.getResponseFromWebservice("getPopularTasks", request);
    }

    /**
     * Nothing is sent here. The body is queued under table "gmfn_completed_tasks" and method
     * "completeTask", the same pair used by the other postCompletedData overloads. "completedOn"
     * is the server time at the moment of the call, not the time the queue later delivers it.
     */
    static void postCompletedData(Context context, String task, String code, String points) {
        JSONObject postJsonObject = AccountsAPI.getEERequestJSONObject();
        try {
            postJsonObject.put("task", task);
            postJsonObject.put("code", code);
            postJsonObject.put("pnts", points);
            postJsonObject.put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(context, postJsonObject, "gmfn_completed_tasks", "completeTask");
    }

    /**
     * Builds the identity fields itself from the EventEdgeApplication statics instead of using
     * getEERequestJSONObject. "answer_value" is added only when enteredValue is non-empty, so a
     * blank answer is queued like a plain completion.
     */
    static void postCompletedData(Context context, String task, String code, String points, String enteredValue) {
        JSONObject postJsonObject = null;
        try {
            postJsonObject = new JSONObject();
            postJsonObject.put("app_device_id", EventEdgeApplication.APP_DEVICE_ID);
            postJsonObject.put("event_id", EventEdgeApplication.EVENT_ID);
            postJsonObject.put("device_key", EventEdgeApplication.DEVICE_KEY);
            postJsonObject.put("app_version", EventEdgeApplication.versionName);
            postJsonObject.put("profile_id", EventEdgeApplication.PROFILE_ID);
            postJsonObject.put("task", task);
            postJsonObject.put("code", code);
            postJsonObject.put("pnts", points);
            postJsonObject.put("completedOn", ScheduleDAO.getServerCurrentTime());
            if (!TextUtils.isEmpty(enteredValue))
                postJsonObject.put("answer_value", enteredValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(context, postJsonObject, "gmfn_completed_tasks", "completeTask");
    }

    /**
     * Same fields as the three-argument queued variant, but sent at once, and the service reply is
     * returned to the caller.
     */
    static JSONObject postCompletedDataLive(String task, String code, String points) {
        JSONObject postJsonObject = AccountsAPI.getEERequestJSONObject();

        try {
            postJsonObject.put("task", task);
            postJsonObject.put("code", code);
            postJsonObject.put("pnts", points);
            postJsonObject.put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return AccountsAPI.getResponseFromWebservice("completeTask", postJsonObject);
    }

    /**
     * Adds the question and answer ids so the completion is tied to one chosen answer, and queues
     * it like the other overloads.
     */
    public static void postCompletedData(Context context, String task, String code, String points, String qid, String aid) {
        JSONObject postJsonObject = AccountsAPI.getEERequestJSONObject();

        try {
            postJsonObject.put("task", task);
            postJsonObject.put("code", code);
            postJsonObject.put("pnts", points);
            postJsonObject.put("answer_id", aid);
            postJsonObject.put("question_id", qid);
            postJsonObject.put("completedOn", ScheduleDAO.getServerCurrentTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        QueueDAO.addToQueue(context, postJsonObject, "gmfn_completed_tasks", "completeTask");
    }

    /**
     * The same time string and _uid go into both the local records and the queued log. The _uid is
     * the current epoch milliseconds, so the local point row and the server log can be matched
     * later. The local updates below happen before queueing, whatever the later delivery outcome.
     */
    public static void postBonusActivity(Context context, CroutonUtil.BonusRule bonusRule){
        JSONObject redeemLog = AccountsAPI.getEERequestJSONObject();
        String time = ScheduleDAO.getServerCurrentTime();
        String _uid = String.valueOf(System.currentTimeMillis());
        try {
            redeemLog.put("bonus_rule_id", bonusRule.id);
            redeemLog.put("completedOn", time);
            redeemLog.put("_uid", _uid);
        } catch (JSONException e ){
            e.printStackTrace();
        }
        // Only rules with a positive point value are recorded locally as earned points.
        if(bonusRule.point>0){
            GamificationDAO.insertBonusRulePoint(bonusRule.id, time, _uid);
        }

        // A masterRuleId of 0 means no master rule, so no consume count is raised.
        if(bonusRule.masterRuleId!=0){
            GamificationDAO.increaseMasterConsumeCount(String.valueOf(bonusRule.masterRuleId), EventEdgeApplication.EVENT_ID);
        }

        QueueDAO.addToQueue(context, redeemLog, "gmfn_bonus_rule_redeem_log", "postBonusActivity");
    }

    /**
     * Requests rank, points earned and tasks completed, and caches the whole reply under
     * "getGamificationProfileData" for the current event. optInt returns 0 when "code" is missing,
     * so such a reply is not cached. If the service call returns null, the NullPointerException is
     * caught and null is returned.
     */
    static JSONObject updateGamificationProfileAttribute() {
        JSONObject response = null;
        try {
            JSONObject request = AccountsAPI.getEERequestJSONObject();
            request.put("rank", true);
            request.put("pnts_earned", true);
            request.put("task_completed", true);

            response = AccountsAPI.getResponseFromWebservice("getProfileAttributes", request);
            int code = response.optInt("code");
            if (code == 200) {
                EventPreferenceUtil.savePreference("getGamificationProfileData", response.toString(), EventEdgeApplication.EVENT_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }
}
