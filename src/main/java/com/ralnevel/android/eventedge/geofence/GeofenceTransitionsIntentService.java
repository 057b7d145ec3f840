/*
 * Receives geofence transitions from Location Services and turns each matching message row into a
 * delayed alarm. It stops early when feature 41 is off or the event reports an error, and it acts
 * only on enter or exit. It collects the request ids of the triggering geofences and asks
 * GeoFenceDAO for rows in that direction. For each row with non-empty text, it schedules an
 * RTC_WAKEUP broadcast to GeofenceAlarmReceiver after the row's delay. The transition is stored in
 * a field before the rows are read, because getGeofenceNotificationString reads it for each row.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.DatabaseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Schedules a delayed
 * alarm broadcast for every matching geofence message.
 */

public class GeofenceTransitionsIntentService extends IntentService {
    /**
     * GeofenceAlarmReceiver also logs under this tag.
     */
    protected static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();
    /**
     * Matches Geofence.GEOFENCE_TRANSITION_ENTER (1). It is used only to choose the log label.
     */
    private static final int ENTER = 1;
    /**
     * Set in onHandleIntent and read by getGeofenceNotificationString while the cursor is walked.
     */
    private int geofenceTransition;

    public GeofenceTransitionsIntentService() {
        // IntentService uses the given name for its worker thread, so onHandleIntent runs off the
        // main thread.
        super(TAG);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "GeofenceTransitionsIntentService started");
        // Without feature 41, no geofence alarm is scheduled at all.
        if (!CommonsDAO.hasFeature(41))
            return;
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            String errorMessage = GeofenceErrorMessages.getErrorString(this,
                    geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        }

        geofenceTransition = geofencingEvent.getGeofenceTransition();
        // Every value other than 1, dwell included, is logged as "Exit". The check below still
        // ignores dwell.
        Log.d(TAG,geofenceTransition==ENTER?"Enter":"Exit");
        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            List<Geofence> triggeredGeofences;
            triggeredGeofences = geofencingEvent.getTriggeringGeofences();

            // A null cursor means nothing is scheduled.
            Cursor geofenceTransitionDetails = getGeofenceTransitionDetails(
					this, geofenceTransition, triggeredGeofences);
            // The finally block closes the cursor even when reading rows throws.
            if(geofenceTransitionDetails!=null)
                try {
                    if (geofenceTransitionDetails.moveToFirst())
                        try {

                            // Column indexes are looked up once, before the loop, and reused for
                            // every row.
                            int iMenuFeatureId = geofenceTransitionDetails.getColumnIndex("fk_feature_id");
                            int iMenuEventId = geofenceTransitionDetails.getColumnIndex("fk_event_id");
                            int iMenuRawId = geofenceTransitionDetails.getColumnIndex("row_id");
                            int iMenuConnectionId = geofenceTransitionDetails.getColumnIndex("connection_id");
                            int iMenuGeoFenceId = geofenceTransitionDetails.getColumnIndex("fk_geofence_id");
                            int iMenuDelay = geofenceTransitionDetails.getColumnIndex("delay");
                            do {
                                String notificationText = getGeofenceNotificationString(geofenceTransitionDetails);
                                if (!TextUtils.isEmpty(notificationText)) {

                                    Log.d(TAG, new Date() + "");

                                    // delay column is in seconds
                                    Date date = new Date(((new Date()).getTime() + (geofenceTransitionDetails.getLong(iMenuDelay) * 1000)));

                                    Intent myIntent = new Intent(this, GeofenceAlarmReceiver.class);
                                    myIntent.putExtra("geofenceMessage", notificationText);
                                    myIntent.putExtra("featureId", geofenceTransitionDetails.getString(iMenuFeatureId));
                                    myIntent.putExtra("event_id", geofenceTransitionDetails.getString(iMenuEventId));
                                    myIntent.putExtra("rawId", geofenceTransitionDetails.getString(iMenuRawId));
                                    myIntent.putExtra("ConnectionId", geofenceTransitionDetails.getString(iMenuConnectionId));
                                    myIntent.putExtra("geofenceId", geofenceTransitionDetails.getString(iMenuGeoFenceId));
                                    // The request code is the row's connection_id. Extras do not
                                    // count when PendingIntents are matched, so rows sharing a
                                    // connection_id resolve to the same PendingIntent. set() then
                                    // cancels any alarm already scheduled for it.
                                    PendingIntent pendingIntent
                                            = PendingIntent.getBroadcast(this,
                                            geofenceTransitionDetails.getInt(iMenuConnectionId), myIntent,
                                            PendingIntent.FLAG_ONE_SHOT);

                                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                                    // RTC_WAKEUP wakes the device at wall-clock time. From API 19
                                    // on, set() is inexact, so delivery may come somewhat after
                                    // the computed time.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                                            date.getTime(), pendingIntent);
                                }
                                // A null text is logged as "null".
                                Log.i(TAG, String.valueOf(notificationText));
                            } while (geofenceTransitionDetails.moveToNext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                } finally {
                    DatabaseUtil.closeResource(null, geofenceTransitionDetails);
                }
        }
    }

    /**
     * Collects the request id of each triggering geofence. GeoFenceDAO is asked for rows with
     * direction 0 on enter and 1 on exit.
     */
    private Cursor getGeofenceTransitionDetails(Context context, int geofenceTransition, List<Geofence> triggeredGeofences) {
        ArrayList<String> requestIds = new ArrayList<>();
        for (Geofence geofence : triggeredGeofences) {
            requestIds.add(geofence.getRequestId());
        }

        return GeoFenceDAO.checkForValidGeofence(requestIds, geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ? 0 : 1);
    }

    /**
     * A type 2 row carries both messages, and the stored transition picks between them. Type 0
     * always gives entry_msg and type 1 always gives exit_msg. Any other type returns "", which
     * the caller skips.
     */
    private String getGeofenceNotificationString(Cursor geofenceTransitionCursor) {
        if (geofenceTransitionCursor.getInt(geofenceTransitionCursor.getColumnIndex("type")) == 2) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                return geofenceTransitionCursor.getString(geofenceTransitionCursor.getColumnIndex("entry_msg"));
            } else {
                return geofenceTransitionCursor.getString(geofenceTransitionCursor.getColumnIndex("exit_msg"));
            }
        } else if (geofenceTransitionCursor.getInt(geofenceTransitionCursor.getColumnIndex("type")) == 0) {
            return geofenceTransitionCursor.getString(geofenceTransitionCursor.getColumnIndex("entry_msg"));
        } else if (geofenceTransitionCursor.getInt(geofenceTransitionCursor.getColumnIndex("type")) == 1) {
            return geofenceTransitionCursor.getString(geofenceTransitionCursor.getColumnIndex("exit_msg"));
        }
        return "";
    }
}
