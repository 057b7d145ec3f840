/*
 * Handles the delayed alarm broadcast set up for a geofence message. It reads the ids from the
 * intent and loads the message text from GeoFenceDAO. It acts only when the user is logged in for
 * that event and the geofence row is still active. If the app is in front and showing the same
 * event, it opens DialogActivity; otherwise it posts a system notification. In both cases it then
 * records the message time through MsgBoardDAO and queues a notifyGeofence request. The fields
 * hold the current broadcast's values, so onReceive must fill them before appStatus and
 * displayNotification read them.
 */
package com.ralnevel.android.eventedge.geofence;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class GeofenceAlarmReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive from GeoFenceDAO. Used as the dialog's "agendatitle" extra and as the
     * notification body.
     */
    private String notificationString;
    private String eventId;
    private String rawId;
    private String geoFenceId;
    private String connectionId;

    @Override
    public void onReceive(Context context,final Intent intent) {
        try {
            // A broadcast without extras does nothing. Nothing is shown or queued.
            if(intent.getExtras()!=null) {
                String featureId = intent.getStringExtra("featureId");
                eventId = intent.getStringExtra("event_id");
                rawId = intent.getStringExtra("rawId");
                connectionId=intent.getStringExtra("ConnectionId");
                geoFenceId = intent.getStringExtra("geofenceId");

                // The text comes from GeoFenceDAO, looked up by connection, geofence and event
                // ids, not from the intent's extras.
                notificationString= GeoFenceDAO.getGeofenceDetail(connectionId,geoFenceId,eventId);
                appStatus(context,eventId,featureId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void appStatus(Context context,String eventId,String featureId){

        // The "logged_in" flag is read per event. If the user is logged out of this event, the
        // alarm is dropped silently.
        boolean status = EventPreferenceUtil.getBoolean("logged_in", eventId);
        if (!status) {
            return;
        }

        // A geofence that has since become inactive produces no dialog, no notification, no
        // message update and no queued request.
        boolean isActive = GeoFenceDAO.isGeoFenceActive(connectionId,eventId,geoFenceId,rawId);
        if (!isActive) {
            return;
        }
        Log.d( GeofenceTransitionsIntentService.TAG,new Date()+" - Receiver-> "+notificationString);

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The top task and this process's importance decide between the in-app dialog and the
        // system notification.
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcess);
        Log.d("current task :", "CURRENT Activity ::"
                + (taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity.getClass().getSimpleName()));

        //Check if apps in the foreground
        ActivityManager.RunningTaskInfo currentTask = taskInfo.isEmpty() ? null : taskInfo.get(0);
        // All five checks must pass for the in-app dialog. For example, the user is inside the app
        // viewing event "12": an alarm for event "12" opens the dialog, while an alarm for event
        // "15" falls through to the notification.
        if((currentTask != null) &&
                (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) &&
                (currentTask.topActivity.getPackageName().equalsIgnoreCase(EventEdgeApplication.PACKAGE_NAME)) &&
                (!TextUtils.isEmpty(EventEdgeApplication.EVENT_ID))
                &&(EventEdgeApplication.EVENT_ID.equals(eventId))){
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("agendatitle", notificationString);
            intent.putExtra("eventID", eventId);

            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // Context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
        else{
            // The parsed connection id becomes the notification id. A later alert for the same
            // connection replaces the earlier one in the shade.
            displayNotification(context,Integer.parseInt(connectionId));
        }
        // Runs after either branch, so the message time is stored whether the user saw a dialog or
        // a notification.
        MsgBoardDAO.updateGeofecneMessage(rawId,GeoFenceDAO.getServerCurrentTimeIn24HourFormat());
        addRequestToQueue(context,eventId);
    }
    /**
     * Takes the base request JSON from AccountsAPI and adds the post time and connection id. It
     * queues the result under "event_chat_messages" with the action "notifyGeofence". Any failure
     * is printed and the request is dropped.
     */
    private void addRequestToQueue(Context context,String eventId){
        try{
            JSONObject jsonObject=AccountsAPI.getEERequestJSONObject(eventId);
            jsonObject.put("post_time",GeoFenceDAO.getServerCurrentTimeIn24HourFormat())
                    .put("connection_id",connectionId);
            QueueDAO.addToQueue(context,jsonObject,"event_chat_messages","notifyGeofence");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tapping the notification opens SplashScreen2 in a cleared task, carrying the event id and
     * redirect_policy 9.
     */
    public void displayNotification(Context context,int connectionId) {
        Intent serviceIntent = new Intent(context, SplashScreen2.class);
        serviceIntent.setAction(Intent.ACTION_MAIN);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        serviceIntent.putExtra("eventID", eventId);
        serviceIntent.putExtra("redirect_policy", 9);
        // The request code is a fixed offset plus the parsed event id, so each event gets its own
        // PendingIntent. For example, event "7" gives 2131820648. FLAG_UPDATE_CURRENT refreshes
        // the extras of an existing PendingIntent for the same event.
        PendingIntent serviceProviderIntent = PendingIntent
                .getActivity(
                        context,
                        2131820641 + Integer.parseInt(eventId),
                        serviceIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT

                );
        NotificationManager mNotificationManager=
                                                (NotificationManager)
                                                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationTitle=context.getString(R.string.application_name);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true).setOnlyAlertOnce(false)
                .setContentText(notificationString)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default).setContentIntent(serviceProviderIntent);

        // Notification channels exist only from Android O. Calling createNotificationChannel again
        // with the same id "41" does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = String.valueOf(41);
            String CHANNEL_NAME = CommonsDAO.getModuleNameByFeature(41);


            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationBuilder.setChannelId(CHANNEL_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        // The big-text style shows the whole message when the notification is expanded, not only
        // one truncated line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(notificationString);
        bigTextStyle.setBigContentTitle(notificationTitle);
        notificationBuilder.setStyle(bigTextStyle);

        Notification notification = notificationBuilder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Reuses the connection id as the notification id.
        mNotificationManager.notify(connectionId, notification);
    }

}
