/*
 * Runs one full data sync for an event as enqueued background work. It downloads the query log and
 * applies it through SyncDAO, pages through profile data, runs SyncUpdates, and then refreshes
 * language and material data. Progress and the result go to local broadcasts with the status codes
 * declared here. A static interrupt flag is shared with callers and with the query log request,
 * and it is reset after each job.
 */
package com.ralnevel.android.syncutility;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.languages.LanguagesDAO;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.OneSignalUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This service performs the sync operation when work is enqueued.
 *
 */
public class SyncDataService extends JobIntentService {

    public static final String SYNC_BROADCAST_ACTION = "com.ralnevel.android.eventedge.SyncDataService";
    public static final String SYNC_SERVICE_STATUS = "SyncDataServiceStatus";
    public static final String SYNC_SERVICE_EXTRA_PROGRESS_VALUE = "SyncDataServiceProgress";
    public static final int STATUS_FAIL = -1;
    public static final int STATUS_DOWNLOAD_STARTED = 1;
    public static final int STATUS_INSTALL_STARTED = 2;
    public static final int STATUS_PROGRESS = 5;
    public static final int STATUS_QUERY_LOG_DONE = 4;
    public static final int STATUS_FINISH = 6;
    private static boolean interrupt = false;
    private LocalBroadcastManager localBroadcastManager;
    private String eventId;
    private String profileId;

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService needs the same job id for every enqueue of this service.
        enqueueWork(context, SyncDataService.class, 6247, intent);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        Context context = getApplicationContext();
        eventId = intent.getStringExtra("eventID");
        // The profile id comes from the preferences stored for the event named in the intent's
        // "eventID" extra.
        profileId = EventPreferenceUtil.getPreference("profileid", eventId);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        try {
            syncQuerylogs(context);
            // This is sent only if the query log step did not throw; any throw goes straight to
            // the failure status.
            sendStatus(STATUS_QUERY_LOG_DONE);
            /* get all profiles and sync their data */
            try {
                ProfileSync profileSync = new ProfileSync(eventId, profileId, true);
                boolean flag = false;
                // Keeps fetching while the reply has code 200 and has_more_data is 1; a missing
                // field reads as 0 and ends the loop, and errors here are logged without failing
                // the sync.
                do {
                    JSONObject jsonObject = profileSync.fetchAll(true);
                    if (jsonObject.optInt("code") == 200) {
                        flag = jsonObject.optInt("has_more_data") == 1;
                    } else {
                        flag = false;
                    }
                } while (flag);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // run is called directly, so the updates run on this worker thread before the language
            // step begins.
            SyncUpdates syncUpdates = new SyncUpdates(context, null, true, eventId, profileId);
            syncUpdates.run();
            getLanguageData(context);
            sendStatus(STATUS_FINISH);
            localBroadcastManager.sendBroadcast(new Intent("com.ralnevel.android.eventedge.SyncUpdates"));
        } catch (Exception e) {
            // Every later step is skipped, and listeners get STATUS_FAIL in place of
            // STATUS_FINISH.
            sendStatus(STATUS_FAIL);
            e.printStackTrace();
        } finally {
            // Resets the flag so that an interrupt only affects the job that was running.
            interrupt = false;
        }
    }

    /**
     * The service flag is only checked once, after the query log download and before parsing.
     */
    public static void interrupt() {
        interrupt = true;
        SyncQuerylogRequestNew.interrupt = true;
    }

    private void sendStatus(int status) {
        Intent intent = new Intent(SYNC_BROADCAST_ACTION);
        intent.putExtra(SYNC_SERVICE_STATUS, status);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean syncQuerylogs(Context context) throws InterruptedException, IOException {
        boolean hasUpdates = false;
        String response = new SyncQuerylogRequestNew(context).doGet(eventId);
        // This throws before the try block, so finishInstall is not called and no transaction was
        // opened.
        if (TextUtils.isEmpty(response)) {
            throw new IOException("Empty Response");
        }
        String logId = null;
        try {
            if (interrupt)
                throw new InterruptedIOException();
            JSONArray jsonArray = new JSONArray(response);
            if (jsonArray.length() > 0) {
                hasUpdates = true;
                if (EventEdgeApplication.isInDebug) {
                    Log.d("Sync", "No of updates:" + jsonArray.length());
                    Log.d("QuerySync", jsonArray.toString());
                }
                // Listeners are told the install began only when the log has at least one entry.
                sendStatus(STATUS_INSTALL_STARTED);
                SyncDAO.initSync();
                logId = SyncDAO.saveData(jsonArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse errors and interrupts are wrapped as IOException, so onHandleWork reports
            // STATUS_FAIL.
            throw new IOException(e);
        } finally {
            // Always commits and clears the shared handle; when parsing failed or the job was
            // interrupted, logId is still null, so no log_id is saved.
            SyncDAO.finishInstall(logId, eventId);
        }
        return hasUpdates;
    }
    private void getLanguageData(Context context) {
        int languageId = LanguagesDAO.getSelectedLanguage(eventId);
        // languages above 1 need their data synced
        if(languageId > 1) {
            LanguagesDAO.syncLanguageData(String.valueOf(languageId), eventId, true);
        }

        //Update status for downloaded materials
        MaterialsDAO.updateAlreadyDownloadedMaterialStatus();

        //Check if reloading for Language change
        if(SharedPreferenceUtil.getBoolean("key_reload_for_lang_change", false)) {
            ScheduleDAO.updateDeviceCalendarEvents(context, eventId);
            OneSignalUtil.setEventTag(eventId);
            OneSignalUtil.setProfileTag(eventId, profileId);
            SharedPreferenceUtil.putValue("key_reload_for_lang_change", false);
            SharedPreferenceUtil.save();
        }
    }
}
