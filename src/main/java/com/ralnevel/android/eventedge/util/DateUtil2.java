/*
 * Builds SimpleDateFormat instances for the app's date patterns, creating a new one on every call
 * so each caller gets its own instance. Event-time variants take their zone from
 * ScheduleDateUtil.getEventTimeZone(), and the server variant reads the "server_timezone" event
 * setting. The rest keep the device default zone. Message and chat formats are built from a
 * localized template, and the Twitter parser is pinned to English.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class DateUtil2 {

    private static final String DISPLAY_DATE = "EEEE, MMMM dd";
    private static final String FULL_DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd";
	private static final String FULL_DB_DATE_WITH_TIMEZONE = "yyyy-MM-dd HH:mm:ss Z";
    private static final String TIME_AM_PM = "h:mma";
    /**
     * ZZZZZ reads a numeric offset such as +0000 placed between the time and the year.
     */
    private static final String TWITTER_DATE_WITH_TIMEZONE="EEE MMM dd HH:mm:ss ZZZZZ yyyy";
    private static final String DISPLAY_TWITTER_DATE="d MMM";
    /**
     * Reuses the Twitter pattern, so feed and Twitter dates render the same way, for example 5 Mar
     * in an English locale.
     */
    private static final String DISPLAY_FEED_DATE = DISPLAY_TWITTER_DATE;
    private static final String DISPLAY_NOTE_DATE = "EEEE, MMMM dd hh:mmaa";

    /**
     * Formats the current moment in the device default zone.
     */
    public static String getDisplayDateForHappeningNow(){
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault());
        return sdf.format(new Date());
    }
    public static String getDisplayDate(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault());
        return sdf.format(date);
    }
    /**
     * Parses with the device default zone, then formats through getDisplayDate; on a parse failure
     * it prints the stack trace and returns an empty string.
     */
    public static String getDisplayDateInEventTimeZone(String dbDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(FULL_DB_DATE_FORMAT, Locale.getDefault());
        try {
            Date date= sdf.parse(dbDate);

            return getDisplayDate(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Date-only parser: a parsed day starts at midnight in the event zone rather than the device
     * zone.
     */
    public static SimpleDateFormat getOnlyDateParserForEventTime(){
        SimpleDateFormat sdf=new SimpleDateFormat(DB_DATE_FORMAT, Locale.getDefault());
        sdf.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return sdf;

    }
    /**
     * Lowercases the AM/PM marker, so 3:05PM becomes 3:05pm.
     */
    public static String getTimeDateLowercase(Date time){
        String sf= getTimeDate(time);
        return sf.toLowerCase();
    }
    public static String getTimeDate(Date time){
        SimpleDateFormat sdf=new SimpleDateFormat(TIME_AM_PM, Locale.getDefault());
        sdf.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return sdf.format(time);
    }
    /**
     * The same text read in another zone gives a different instant; here the wall time is taken as
     * event local time.
     */
    public static Date parseDBDateInEventTime(String time) throws ParseException {
        SimpleDateFormat sdf=new SimpleDateFormat(FULL_DB_DATE_FORMAT, Locale.getDefault());
        sdf.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return sdf.parse(time);
    }
    public static SimpleDateFormat getDbDateParser(){
        SimpleDateFormat sdf=new SimpleDateFormat(FULL_DB_DATE_FORMAT, Locale.getDefault());
        return sdf;

    }
    public static SimpleDateFormat getDbDateParserForEventTime(){
        SimpleDateFormat sdf=new SimpleDateFormat(FULL_DB_DATE_FORMAT, Locale.getDefault());
        sdf.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return sdf;

    }
    public static SimpleDateFormat getDbDateParserForServerTime(){
        SimpleDateFormat sdf=new SimpleDateFormat(FULL_DB_DATE_FORMAT, Locale.getDefault());
        // The zone id comes from per-event settings keyed by EventEdgeApplication.EVENT_ID;
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognize.
        String serverTimeZoneStr = EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);
        TimeZone timeZone=TimeZone.getTimeZone(serverTimeZoneStr);
        sdf.setTimeZone(timeZone);
        return sdf;

    }
    public static SimpleDateFormat getDisplayDateFormat(){
        SimpleDateFormat sdf=new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault());
        return sdf;

    }
    public static SimpleDateFormat getDisplayShortDateFormat(){
        // Uses abbreviated weekday and month names, for example Tue, Mar 05 in English.
        SimpleDateFormat sdf=new SimpleDateFormat("EE, MMM dd", Locale.getDefault());
        return sdf;

    }
    public static SimpleDateFormat getDisplayDateFormatEventTimeZone(){
        SimpleDateFormat sdf=new SimpleDateFormat(DISPLAY_DATE, Locale.getDefault());
        sdf.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return sdf;

    }

    public static SimpleDateFormat getDisplayTimeFormatForEventTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_AM_PM, Locale.getDefault());
        simpleDateFormat.setTimeZone(ScheduleDateUtil.getEventTimeZone());
        return simpleDateFormat;
    }

    public static SimpleDateFormat getMessageDisplayFormat(Context context){
        // Template 1448 must still be a valid pattern after substitution: unquoted letters in it
        // are read as pattern letters, and unknown ones make the constructor throw
        // IllegalArgumentException.
        String dateStr = AppStringsDAO.getAppString(context, 1448).
                replace("%1$@#", "hh:mma").replace("%2$@#", "M/d");
        SimpleDateFormat sdf=new SimpleDateFormat(dateStr, Locale.getDefault());
        return sdf;

    }
    public static SimpleDateFormat getChatDisplayFormat(Context context){
        // Builds the same pattern as getMessageDisplayFormat.
        String dateStr = AppStringsDAO.getAppString(context, 1448).
                replace("%1$@#", "hh:mma").replace("%2$@#", "M/d");
        SimpleDateFormat sdf=new SimpleDateFormat(dateStr, Locale.getDefault());
        return sdf;

    }
    public static SimpleDateFormat getGamificationDisplayFormat(Context context){
        SimpleDateFormat sdf=new SimpleDateFormat("MM/dd hh:mm aa", Locale.getDefault());
        return sdf;

    }


    /**
     * The pattern carries an explicit offset, so the instance's own zone matters only when
     * formatting.
     */
    public static SimpleDateFormat getLocalDateWithOtherTimeZone() {
		SimpleDateFormat sdf = new SimpleDateFormat(FULL_DB_DATE_WITH_TIMEZONE, Locale.getDefault());
		return sdf;
	}
	/**
	 * The offset at the end of the input, such as -0500, decides the instant, whatever the device
	 * zone is.
	 */
	public static Date getLocalDateWithOtherTimeZone(String date) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(FULL_DB_DATE_WITH_TIMEZONE, Locale.getDefault());
		return sdf.parse(date);
	}
    public static SimpleDateFormat getTwitterDate(){
        // English locale, so names such as Mon and Jan parse on devices with any default language.
        SimpleDateFormat sdf = new SimpleDateFormat(TWITTER_DATE_WITH_TIMEZONE,Locale.ENGLISH);
        return sdf;
    }
    public static SimpleDateFormat getTwitterDisplayDate(){
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_TWITTER_DATE,Locale.getDefault());
        return sdf;
    }
    public static SimpleDateFormat getFeedDisplayDate(){
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_FEED_DATE,Locale.getDefault());
        return sdf;
    }
    /**
     * Uses a 12-hour clock with a two-digit hour and the AM/PM marker right after the minutes.
     */
    public static SimpleDateFormat getNoteDisplayDate(){
        SimpleDateFormat sdf = new SimpleDateFormat(DISPLAY_NOTE_DATE,Locale.getDefault());
        return sdf;
    }
}
