/*
 * Tests session reminders end to end. saveWithReminder seeds the agenda, turns the reminder
 * preference on, saves tomorrow's session 102 with its alarm, and returns the single alarm
 * AlarmManager's shadow records. Each test then fires that alarm and checks the result: a
 * notification that opens the session, an in-app dialog when the dashboard is the top activity, a
 * notification when the process is cached, or nothing after the lead time has changed.
 * saveWithReminder must run first in every test because it also sets alarms.
 */
package com.ralnevel.android.eventedge.schedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ralnevel.android.eventedge.AppTestCase;
import com.ralnevel.android.eventedge.alarm.AlarmUtil;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.geofence.DialogActivity;
import com.ralnevel.android.eventedge.uno_dev.SplashScreen2;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;

/** Session reminders: AlarmRunnable sets them, MyScheduleAlarmReceiver shows them. */
public class ReminderTest extends AppTestCase {

    /**
     * Set by saveWithReminder and null before it runs.
     */
    private ShadowAlarmManager alarms;

    /** Saves tomorrow's session 102 with the reminder on (5 minutes) and answers its alarm. */
    private ShadowAlarmManager.ScheduledAlarm saveWithReminder() throws Exception {
        AgendaTest.seed(backend);
        DashBoardActivity dashboard = openDashboard("visitor@example.com");
        // The value "1" gives a 5-minute lead. The last test shows that "2" gives 10 minutes.
        EventPreferenceUtil.savePreference("mySchedule_reminder", "1", "1");
        ScheduleDAO.addMySchedule(dashboard, "102", null, true);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is expected, the one for session 102.
        waitFor("the reminder alarm", () -> alarms.getScheduledAlarms().size() == 1);
        return alarms.getScheduledAlarms().get(0);
    }

    @Test
    public void remindsFiveMinutesBeforeAndOpensTheSession() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = saveWithReminder();
        // Element 0 is the session's start time, in the same pattern and default time zone that
        // AgendaTest.in writes.
        String start = ScheduleDAO.getScheduleTime("102")[0];
        long startsAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(start).getTime();
        // The alarm fires 300,000 ms before the start. For example, a start at 10:00 gives a
        // trigger at 09:55.
        assertEquals(startsAt - 5 * 60000, alarm.getTriggerAtMs());

        alarms.fireAlarm(alarm);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the reminder", () -> shadowOf(manager).size() == 1);
        // The notification id is the agenda id, 102.
        Notification reminder = shadowOf(manager).getNotification(102);
        // Tapping the notification opens SplashScreen2 with redirect extras that name session 102.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(SplashScreen2.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("redirect_policy", 0));
        assertEquals("102", open.getStringExtra("redirect_detail_id"));
    }

    @Test
    public void showsTheReminderInTheAppWhenItIsInFront() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = saveWithReminder();
        // With a running task whose top activity is the dashboard, the alarm shows a
        // DialogActivity for the session instead of a notification.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), DashBoardActivity.class.getName());
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        alarms.fireAlarm(alarm);
        waitFor("the reminder dialog", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("102", dialog.getStringExtra("scheduleid"));
    }

    @Test
    public void postsTheReminderWhenTheAppIsInTheBackground() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = saveWithReminder();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app.getPackageName(), DashBoardActivity.class.getName());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(),
                android.os.Process.myPid(), new String[]{app.getPackageName()});
        // The top task is still the dashboard, but the process is marked IMPORTANCE_CACHED, so a
        // notification is expected instead of the dialog.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
        shadowOf(manager).setProcesses(Collections.singletonList(process));
        alarms.fireAlarm(alarm);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the reminder", () -> shadowOf(notifications).size() == 1);
    }

    @Test
    public void aChangedLeadTimeSkipsTheOldAlarmAndRemovingTheSessionCancelsTheNew() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = saveWithReminder();
        // The lead time changes before the old alarm fires, so that alarm must post no
        // notification.
        EventPreferenceUtil.savePreference("mySchedule_reminder", "2", "1");
        alarms.fireAlarm(alarm);
        waitFor("the stale alarm handled", () -> true);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Rescheduling now uses the 10-minute lead, so the new trigger is 300,000 ms earlier than
        // the old one.
        AlarmUtil.checkNow(app);
        waitFor("the alarm set again 10 minutes ahead", () -> alarms.getScheduledAlarms().size() == 1
                && alarms.getScheduledAlarms().get(0).getTriggerAtMs() == alarm.getTriggerAtMs() - 5 * 60000);
        // Removing the session's alert must cancel the new alarm, leaving none scheduled.
        ScheduleDAO.removeAlertNotification(app, "102");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
