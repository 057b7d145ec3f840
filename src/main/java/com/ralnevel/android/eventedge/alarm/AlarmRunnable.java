/*
 * Schedules or cancels reminder alarms in one pass over ScheduleDAO.getMyScheduleListForAlarm. It
 * reads the reminder switch, the lead time and the event time zone once. For each session it then
 * builds the same broadcast PendingIntent whether it cancels or sets it, so later runs replace
 * earlier alarms instead of adding more.
 */
package com.ralnevel.android.eventedge.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.storage.DatabaseUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sets one "com.receivers" alarm per My Schedule session with the reminder on, firing the current
 * lead time (AlarmUtil.getTimeDifference) before the session starts; the request code is the
 * agenda id. With reminders off (mySchedule_reminder 0) those alarms are cancelled.
 */
class AlarmRunnable implements Runnable {

    private final Context context;

    AlarmRunnable(Context context) {
        // Keeps only the application context, so the runnable holds no activity while it waits to
        // run.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        String eventId = EventEdgeApplication.EVENT_ID;
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        boolean remindersOn = EventPreferenceUtil.getInt("mySchedule_reminder", eventId, 0) != 0;
        long timeDiff = AlarmUtil.getTimeDifference();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Start strings are parsed as event-local time when event_timezone is set, and otherwise
        // in the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String eventTimeZone = EventSettings.getString("event_timezone", eventId);
        if (!TextUtils.isEmpty(eventTimeZone)) {
            format.setTimeZone(TimeZone.getTimeZone(eventTimeZone));
        }
        long now = System.currentTimeMillis();
        Cursor cursor = ScheduleDAO.getMyScheduleListForAlarm();
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            // Columns used: 0 is the agenda id, 1 the title, 2 the start time string and 3 the
            // event id.
            do {
                int agendaId = cursor.getInt(0);
                Intent intent = new Intent("com.receivers");
                intent.setPackage(context.getPackageName());
                intent.putExtra("agendaAlarmTime", timeDiff);
                intent.putExtra("agendaId", agendaId);
                intent.putExtra("agendaTitle", cursor.getString(1));
                intent.putExtra("eventID", cursor.getString(3));
                // PendingIntents match on action, package and request code but not on extras, so
                // this one finds an alarm set by an earlier run. FLAG_UPDATE_CURRENT swaps in the
                // new extras, such as a changed lead time.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, agendaId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (!remindersOn) {
                    alarmManager.cancel(pendingIntent);
                    // continue in a do-while still evaluates moveToNext, so every row gets
                    // cancelled.
                    continue;
                }
                try {
                    Date start = format.parse(cursor.getString(2));
                    // timeDiff is subtracted from milliseconds, so it is a millisecond count.
                    // Example: a start of 10:00:00 with 900000 gives a trigger at 09:45:00, and a
                    // trigger already in the past sets nothing.
                    long triggerAt = start.getTime() - timeDiff;
                    if (triggerAt > now) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    }
                } catch (Exception e) {
                    // A start time that fails to parse skips only that session.
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }
    }
}
