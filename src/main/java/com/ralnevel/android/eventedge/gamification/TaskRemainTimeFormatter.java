/*
 * Turns a date into a short label relative to the day the formatter was built: "yesterday",
 * "tomorrow", a time of day for today, and a numeric date otherwise. The year, month and day of
 * that reference date are captured once in the fields, so a formatter kept past midnight still
 * compares against the old day. One Calendar is shared and reset on every getDisplayDate call, so
 * an instance should not be used from several threads at once.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;

import com.ralnevel.android.eventedge.jfed.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The Class TaskRemainTimeFormatter.
 */
class TaskRemainTimeFormatter
{
	private SimpleDateFormat YEAR_DISPLAY_FORMAT = null;
	private SimpleDateFormat TODAY_DISPLAY_FORMAT = null;
	private SimpleDateFormat MONTH_DISPLAY_FORMAT = null;
	private SimpleDateFormat THIS_WEEK_DISPLAY_FORMAT = null;
	/**
	 * Reused by getDisplayDate to hold the date being formatted; isDayOffset compares against it.
	 */
	private Calendar calendar = Calendar.getInstance();
	private String yesterdayString;
	private String tomorrowString;
	private int currentYear = calendar.get(Calendar.YEAR);
	private int currentMonth = calendar.get(Calendar.MONTH);
	private int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

	/**
	 * Instantiates a new date formatter.
	 *
	 * @param context
	 *            the context
	 */
	TaskRemainTimeFormatter(final Context context)
	{
		yesterdayString = context.getString(R.string.dateformatter_yesterday_);
		tomorrowString = context.getString(R.string.dateformatter_tomorrow_);
		// The month, year and this-week formats share one pattern; if building a format throws,
		// the month format is used instead.
		if (MONTH_DISPLAY_FORMAT == null) MONTH_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		if (YEAR_DISPLAY_FORMAT == null)
		{
			try
			{
				YEAR_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			}
			catch (Exception e)
			{
				YEAR_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}
		if (TODAY_DISPLAY_FORMAT == null)
		{
			try
			{
				TODAY_DISPLAY_FORMAT = new SimpleDateFormat("h:mm aa", Locale.getDefault());
			}
			catch (Exception e)
			{
				TODAY_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}

		if (THIS_WEEK_DISPLAY_FORMAT == null)
		{
			try
			{
				THIS_WEEK_DISPLAY_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			}
			catch (Exception e)
			{
				THIS_WEEK_DISPLAY_FORMAT = MONTH_DISPLAY_FORMAT;
			}
		}

	}

	/**
	 * Gets the display date.
	 *
	 * @param date
	 *            the date
	 * @return the display date
	 */
	String getDisplayDate(final Date date)
	{
		calendar.setTime(date);
		String dateString = null;
		// These offset checks come first because they cross month and year boundaries: on 1
		// January, 31 December of the year before still counts as yesterday.
		if (isDayOffset(-1))
		{ // Date is for yesterday
			dateString = yesterdayString;
		}
		else if (isDayOffset(1))
		{ // Date is for tomorrow
			dateString = tomorrowString;
		}
		else if (calendar.get(Calendar.YEAR) == currentYear)
		{
			if (calendar.get(Calendar.MONTH) == currentMonth)
			{ // Date is in current month
				int date1 = calendar.get(Calendar.DAY_OF_MONTH);

				if (date1 == currentDay)
				{ // Date is for today
					dateString = TODAY_DISPLAY_FORMAT.format(date);

				}
				else if (date1 == (currentDay - 1))
				{ // Date is for yesterday
					dateString = yesterdayString;
				}
				else if (date1 == (currentDay + 1))
				{ // Date is for tomorrow
					dateString = tomorrowString;
				}
				else if (date1 >= (currentDay - 6))
				{ // Date is at most six days back
					dateString = THIS_WEEK_DISPLAY_FORMAT.format(date);

				}
				else
				{
					dateString = MONTH_DISPLAY_FORMAT.format(date);
				}
			}
			else
			{
				dateString = MONTH_DISPLAY_FORMAT.format(date);
			}
		}
		else
		{
			dateString = YEAR_DISPLAY_FORMAT.format(date);
		}

		return dateString;
	}

	/**
	 * Builds the reference day at the given offset, then compares year and day-of-year only, so
	 * the time of day never matters.
	 */
	private boolean isDayOffset(final int offset)
	{
		Calendar day = Calendar.getInstance();
		day.set(currentYear, currentMonth, currentDay);
		day.add(Calendar.DAY_OF_MONTH, offset);
		return day.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}
}
