/*
 * Gives wall-clock and elapsed time, and rounds a time down to the start of its day, week or
 * month. The device time zone is used, except in dayStartUTC.
 */
package com.ixmeno.lib.utils;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.TimeZone;

/** время */
public class Dates
{
	public static long getTimeNow()
	{
		return System.currentTimeMillis();
	}

	public static long getElapsedRealtimeMillis()
	{
		return SystemClock.elapsedRealtime();
	}

	private static long start(Calendar c, long nTime, int nField)
	{
		c.setTimeInMillis(nTime);
		// Moves back to the calendar's first day of the week for the current locale, within the
		// same week.
		if (nField == Calendar.WEEK_OF_YEAR) c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		// Example: a time on the 15th at 14:30 becomes the 1st, and the lines below then set it to
		// 00:00:00.000 local time.
		if (nField == Calendar.MONTH) c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public static long dayStart(long nTime) { return start(Calendar.getInstance(), nTime, Calendar.DATE); }

	public static long dayStartUTC(long nTime) { return start(Calendar.getInstance(TimeZone.getTimeZone("UTC")), nTime, Calendar.DATE); }

	public static long weekStart(long nTime) { return start(Calendar.getInstance(), nTime, Calendar.WEEK_OF_YEAR); }

	public static long monthStart(long nTime) { return start(Calendar.getInstance(), nTime, Calendar.MONTH); }

	/** день: с 8 до 22 часов */
	public static boolean isDayTime()
	{
		int nHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Hours 8 through 21 count as day, so 22:00 already counts as night.
		return nHour >= 8 && nHour < 22;
	}
}
