/*
 * Runs the geofence flow under Robolectric against the test backend. open() seeds two fences,
 * their connections and their messages, then signs in. transition() hands a geofencing intent
 * straight to GeofenceTransitionsIntentService, and the shadow AlarmManager then shows whether a
 * delayed message was scheduled. Firing that alarm starts DialogActivity when the dashboard is
 * reported as the top task, and posts a notification when a launcher is in front. status() reads
 * the message row afterwards. open() must run before transition(), because the service looks up
 * fences and connections in the data open() seeds.
 */
package com.ralnevel.android.eventedge.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.storage.DatabaseUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Geofence messages: a transition schedules the message, the alarm shows it and publishes it to the message board. */
public class GeofenceTest extends AppTestCase {

    /**
     * Takes five arguments in order: menu id, feature id, menu name, listing title and sort order.
     * Every row is active and belongs to event 1.
     */
    static final String MODULE = "INSERT INTO event_home_page (menu_id, fk_feature_id, menu_name, listing_menu_title, icon, icon_color, "
            + "empty_text, status, is_private, has_sharing, sort_order, modified, fk_event_id) VALUES (%d, %d, '%s', '%s', '', '#1565C0', "
            + "'Nothing yet', 'A', 0, 1, %d, '2026-12-01 10:00:00', 1)";
    /**
     * Only the geofence id varies; every fence is active and belongs to event 1.
     */
    static final String FENCE = "INSERT INTO event_geofence_master (geofence_id, fk_event_id, modified, status) VALUES (%d, 1, "
            + "'2026-12-01 10:00:00', 'A')";
    /**
     * Arguments in order are connection id, geofence id, message row id, type, entry text and exit
     * text. The feature is fixed to 9 and the delay to 60, which is the 60-second wait the first
     * test measures.
     */
    static final String CONNECTION = "INSERT INTO event_geofence_connections (connection_id, fk_geofence_id, fk_feature_id, row_id, delay, "
            + "type, entry_msg, exit_msg, start_time, end_time, fk_event_id, modified, status) VALUES (%d, %d, 9, %d, 60, %d, '%s', '%s', "
            + "'0000-00-00 00:00:00', '0000-00-00 00:00:00', 1, '2026-12-01 10:00:00', 'A')";
    /**
     * Messages are inserted with status 'G', so the 'A' the tests read after firing the alarm
     * shows that handling the alarm changed the row.
     */
    static final String MESSAGE = "INSERT INTO event_chat_messages (message_id, nick_name, udid, post_time, message_text, modified, user_id, "
            + "source, fk_event_id, status) VALUES (%d, 'Organiser', '', '2026-12-01 10:00:00', '%s', '2026-12-01 10:00:00', '3', 'G', 1, 'G')";

    /** Fence 7: a message-board message on entry; fence 8: a plain text on exit only. */
    DashBoardActivity open() throws Exception {
        // Module 41 and module 9 (the message board) are both needed, because the seeded
        // connections point at feature 9.
        backend.addQuery("1", String.format(MODULE, 41, 41, "Geofences", "Geofences", 3));
        backend.addQuery("1", String.format(MODULE, 9, 9, "Messages", "Messages", 4));
        backend.addQuery("1", String.format(FENCE, 7));
        backend.addQuery("1", String.format(FENCE, 8));
        // Connection 70 links fence 7 to message 55 with type 0 and only an entry text. Connection
        // 80 links fence 8 to message 56 with type 1 and only an exit text.
        backend.addQuery("1", String.format(CONNECTION, 70, 7, 55, 0, "Welcome", ""));
        backend.addQuery("1", String.format(CONNECTION, 80, 8, 56, 1, "", "Thanks for coming"));
        backend.addQuery("1", String.format(MESSAGE, 55, "Free coffee at the entrance"));
        // Message 56 has no text of its own, so the 'Thanks for coming' that the exit notification
        // shows must come from connection 80.
        backend.addQuery("1", String.format(MESSAGE, 56, ""));
        return openDashboard("visitor@example.com");
    }

    /**
     * Builds the intent that geofencing would deliver, with the transition and the fence ids as
     * GeofencingEvent extras.
     */
    void transition(int transition, String... fences) {
        Intent intent = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(fences)));
        // create() attaches the service to the app context first; calling onHandleIntent directly
        // then runs the work synchronously on the test thread, so the alarms can be checked on the
        // next line.
        Robolectric.buildService(GeofenceTransitionsIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns null when no row has the id; the cursor is closed in every case.
     */
    static String status(int messageId) throws Exception {
        Cursor c = DatabaseUtil.getDatabaseInstance().rawQuery("SELECT status FROM event_chat_messages WHERE message_id = ?",
                new String[]{String.valueOf(messageId)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void enteringAFenceShowsItsMessageAfterTheDelayAndPublishesIt() throws Exception {
        DashBoardActivity dashboard = open();
        // Reporting the dashboard as the top task places the app in the foreground, which here
        // leads to a dialog rather than a notification.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, DashBoardActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // Fence 8 has no entry text, so entering both fences gives exactly one alarm, the one for
        // fence 7.
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "7", "8");
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getScheduledAlarms().get(0);
        // The bounds allow for the time that passes between scheduling and this line. For example,
        // 200 ms spent in the service leaves 59800, inside the range, against the 60-second delay
        // of connection 70.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(delay), delay > 55000 && delay <= 60000);

        alarms().fireAlarm(alarm);
        waitFor("the dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        // The dialog carries message 55's text in the agendatitle extra.
        assertEquals("Free coffee at the entrance", dialog.getStringExtra("agendatitle"));
        assertEquals("A", status(55));
        // The geofence report goes out as a background job, so the jobs are run before waiting for
        // notifyGeofence to reach the backend.
        runJobs();
        waitFor("the report", () -> backend.received.stream().anyMatch(r -> r.method.equals("notifyGeofence")));
    }

    @Test
    public void anExitInTheBackgroundNotifiesAndDwellOrUnknownFencesDoNothing() throws Exception {
        open();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // A launcher as the top task stands for the app being in the background.
        top.topActivity = new ComponentName("com.android.launcher", "Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        // 4 is the dwell transition in Geofence. Neither it nor an exit from the unknown fence 99
        // may schedule anything, which the check after these two calls covers.
        transition(4, "7", "8");
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "99");
        assertEquals(0, alarms().getScheduledAlarms().size());

        // Only fence 8 has an exit text, so one alarm is expected.
        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "7", "8");
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        waitFor("the notification", () -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // The notification is looked up under id 80, the id of the connection that scheduled it.
        assertEquals("Thanks for coming", shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(80)).getContentText().toString());
        assertEquals("A", status(56));
    }
}
