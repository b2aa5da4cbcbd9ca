package com.selmemex.max.helper;

import android.content.Context;
import android.widget.TextView;

import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.HistoryMonth;
import com.selmemex.max.global.Global;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Days and ranges as Calendar.getInstance() Calendars, so they equal (and hash as) the times read
 * back from the database. Ranges are half-open: [from, to).
 */
public class CalendarHelper {

	/** Today at 00:00:00.000. */
	public static Calendar getToday() {
		return setDayFormat(Calendar.getInstance());
	}

	public static Calendar getYesterday(Calendar cal) {
		return addDays(cal, -1);
	}

	public static Calendar getDateBeforeYesterday(Calendar cal) {
		return addDays(cal, -2);
	}

	public static Calendar addADay(Calendar cal) {
		return addDays(cal, 1);
	}

	public static Calendar minADay(Calendar cal) {
		return addDays(cal, -1);
	}

	/** Truncates cal to its day in place and returns it. */
	public static Calendar setDayFormat(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/** Truncates cal to the 1st of its month in place and returns it. */
	public static Calendar setMonthFormat(Calendar cal) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return setDayFormat(cal);
	}

	public static Calendar[] getTodayToTomorrow(Calendar day) {
		return new Calendar[] { addDays(day, 0), addDays(day, 1) };
	}

	/** The last 7 days, today included. */
	public static Calendar[] getLastWeekToTomorrow(Calendar today) {
		return new Calendar[] { addDays(today, -6), addDays(today, 1) };
	}

	/** The last 31 days, today included. */
	public static Calendar[] getLastMonthToTomorrow(Calendar today) {
		return new Calendar[] { addDays(today, -30), addDays(today, 1) };
	}

	/** The last 12 months, this one included. */
	public static Calendar[] getLastYearToTomorrow(Calendar today) {
		Calendar from = setMonthFormat(addDays(today, 0));
		from.add(Calendar.MONTH, -11);
		return new Calendar[] { from, addDays(today, 1) };
	}

	/** The 24 hours of day, in order, with null values. */
	public static Map<Calendar, HistoryHour> getHourMap(Calendar day) {
		Map<Calendar, HistoryHour> map = new LinkedHashMap<Calendar, HistoryHour>();
		for (int i = 0; i < 24; i++) {
			Calendar hour = addDays(day, 0);
			hour.set(Calendar.HOUR_OF_DAY, i);
			map.put(hour, null);
		}
		return map;
	}

	/** Every day of [range[0], range[1]), in order, with null values. */
	public static Map<Calendar, HistoryDay> getDayMap(Calendar[] range) {
		Map<Calendar, HistoryDay> map = new LinkedHashMap<Calendar, HistoryDay>();
		for (Calendar day = addDays(range[0], 0); day.before(range[1]); day = addDays(day, 1)) {
			map.put(day, null);
		}
		return map;
	}

	/** The 12 months ending with today's, in order, with null values. */
	public static Map<Calendar, HistoryMonth> getYearMap(Calendar today) {
		Map<Calendar, HistoryMonth> map = new LinkedHashMap<Calendar, HistoryMonth>();
		for (int i = -11; i <= 0; i++) {
			Calendar month = setMonthFormat(addDays(today, 0));
			month.add(Calendar.MONTH, i);
			map.put(month, null);
		}
		return map;
	}

	public static void setDateInformation(Context context, Calendar cal, TextView text_date) {
		text_date.setText(Global.sdf_2.format(cal.getTime()));
	}

	/** A new Calendar: the day of cal, days later, at 00:00. */
	private static Calendar addDays(Calendar cal, int days) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(cal.getTimeInMillis());
		setDayFormat(day);
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}
}
