/*
 * Turns beacon broadcasts into an on-screen dialog or a notification. onReceive stores a context,
 * reads the beacon major and hands it through the handler to showDialog. showDialog finds the
 * beacon in the shared EventEdgeApplication.myBeaconList, loads its live connection through
 * BeaconDAO.getMyBeaconDetail and checks the beacon's entered and exited flags against the
 * connection's nav type. A matching message starts BeaconDialogActivity while the app is in the
 * foreground; otherwise postNotification posts a notification that reopens the app at
 * SplashScreen2 and saves the major in shared preferences. The list must be filled beforehand, or
 * nothing is shown.
 */
package com.ralnevel.android.eventedge.beacon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.jfed.R;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.storage.SharedPreferenceUtil;

/**
 * BroadcastReceiver for beacon broadcasts. Shows a dialog while the app is in the foreground,
 * otherwise posts a notification.
 * {@link #intentFilter} matches {@link #BROADCAST_ACTION}.
 */

public class BeaconBroadcastReceiver extends BroadcastReceiver {

    public static final String BROADCAST_ACTION = "com.ralnevel.android.eventedge.BEACON";
    public static final String EXTRA_BEACON_MAJOR = "extra_beacon_major";
    public static IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);

    private static final int MSG_SHOW_BEACON_DIALOG = 10;

    private Context context;

    /**
     * A Handler built without a looper argument binds to the looper of the thread that constructs
     * the receiver, so showDialog runs there after onReceive has returned; only
     * MSG_SHOW_BEACON_DIALOG messages are acted on, with the beacon major in arg1.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_BEACON_DIALOG) {
                showDialog(msg.arg1);
            }
        }
    };

    /**
     * The given context is what showDialog and postNotification use to start activities, read
     * strings and post notifications; onReceive does not replace it once it is set.
     */
    public BeaconBroadcastReceiver(Context context) {
        this.context = context;
    }

    /**
     * The manifest's receiver, which BeaconMonitor reaches while the app is not in front; it keeps
     * the application context of the first broadcast it gets.
     */
    public BeaconBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
        }
        // A missing extra yields 0, and majors of zero or below are dropped, so only positive
        // majors reach showDialog.
        int major = intent.getIntExtra(EXTRA_BEACON_MAJOR, 0);
        if (major > 0) {
            // Message.obtain takes a message from the shared pool; the major rides in arg1, so no
            // object needs attaching.
            Message msg = Message.obtain();
            msg.what = MSG_SHOW_BEACON_DIALOG;
            msg.arg1 = major;
            handler.sendMessage(msg);
        }
    }

    /**
     * Display the dialog or post a notification according to the current navigation type.
     * Nothing is shown if the engage status of the beacon does not match the navigation type.
     *
     * @param major major of the beacon.
     */
    protected void showDialog(int major) {
        // The shared list is filled by BeaconDAO.getMyBeaconList and keyed by major; when the
        // list, the beacon or a live connection is missing, the method ends without showing
        // anything.
        SparseArray<MyBeacon> list = EventEdgeApplication.myBeaconList;
        if (list != null) {
            MyBeacon beacon = list.get(major);
            if (beacon != null) {
                BeaconDetail detail = BeaconDAO.getMyBeaconDetail(beacon.id);
                if (detail != null) {
                    // nav_type: 0 = on enter, 1 = on exit, 2 = both
                    if ((beacon.entered && (detail.nav_type == 0 || detail.nav_type == 2))
                            || (beacon.exited && (detail.nav_type == 1 || detail.nav_type == 2))) {
                        // When both entered and exited match the nav type, the enter message wins.
                        String message = (beacon.entered && (detail.nav_type == 0 || detail.nav_type == 2)) ? detail.enterMessage : detail.exitMessage;
                        // Example: with entered and exited both true and nav_type 1, the exit half
                        // of the test passes and the enter half of the selection fails, so
                        // exitMessage is used. The beacon is marked notified before the
                        // empty-message check, so it counts as notified even when nothing is
                        // shown.
                        beacon.notified = true;
                        beacon.lastNotified = System.currentTimeMillis();
                        if (!TextUtils.isEmpty(message)) {
                            // In the foreground the message opens BeaconDialogActivity with the
                            // beacon id, the current event's name and two app strings; otherwise
                            // it goes to the notification tray.
                            if (EventEdgeApplication.isInForeground) {
                                context.startActivity(BeaconDialogActivity.getIntent(context, beacon.id, EventDAO.getEventName(EventEdgeApplication.EVENT_ID), message, AppStringsDAO.getAppString(context, 1001), AppStringsDAO.getAppString(context, 1000)));
                            } else {
                                postNotification(message, beacon.major);
                            }

                            // Feature 9 connections are recorded as read: the row id is stamped
                            // with the server time on the message board and a read request for the
                            // connection id is queued.
                            if (detail.featureId == 9) {
                                MsgBoardDAO.updateGeofecneMessage(String.valueOf(detail.rowId), ScheduleDAO.getServerCurrentTime());
                                AccountsAPI.addMessageReadRequestToQueue(context, String.valueOf(detail.id));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without doing anything for a null or empty message, so callers other than showDialog
     * get the same guard.
     */
    protected void postNotification(String message, int major) {

        if (!TextUtils.isEmpty(message)) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(context, SplashScreen2.class);
            intent.setAction(Intent.ACTION_MAIN);
            // A new task is needed to launch from a non-activity context; clearing the task
            // restarts the app at SplashScreen2 with the major as an extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(EXTRA_BEACON_MAJOR, major);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so its extras are
            // replaced by the latest major rather than a separate one being made per beacon.
            PendingIntent pending = PendingIntent.getActivities(context, 0, new Intent[]{intent}, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(R.string.application_name))
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                    .setContentIntent(pending);

            // From Android O a notification needs a channel; creating channel "40" again on later
            // calls reuses the existing one, with its name taken from that feature's module name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String notificationChannelId = String.valueOf(40);
                String channelName = CommonsDAO.getModuleNameByFeature(40);
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, channelName, importance);

                noti.setChannelId(notificationChannelId);
                manager.createNotificationChannel(notificationChannel);
            }

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            bigTextStyle.setBigContentTitle(context.getString(R.string.application_name));
            noti.setStyle(bigTextStyle);

            Notification notification = noti.build();
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            // The fixed id 0 makes each beacon notification replace the previous one, and
            // setOnlyAlertOnce keeps a replacement of a still-shown notification from alerting
            // again.
            manager.notify(0, notification);

            // The latest major is also written to shared preferences, where it persists after the
            // notification is dismissed.
            SharedPreferenceUtil.putValue(EXTRA_BEACON_MAJOR, major);
            SharedPreferenceUtil.save();
        }
    }
}
