/*
 * Brings the local event database up to date with the server as a timer task. A full run first
 * applies server query-log rows and refreshes the profile, and reloads settings when the
 * event_settings change date has moved. It then sends one getUpdates request carrying the local
 * last-modified stamp of many tables. Each non-empty array in the reply is written through the
 * DAOs and that table's stamp is advanced. For a selected language id above 1, language data is
 * fetched page by page. Progress goes to an optional UpdateListener as STATE_* codes, and a
 * class-wide flag stops runs from overlapping.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.survey.SurveyDAO;
import com.ralnevel.android.eventedge.travel.TravelDAO;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUpdates extends TimerTask
{
    /**
     * INSERT OR REPLACE lets a row that clashes with an existing one on a unique key of
     * acnt_my_connections replace it; insertMyConnection binds the five placeholders in exactly
     * this column order.
     */
    private static final String INSERT_UPDATE_MY_CONNECTION = "INSERT OR REPLACE INTO acnt_my_connections(fk_friend_id, status, modified, response_needed, fk_event_id) VALUES(?,?,?,?,?)";

    /**
     * State codes passed to UpdateListener.onStateChange; listeners should compare against these
     * constants rather than rely on their numeric order.
     */
    public static final int STATE_START=1;
    public static final int STATE_NO_UPDATE=2;
    public static final int STATE_UPDATED=3;
    public static final int STATE_FAIL=4;
    public static final int STATE_DONE=7;
    public static final int STATE_QUERYLOG_UPDATED=6;

    /**
     * Shared by every instance, so two SyncUpdates objects on different timers still cannot run at
     * once; it is set inside the class-locked block in run and cleared in run's finally.
     */
    private static volatile boolean running=false;

    private final Context context;

    /**
     * May be null; every callback in this class checks for null before calling it.
     */
    private UpdateListener listener=null;

    /**
     * Both ids are captured when the task is built; the first constructor copies the
     * EventEdgeApplication values at that moment, so later changes to them do not reach an
     * already-scheduled instance.
     */
    private String eventId;

    private String profileId;

    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.SyncUpdates";

    /**
     * Only suppresses STATE_START; every later state is still reported when a listener is set.
     */
    private boolean silent;
    /**
     * Flag that tells us whether to call only getUpdates method or not.
     */
    private boolean callOnlyGetUpdates;

    /**
     * Leaves callOnlyGetUpdates false, so run also applies the query log and refreshes the
     * profile.
     */
    public SyncUpdates(final Context context,UpdateListener listener,boolean silent)
    {
        this.context = context;
        this.listener=listener;
        this.silent=silent;
        eventId     = EventEdgeApplication.EVENT_ID;
        profileId   = EventEdgeApplication.PROFILE_ID;
    }

    /**
     * With callOnlyGetUpdates set, updatesexist in run stays false, so the settings reload and
     * STATE_QUERYLOG_UPDATED never happen for this instance.
     */
    public SyncUpdates(final Context context,UpdateListener listener,boolean silent, String eventId, String profileId)
    {
        this.context = context;
        this.listener=listener;
        this.silent=silent;
        this.eventId     = eventId;
        this.profileId   = profileId;
        /**
         * To avoid doing anything on background other then sync.
         */
        callOnlyGetUpdates = true;
    }

    @Override
    public void run()
    {
        // The static flag makes overlapping runs of any instance return at once; check and set are
        // done together under the class lock.
        synchronized (SyncUpdates.class) {
        if((!running))
        {
            running=true;
        }
        else
        {
            return;
        }
        }

        // Becomes true only when syncQuerylogs received a non-empty array; it is read again after
        // the finally block to decide whether STATE_QUERYLOG_UPDATED is sent.
        boolean updatesexist=false;
        try
        {
            // The listener is cast to a Context only after the instanceof check, so other listener
            // types never reach this call.
            if (listener instanceof DashBoardActivity) {
                /**
                 * Force a reload of the base url if it has changed.
                 */
                SplashScreen2.loadBaseUrlIfChanged((Context) listener, true);
            }            
            if(!silent)
            {
                if(listener!=null)
                {
                    listener.onStateChange(STATE_START);
                }
            }

            if(!callOnlyGetUpdates) {
                /**
                 * Sync Query Log.
                 */
                updatesexist = syncQuerylogs();

                /**
                 * Sync profile/interest
                 */
                try {
                    // A failing profile refresh is caught here so the getUpdates request below
                    // still goes out.
                    new ProfileSync(eventId, profileId).fetchAll(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }            

            /**
             * Reload the settings if the event settings changed in the query logs.
             */
            if(updatesexist) {
                try {
                    // Compares the stamp recorded for event_settings with the newest change date
                    // found for that table; settings are re-initialised only when the two strings
                    // differ.
                    String lastModified = CommonsDAO.getModified("event_settings",eventId);
                    String maxModified = CommonsDAO.getMaxChangeDateByEvent("event_settings", eventId);

                    // A null lastModified counts as differing from a non-null newest change date.
                    if(!TextUtils.equals(lastModified, maxModified)) {
                        AppUtil.initSettings();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }                
            }

            JSONObject eeRequestJSONObject = null;
            eeRequestJSONObject = AccountsAPI.getEERequestJSONObject(eventId);

            // Each key carries the local last-modified stamp of its table so the server can reply
            // with newer rows only; error messages and app strings use the id "-2", matching the
            // updateLastModified calls in parseSyncResponse.
            eeRequestJSONObject.put("event_error_messages", CommonsDAO.getModified("event_error_messages","-2"));
            eeRequestJSONObject.put("app_strings", CommonsDAO.getModified("app_strings","-2"));
            eeRequestJSONObject.put("lang_id",LanguagesDAO.getSelectedLanguage(eventId));
            // Optional tables are requested only when their feature check passes;
            // parseSyncResponse does not repeat these checks and writes any non-empty array the
            // server sends.
            if(CommonsDAO.hasFeature(2))
                eeRequestJSONObject.put("event_agenda_myschedules",CommonsDAO.getModified("t_my_schedule",eventId));
            if(CommonsDAO.hasFeatureOrExtra(12,eventId,true))
            {
                eeRequestJSONObject.put("event_survey_responses",CommonsDAO.getModified("event_survey_responses",eventId));
            }
            eeRequestJSONObject.put("event_favorites", CommonsDAO.getModified("event_favorites", eventId));

            // Profile-specific stamps are added only when a profile id is present; a JSONException
            // here is swallowed, so the request still goes out with whatever keys were already
            // put.
            if(!TextUtils.isEmpty(profileId)) {
                try {
                    eeRequestJSONObject.put("profile_id", profileId);
                    if(CommonsDAO.isSocialFeatureAvailale("contact_swap")) {
                        eeRequestJSONObject.put("connection_ts",CommonsDAO.getModified("acnt_my_connections", eventId));
                    }
                    if(CommonsDAO.hasFeatureOrExtra(25, eventId, true)) {
                        eeRequestJSONObject.put("regular_completed_task", CommonsDAO.getModified("gmfn_completed_tasks", eventId))
                        .put("bonus_completed_task", CommonsDAO.getModified("gmfn_bonus_redeem_log", eventId))
                        .put("bonus_rule_redeem_log", CommonsDAO.getModified("gmfn_bonus_rule_redeem_log", eventId))
                        .put("gmfn_bonus_rule_master_count", CommonsDAO.getModified("gmfn_bonus_rule_master_count", eventId));
                    }
                    if(CommonsDAO.hasFeatureOrExtra(38, eventId, true)) {
                        eeRequestJSONObject.put("travel_aux_fields_data", CommonsDAO.getModified("travel_aux_fields_data", eventId));
                    }
                    if(CommonsDAO.hasFeatureOrExtra(31, eventId, true)) {
                        // The team_request stamp lives in event preferences rather than
                        // CommonsDAO; insertTeamRequest writes it, and the default is
                        // Constants.EMPTY_DATE_STR when none is saved yet.
                        eeRequestJSONObject.put("team_request", EventPreferenceUtil.getString("team_request", eventId, Constants.EMPTY_DATE_STR));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            JSONObject responseJSONObject = AccountsAPI.getResponseFromWebservice("getUpdates", eeRequestJSONObject);

            // Only 200 and -1 are acted on; any other code sends neither an update state nor
            // STATE_FAIL here, though STATE_QUERYLOG_UPDATED and STATE_DONE still follow below.
            if(responseJSONObject.optInt("code") == 200)
            {
                parseSyncResponse(responseJSONObject);
                int langid=LanguagesDAO.getSelectedLanguage(eventId);
                boolean langFailed=false;
                // Only language ids above 1 fetch language data; the loop repeats while the reply
                // sets has_more_data to 1, and any reply that is not code 200 ends it because
                // hasMoreData was reset at the top.
                if(langid>1)
                {
                    String langTable=LanguagesDAO.getLanguageTable(String.valueOf(langid));
                    boolean hasMoreData=false;
                    do
                    {
                        hasMoreData=false;
                        JSONObject langdata=AccountsAPI.getLanguageData(eventId,String.valueOf(langid),langTable);
                        if(langdata.optInt("code") == 200)
                        {
                            LanguagesDAO.saveLanguagesData(langdata.optJSONArray(langTable),eventId,false);
                            hasMoreData=langdata.optInt("has_more_data")==1;
                        } else if(langdata.optInt("code") == -1)
                        {
                            // A -1 reply on a language page sends STATE_FAIL and suppresses the
                            // STATE_UPDATED or STATE_NO_UPDATE report below.
                            langFailed=true;
                            if(listener!=null)
                            {
                                listener.onStateChange(STATE_FAIL);
                            }
                        }

                    }while(hasMoreData);
                }
                if(listener!=null && !langFailed)
                {
                    // Counts top-level keys, not rows: {"code":200} has length 1 and gives
                    // STATE_NO_UPDATE, while {"code":200,"app_strings":[]} has length 2 and gives
                    // STATE_UPDATED even though nothing was written.
                    if(responseJSONObject.length()>1)listener.onStateChange(STATE_UPDATED);
                    else listener.onStateChange(STATE_NO_UPDATE);
                }

            }else if(responseJSONObject.optInt("code") == -1)
            {
                if(listener!=null)
                    listener.onStateChange(STATE_FAIL);
            }
        }catch(Exception e) {
            // Any exception in the steps above, including a JSON error or a null object returned
            // by the API helpers, ends the sync here with STATE_FAIL.
            e.printStackTrace();
            if(listener!=null)
                listener.onStateChange(STATE_FAIL);
        }finally {

            // Cleared even after a failure so the next scheduled run can proceed; because this
            // happens before the closing callbacks and the last_sync save, a new run may start
            // while those are still being sent.
            running=false;

        }
        // These closing states are sent whether the sync succeeded or failed:
        // STATE_QUERYLOG_UPDATED when the query log had rows, then STATE_DONE.
        if(updatesexist)
            if(listener!=null)
                listener.onStateChange(STATE_QUERYLOG_UPDATED);

        if(listener!=null)
            listener.onStateChange(STATE_DONE);
        /**
         * Logging last sync Date.
         */
        EventPreferenceUtil.savePreference("last_sync", new Date().getTime(), eventId);
    }

    /**
     * Returns true only when the query-log reply parses into a non-empty array, even if saving
     * those rows later throws. A fetch error or an empty reply returns false before finishInstall
     * is reached. In every other case finishInstall runs in the finally block.
     */
    private boolean syncQuerylogs() {
        String response = "";
        String iSuccessIds = null;
        boolean updatesexist = false;
        JSONArray eeResponseJSONArray;
        SyncQuerylogRequestNew post=new SyncQuerylogRequestNew(null);
        try{
            response=post.doGet(eventId);
        }catch(Exception e)
        {
            e.printStackTrace();
            return updatesexist;
        }

        if(TextUtils.isEmpty(response))
            return updatesexist;

        try {
            eeResponseJSONArray = new JSONArray(response);
            if(eeResponseJSONArray.length()>0) {
                updatesexist = true;
                if(EventEdgeApplication.isInDebug) {
                    Log.d("Sync","No of updates:"+eeResponseJSONArray.length());
                    Log.d("QuerySync",eeResponseJSONArray.toString());
                }
                // initSync runs before saveData, and finishInstall follows in the finally block
                // even when saving fails; iSuccessIds is still null there if the array was empty
                // or saveData threw.
                SyncDAO.initSync();
                iSuccessIds=SyncDAO.saveData(eeResponseJSONArray);
                updatesexist=true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                SyncDAO.finishInstall(iSuccessIds,EventEdgeApplication.EVENT_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return updatesexist;
    }
    
    /**
     * Each key is handled on its own: a present, non-empty array is written, then that table's
     * stamp is advanced, so a write that throws leaves its stamp unchanged. Because one try wraps
     * everything, that exception also skips every key after it.
     */
    private void parseSyncResponse(JSONObject response) {
        try {

            JSONArray contacts=response.optJSONArray("connection");
            if(contacts!=null)
                if(contacts.length()>0)
                {
                    insertMyConnection(contacts);
                }
            JSONArray schedules=response.optJSONArray("event_agenda_myschedules");
            if(schedules!=null)
                if(schedules.length()>0) {
                    ScheduleDAO.insertMySchedules(context, schedules);
                    CommonsDAO.updateLastModified("t_my_schedule", eventId);
                }
            JSONArray errorCodes=response.optJSONArray("event_error_messages");
            if(errorCodes!=null)
                if(errorCodes.length()>0)
                {
                    CommonsDAO.insertErrorCode(errorCodes);
                    CommonsDAO.updateLastModified("event_error_messages", "-2");
                }
            JSONArray appstrings=response.optJSONArray("app_strings");
            if(appstrings!=null)
                if(appstrings.length()>0)
                {
                    CommonsDAO.insertAppStrings(appstrings);
                    CommonsDAO.updateLastModified("app_strings", "-2");
                }
            JSONArray checkins=response.optJSONArray("event_agenda_mycheckin");
            if(checkins!=null)
                if(checkins.length()>0)
                {
                    ScheduleDAO.insertCheckIn(checkins);
                    // Check-ins are stamped under event_check_in, while the request above sends no
                    // stamp for that table.
                    CommonsDAO.updateLastModified("event_check_in",eventId);
                }
            JSONArray completedTasks = response.optJSONArray("regular_completed_task");
            if(completedTasks != null) {
                if(completedTasks.length()>0)
                {
                    GamificationDAO.insertCompletedTask(completedTasks, eventId);
                    CommonsDAO.updateLastModified("gmfn_completed_tasks",eventId);
                }
            }
            // team_request arrives as an object rather than an array, and its stamp is saved by
            // insertTeamRequest itself rather than through CommonsDAO.updateLastModified.
            JSONObject teamRequest = response.optJSONObject("team_request");
            if(teamRequest != null) {
                if(teamRequest.length()>0)
                {
                    insertTeamRequest(teamRequest);
                }
            }
            JSONArray bonusCompletedPoints = response.optJSONArray("bonus_completed_task");
            if(bonusCompletedPoints != null) {
                if(bonusCompletedPoints.length()>0)
                {
                    GamificationDAO.insertBonusPoints(bonusCompletedPoints, eventId);
                    CommonsDAO.updateLastModified("gmfn_bonus_redeem_log",eventId);
                }
            }
            JSONArray bonusRuleCompletedPoints = response.optJSONArray("bonus_rule_redeem_log");
            if(bonusRuleCompletedPoints != null) {
                if(bonusRuleCompletedPoints.length()>0)
                {
                    GamificationDAO.insertBonusRulePoints(bonusRuleCompletedPoints, eventId);
                    CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log",eventId);
                }
            }
            JSONArray surveyresponses=response.optJSONArray("event_survey_responses");
            if(surveyresponses!=null)
                if(surveyresponses.length()>0)
                {
                    SurveyDAO.insertCompletedSurvey(surveyresponses);
                    CommonsDAO.updateLastModified("event_survey_responses",eventId);
                }
            JSONArray travelAuxFieldsData = response.optJSONArray("travel_aux_fields_data");
            if(travelAuxFieldsData != null && travelAuxFieldsData.length() > 0) {
                TravelDAO.saveMyTravelInfo(travelAuxFieldsData, profileId, eventId);
                CommonsDAO.updateLastModified("travel_aux_fields_data",eventId);
            }
            JSONArray bonusRuleMasterCount = response.optJSONArray("gmfn_bonus_rule_master_count");
            if(bonusRuleMasterCount != null && bonusRuleMasterCount.length() > 0) {
                GamificationDAO.saveBonusRuleMasterCount(bonusRuleMasterCount);
                CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count",eventId);
            }
            JSONArray favorites = response.optJSONArray("event_favorites");
            if(favorites != null && favorites.length() > 0) {
            	CommonsDAO.saveFavorites(favorites);
            	CommonsDAO.updateLastModified("event_favorites", eventId);
            }

            JSONObject versionCheck = response.optJSONObject("version_check");
            if(versionCheck != null && versionCheck.has("android")) {
                // The Android version string is saved to shared preferences straight away, so it
                // survives even if the process ends soon after.
                SharedPreferenceUtil.putValue("version_check", versionCheck.optString("android"));
                SharedPreferenceUtil.save();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Every entry shares the team name from nm. An entry with accepted 0 adds a team-request
     * notification and logs an analytics event. Any other value changes the visibility of the
     * notification found by its request id.
     */
    private void insertTeamRequest(JSONObject response) {
        JSONArray myTeams = response.optJSONArray("data");
        if(myTeams != null && myTeams.length()>0)
        {
            String teamName = response.optString("nm");
            String lastModified = null;
            for(int j=0;j<myTeams.length();j++)
            {
                JSONObject teamReq	= myTeams.optJSONObject(j);
                String fromProfileId = teamReq.optString("fk_profile_id");
                String requestId = teamReq.optString("team_request_id");
                int accepted = teamReq.optInt("accepted");
                lastModified = teamReq.optString("modified");
                if(accepted == 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("profile_id", profileId);
                    FlurryAgent.logEvent("ConnectionNotificationNum", params);
                    AnalyticsUtil.logEvent("ConnectionNotificationNum", params);
                    NotificationDAO.addTeamRequestNotification(fromProfileId, teamName, requestId, true, lastModified);
                } else {
                    NotificationDAO.changeNotificationVisibilityByExtra2(requestId, 3);
                }
            }
            // Saves the modified value of the last entry in array order, not the largest; entries
            // stamped t1, t3, t2 leave t2 as the next team_request stamp.
            EventPreferenceUtil.savePreference("team_request", lastModified, eventId);
        }
    }

    /**
     * One compiled statement is reused for every row. The stored friend id is always the other
     * party. A pending request from someone else raises a notification and sets response_needed to
     * 1. Other rows from someone else change that person's notification visibility, and report
     * STATE_UPDATED with that id when the status is C and the method is not I.
     */
    private void insertMyConnection(JSONArray contacts) {
        try
        {
            SQLiteStatement statement=DatabaseUtil.getDatabaseInstance().compileStatement(INSERT_UPDATE_MY_CONNECTION);
            try {
            if(contacts != null && contacts.length()>0){
                for(int j=0;j<contacts.length();j++){
                    JSONObject contactObject = contacts.optJSONObject(j);
                    String myProfileId = contactObject.optString("my_profile_id");
                    String friendProfileId = contactObject.optString("friend_profile_id");
                    String status = contactObject.optString("st");
                    String lastModified = contactObject.optString("ts");
                    int alreadyDelivered = contactObject.optInt("hide_notification");
                    int needResponse = 0;
                    // With own profile 7, the row {my_profile_id 7, friend_profile_id 9, st C}
                    // stores friend 9 with response_needed 0; the row {my_profile_id 9, st P}
                    // notifies about 9 and stores response_needed 1.
                    if(myProfileId.equals(profileId)) {
                        //Support contact swap
                        myProfileId = friendProfileId;
                    } else if(status.equals("P")) {
                        // A hide_notification of 0 passes true, any other value false.
                        NotificationDAO.addNewContactRequestNotification(myProfileId,(alreadyDelivered==0),lastModified);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("profile_id", profileId);
                        FlurryAgent.logEvent("ConnectionNotificationNum", params);
                        AnalyticsUtil.logEvent("ConnectionNotificationNum", params);
                        needResponse = 1;
                    } else  {
                        NotificationDAO.changeNotificationVisibility(myProfileId,String.valueOf(1));
                        if(listener != null && !contactObject.optString("method").equals("I") && status.equals("C")) {
                            listener.onStateChange(STATE_UPDATED,myProfileId);
                        }
                    }

                    // optString returns an empty string for a missing key, so the first three
                    // bindings never receive null from the reply.
                    statement.bindString(1, myProfileId);
                    statement.bindString(2, status);
                    statement.bindString(3, lastModified);
                    statement.bindString(4, (needResponse == 1) ? "1" : "0");
                    statement.bindString(5, eventId);
                    statement.execute();
                }
            }
            // The stamp advances only when no DbException occurs; the statement is closed either
            // way.
            CommonsDAO.updateLastModified("acnt_my_connections", eventId);
            } finally {
                DatabaseUtil.closeResource(statement,null);
            }
        } catch (DbException e) {
            // Only DbException is caught here; any other exception reaches the catch in
            // parseSyncResponse and skips the keys that follow connections.
            e.printStackTrace();
        }


    }


    /**
     * Callbacks run on whatever thread runs this task, not necessarily the UI thread; the
     * two-argument form is called only from insertMyConnection, with the id of a connection whose
     * status is C.
     */
    public interface UpdateListener{
        public void onStateChange(int newState);
        public void onStateChange(int newState,String connectionId);
    }
}
