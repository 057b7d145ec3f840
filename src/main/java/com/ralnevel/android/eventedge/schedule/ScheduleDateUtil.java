/*
 * Each method builds a new SimpleDateFormat in the default locale, so no formatter is shared
 * between threads. The full DB timestamp, the long display date and the survey date use the zone
 * from getEventTimeZone, while the two yyyy-MM-dd methods use the device's default zone.
 */
package com.ralnevel.android.eventedge.schedule;

import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting for agenda times. Full DB times are read in the event's time zone.
 */
public class ScheduleDateUtil {
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SIMPLE_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Gives the full weekday and month names in the default locale, with a two-digit day.
     */
    private static final String DISPLAY_DATE = "EEEE, MMMM dd";
    private static final String SURVEY_DISPLAY_DATE = "MMM dd, yyyy";

    /**
     * Falls back to the device zone when the event setting is null or empty. An unrecognised ID
     * passed to TimeZone.getTimeZone yields GMT rather than an error.
     */
    public static TimeZone getEventTimeZone() {
        String eventTimeZone = EventSettings.getString("event_timezone", EventEdgeApplication.EVENT_ID);
        if (TextUtils.isEmpty(eventTimeZone)) {
            return TimeZone.getDefault();
        }
        return TimeZone.getTimeZone(eventTimeZone);
    }

    public static Date getDBDate(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DB_DATE_FORMAT, Locale.getDefault());
        sdf.setTimeZone(getEventTimeZone());
        // Throws ParseException when the start of the text doesn't match the pattern; text left
        // over after a match is ignored.
        return sdf.parse(date);
    }

    public static String getDisplayDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault());
        sdf.setTimeZone(getEventTimeZone());
        return sdf.format(date);
    }

    public static Date getSimpleDate(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.getDefault());
        // No zone is set, so the date is read as midnight in the device's default zone, not the
        // event's zone.
        return sdf.parse(date);
    }

    public static String getSimpleDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(SIMPLE_DATE_FORMAT, Locale.getDefault());
        return sdf.format(date);
    }

    public static String getSurveyDisplayDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(SURVEY_DISPLAY_DATE, Locale.getDefault());
        sdf.setTimeZone(getEventTimeZone());
        return sdf.format(date);
    }
}
