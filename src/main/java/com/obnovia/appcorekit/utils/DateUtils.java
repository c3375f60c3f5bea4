package com.obnovia.appcorekit.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Local midnight of today.
	 */
	public static Date today() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static Date now() {
		return new Date();
	}

	/**
	 * Calendar days, so that a local midnight stays a midnight across a daylight saving change.
	 */
	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_YEAR, days);
		return calendar.getTime();
	}

	public static Date addSeconds(Date date, int seconds) {
		return new Date(date.getTime() + seconds * 1000L);
	}

	/**
	 * Midnight of the first day of the current week, shifted by the given number of weeks.
	 */
	public static Date beginingOfWeekFromToday(int weeks) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today());
		int daysFromFirstDay = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
		calendar.add(Calendar.DAY_OF_YEAR, -daysFromFirstDay);
		calendar.add(Calendar.WEEK_OF_YEAR, weeks);
		return calendar.getTime();
	}

	/**
	 * The last second of the week that beginingOfWeekFromToday(weeks) starts.
	 */
	public static Date endOfWeekFromToday(int weeks) {
		return addSeconds(beginingOfWeekFromToday(weeks + 1), -1);
	}

	/**
	 * Offset of the default time zone from GMT now, in hours, east positive.
	 */
	public static double getGmtOffset() {
		return TimeZone.getDefault().getOffset(new Date().getTime()) / 3600000.0;
	}
}
