/*
 * Turns dates into relative "time ago" strings and converts between Date and several fixed string
 * patterns. getTWTimeString and getFeedTimeString use the same branching. daysBetween picks a day
 * bucket, then minutesBetween picks seconds, minutes or hours. Each bucket loads a localized
 * template through AppStringsDAO and swaps the number into its %1$@# token. The other methods wrap
 * shared static SimpleDateFormat instances, built once at class load with the default locale of
 * that moment.
 */
package com.ralnevel.android.eventedge.util;

import android.content.Context;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	public static final SimpleDateFormat EVENT_DATE_FORMAT = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
	private static final SimpleDateFormat twtimeformat = new SimpleDateFormat("MMMM dd", Locale.getDefault());
	private static final SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private static final SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault());
	private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
	private static final SimpleDateFormat RSS_DATE_FORMAT = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
	private static final SimpleDateFormat GAMIFICATION_DATE_FORMAT = new SimpleDateFormat("MM/dd 'at' hh:mmaa", Locale.getDefault());

	private static final SimpleDateFormat BOTTOMBAR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Returns a relative string for t, measured against the current clock; format is used only
	 * when t is 30 or more whole days old.
	 */
	public static String getTWTimeString(Context context, Date t,  SimpleDateFormat format)
	{
		Date date = new Date(t.getTime());
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();

		int minutes = 0;
		String ret = "";
		// Days are whole 24-hour spans, not calendar days, so 23 hours ago across midnight still
		// counts as 0.
		int days = DateUtil.daysBetween(then.getTime(), now.getTime());

		if (days == 0) {
			minutes = DateUtil.minutesBetween(then.getTime(),now.getTime());
			// The test is strictly over 60, so exactly 60 minutes stays in the minutes branch,
			// while 150 minutes gives 150 / 60 = 2 hours.
			if (minutes > 60)
			{
				int hours = minutes / 60;

				ret = AppStringsDAO.getAppString(context, 1404);
				ret = ret.replace("%1$@#", String.valueOf(hours));

			}
			else if (minutes < 1)
			{
				// Reached for anything under one minute, including a moment up to a day in the
				// future, whose negative second count falls to the zero-or-less case.
				int seconds = (int) ((now.getTimeInMillis() - then.getTimeInMillis() )/ 1000);
				if (seconds <= 0)
				{
					ret = AppStringsDAO.getAppString(context, 1109);
				}
				else
				{
					ret = AppStringsDAO.getAppString(context, 1402);
					ret = ret.replace("%1$@#", String.valueOf(seconds));
				}


			}
			else
			{
				ret = AppStringsDAO.getAppString(context, 1403);
				ret = ret.replace("%1$@#", String.valueOf(minutes));
			}
		}
		else if (days < 30)
		{
			// Covers 1 to 29 elapsed days; for example, 3.5 days truncates to 3.
			ret = AppStringsDAO.getAppString(context, 1405);
			ret = ret.replace("%1$@#", String.valueOf(days));

		}
		else
		{
			ret = format.format(date);
		}
		return ret;
	}
	
	/**
	 * Gives exactly the same result as getTWTimeString for the same arguments.
	 */
	public static String getFeedTimeString(Context context, Date t,  SimpleDateFormat format)
	{
		Date date = new Date(t.getTime());
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		
		int minutes = 0;
		String ret = "";
		int days = DateUtil.daysBetween(then.getTime(), now.getTime());
		
		if (days == 0) {
			minutes = DateUtil.minutesBetween(then.getTime(),now.getTime());
			if (minutes > 60)
			{
				int hours = minutes / 60;
				
				ret = AppStringsDAO.getAppString(context, 1404);
				ret = ret.replace("%1$@#", String.valueOf(hours));
				
			}
			else if (minutes < 1)
			{
				int seconds = (int) ((now.getTimeInMillis() - then.getTimeInMillis() )/ 1000);
				if (seconds <= 0)
				{
					ret = AppStringsDAO.getAppString(context, 1109);
				}
				else
				{
					ret = AppStringsDAO.getAppString(context, 1402);
					ret = ret.replace("%1$@#", String.valueOf(seconds));
				}


			}
			else
			{
				ret = AppStringsDAO.getAppString(context, 1403);
				ret = ret.replace("%1$@#", String.valueOf(minutes));
			}
		}
		else if (days < 30)
		{
			ret = AppStringsDAO.getAppString(context, 1405);
			ret = ret.replace("%1$@#", String.valueOf(days));
			
		}
		else
		{
			ret = format.format(date);
		}
		return ret;
	}
	
	 // Returns the difference in whole minutes.
	 public static int minutesBetween(Date d1, Date d2) {
	        // Integer division truncates toward zero, so 119 seconds gives 1 and -30 seconds gives
	        // 0.
	        return(int) ( (d2.getTime() - d1.getTime()) / (1000 * 60) );

	    }
	    public static int daysBetween(Date d1, Date d2){
	        // The division is done in long and only the quotient is cast; 86,400,000 ms per day
	        // fits in an int constant.
	        return (int)( (d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	    }

	/**
	 * Reads the text in the device zone and throws ParseException when it does not start with the
	 * year-month-day hour:minute:second pattern.
	 */
	public static Date getDBDate(String stringDate) throws ParseException {
		return DB_DATE_FORMAT.parse(stringDate);
	}
	public static String getGamifucationDate(Date date){
		return GAMIFICATION_DATE_FORMAT.format(date);
	}

	public static String getDBDate(Date date){
		return DB_DATE_FORMAT.format(date);
	}

	public static String getDisplayDate(Date date) {
		// Re-applies the current default zone on each call, because the shared instance otherwise
		// keeps the zone it had at class load.
		DISPLAY_FORMAT.setTimeZone(TimeZone.getDefault());
		return DISPLAY_FORMAT.format(date);
	}
	public static String getRSSDisplayDate(Date date) {
		RSS_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
		return RSS_DATE_FORMAT.format(date);
	}

	/**
	 * Expects a trailing numeric offset such as +0100, which fixes the instant whatever the device
	 * zone is.
	 */
	public static Date getFullDate(String stringDate) throws ParseException {
		return FULL_DATE_FORMAT.parse(stringDate);
	}

	public static Date getBottombarDate(String stringDate) throws ParseException {
		return BOTTOMBAR_DATE_FORMAT.parse(stringDate);
	}

}
