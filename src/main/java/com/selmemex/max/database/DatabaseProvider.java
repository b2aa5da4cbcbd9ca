/*
 * Each public method opens the database through a fresh DatabaseHelper, does one query, insert,
 * update or delete, and closes it again, so no connection or cursor is kept between calls. Reads
 * go through the generic query with a RowReader that turns the current cursor row into a bean, and
 * first narrows the list to one bean or null. args turns the selection arguments into text. The
 * single-hour and single-day lookups normalise their Calendar with hourMillis or dayMillis before
 * comparing, while range queries pass their bounds through unchanged, so callers must give times
 * that are already truncated.
 */
package com.selmemex.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Remind;
import com.selmemex.max.helper.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's SQLite data. Goal, alarm and remind hold one row per profile id; hours are stored at
 * whole hours and days at 00:00, as millis, and read back as Calendar.getInstance() Calendars.
 */
public class DatabaseProvider {

	/**
	 * File name handed to SQLiteOpenHelper, with schema version 1 set in DatabaseHelper.
	 */
	private static final String DB_NAME = "wristband.db";

	/**
	 * deleteAllTable clears exactly these names, so a table added to CREATE_TABLES must also be
	 * listed here to be emptied.
	 */
	private static final String[] TABLES = { "profile", "goal", "alarm", "remind", "history_hour", "history_day" };

	/**
	 * These run only when the file is first created; with the version fixed at 1 and onUpgrade
	 * doing nothing, an edited statement reaches new installs only. The primary keys make a second
	 * insert fail when it repeats a profile, or a profile with the same hour or day.
	 */
	private static final String[] CREATE_TABLES = {
			"CREATE TABLE profile (id INTEGER PRIMARY KEY, name TEXT, gender INTEGER, language TEXT, height REAL,"
					+ " weight REAL, datetime_begin INTEGER, datetime_end INTEGER)",
			"CREATE TABLE goal (profile_id INTEGER PRIMARY KEY, step INTEGER, burn REAL, sleep REAL)",
			"CREATE TABLE alarm (profile_id INTEGER PRIMARY KEY, state INTEGER, hour INTEGER, minute INTEGER,"
					+ " state_1 INTEGER, hour_1 INTEGER, minute_1 INTEGER, state_2 INTEGER, hour_2 INTEGER, minute_2 INTEGER)",
			"CREATE TABLE remind (profile_id INTEGER PRIMARY KEY, call_state INTEGER, sms_state INTEGER)",
			"CREATE TABLE history_hour (profile_id INTEGER, time INTEGER, step INTEGER, burn REAL, sleep_grade INTEGER,"
					+ " PRIMARY KEY (profile_id, time))",
			"CREATE TABLE history_day (profile_id INTEGER, day INTEGER, step INTEGER, burn REAL, sleep_quality INTEGER,"
					+ " deep_sleep_hour INTEGER, light_sleep_hour INTEGER, active_hour INTEGER, PRIMARY KEY (profile_id, day))" };

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : CREATE_TABLES) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/** Makes one bean from the cursor's current row. */
	private interface RowReader<T> {
		/**
		 * Reads the row the cursor is on and must not move the cursor, since query's loop does the
		 * stepping.
		 */
		T read(Cursor c);
	}

	// ---------------- profile ----------------

	/** The profile with this name, or null. */
	public static Profile queryProfile(Context context, String name) {
		// Names are not unique in the schema; ordering by id makes first() return the lowest id
		// among duplicates.
		return first(query(context, "profile", "name = ?", args(name), "id", PROFILE));
	}

	public static List<Profile> queryProfile(Context context) {
		return query(context, "profile", null, null, "id", PROFILE);
	}

	public static void insertProfile(Context context, Profile profile) {
		// profileValues leaves out id, so SQLite assigns it and the passed Profile keeps its old
		// id.
		insert(context, "profile", profileValues(profile));
	}

	public static void updateProfile(Context context, String name, Profile profile) {
		// Matches on the stored name, so a rename passes the old name here and the new one inside
		// profile; every row with that name is overwritten.
		update(context, "profile", profileValues(profile), "name = ?", name);
	}

	// ---------------- goal, alarm, remind ----------------

	public static Goal queryGoal(Context context, int profileID) {
		// Null when the profile has no goal row yet. The update methods change nothing for a
		// missing row, so such a profile needs insertGoal first, and the same holds for alarm and
		// remind.
		return first(query(context, "goal", "profile_id = ?", args(profileID), null, GOAL));
	}

	public static void insertGoal(Context context, int profileID, Goal goal) {
		// A second insert for the same profile id breaks the primary key; SQLiteDatabase.insert
		// then returns -1, which insert ignores.
		insert(context, "goal", goalValues(profileID, goal));
	}

	public static void updateGoal(Context context, int profileID, Goal goal) {
		update(context, "goal", goalValues(profileID, goal), "profile_id = ?", args(profileID));
	}

	public static Alarm queryAlarm(Context context, int profileID) {
		return first(query(context, "alarm", "profile_id = ?", args(profileID), null, ALARM));
	}

	public static void insertAlarm(Context context, int profileID, Alarm alarm) {
		insert(context, "alarm", alarmValues(profileID, alarm));
	}

	public static void updateAlarm(Context context, int profileID, Alarm alarm) {
		update(context, "alarm", alarmValues(profileID, alarm), "profile_id = ?", args(profileID));
	}

	public static Remind queryRemind(Context context, int profileID) {
		return first(query(context, "remind", "profile_id = ?", args(profileID), null, REMIND));
	}

	public static void insertRemind(Context context, int profileID, Remind remind) {
		insert(context, "remind", remindValues(profileID, remind));
	}

	public static void updateRemind(Context context, int profileID, Remind remind) {
		update(context, "remind", remindValues(profileID, remind), "profile_id = ?", args(profileID));
	}

	// ---------------- hourly history ----------------

	/** The hour of cal, or null. */
	public static HistoryHour queryHistoryHour(Context context, int profileID, Calendar cal) {
		// The lookup time is cut to its hour, so 09:42 finds the 09:00 row.
		return first(query(context, "history_hour", "profile_id = ? AND time = ?", args(profileID, hourMillis(cal)), null,
				HOUR));
	}

	/** The hours of [from, to), in time order. */
	public static List<HistoryHour> queryHistoryHour(Context context, int profileID, Calendar from, Calendar to) {
		// Bounds are compared untruncated; for a whole day, pass 00:00 and the next 00:00 to get
		// at most 24 rows.
		return query(context, "history_hour", "profile_id = ? AND time >= ? AND time < ?",
				args(profileID, from.getTimeInMillis(), to.getTimeInMillis()), "time", HOUR);
	}

	public static void insertHistoryHour(Context context, int profileID, HistoryHour history) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// Truncated like the lookups so the row is found again; an hour already present breaks the
		// (profile_id, time) key and the insert is dropped.
		values.put("time", hourMillis(history.getDate()));
		values.put("step", history.getStep());
		values.put("burn", history.getBurn());
		values.put("sleep_grade", history.getSleepGrade());
		insert(context, "history_hour", values);
	}

	/**
	 * An hour's activity record (steps) and sleep record (grade) arrive separately, so each
	 * update writes only the values its record carries and keeps the other's.
	 */
	public static void updateHistoryHour(Context context, int profileID, HistoryHour history) {
		ContentValues values = new ContentValues();
		// A record with steps 0 and grade 7 writes only sleep_grade = 7 and keeps the stored steps
		// and burn; a true 0 can therefore never replace a stored nonzero value.
		if (history.getStep() != 0) {
			values.put("step", history.getStep());
			values.put("burn", history.getBurn());
		}
		if (history.getSleepGrade() != 0) {
			values.put("sleep_grade", history.getSleepGrade());
		}
		// SQLiteDatabase.update rejects empty values with an IllegalArgumentException, so a record
		// with both values 0 writes nothing.
		if (values.size() > 0) {
			update(context, "history_hour", values, "profile_id = ? AND time = ?", args(profileID, hourMillis(history.getDate())));
		}
	}

	/** Drops the hours of day. */
	public static void deleteADayHistoryHour(Context context, int profileID, Calendar day) {
		// The range runs from day's 00:00 to the next 00:00, so any time within the day selects
		// the whole day.
		Calendar[] range = CalendarHelper.getTodayToTomorrow(day);
		delete(context, "history_hour", "profile_id = ? AND time >= ? AND time < ?",
				args(profileID, range[0].getTimeInMillis(), range[1].getTimeInMillis()));
	}

	/** Drops the hours (of every profile) after now. */
	public static void deleteHistoryAfterNow(Context context, Calendar now) {
		// Deletes rows strictly later than now, across all profiles; the current hour's row starts
		// at or before now and stays.
		delete(context, "history_hour", "time > ?", args(now.getTimeInMillis()));
	}

	// ---------------- day history ----------------

	public static HistoryDay queryHistoryDate(Context context, int profileID, Calendar day) {
		// The day is cut to 00:00 first, so any time of that day matches.
		return first(query(context, "history_day", "profile_id = ? AND day = ?", args(profileID, dayMillis(day)), null, DAY));
	}

	/** The days of [from, to), in time order. */
	public static List<HistoryDay> queryHistoryDate(Context context, int profileID, Calendar from, Calendar to) {
		// As with hours, from and to are used as given, and to is excluded.
		return query(context, "history_day", "profile_id = ? AND day >= ? AND day < ?",
				args(profileID, from.getTimeInMillis(), to.getTimeInMillis()), "day", DAY);
	}

	public static void deleteHistoryDate(Context context, int profileID, Calendar day) {
		delete(context, "history_day", "profile_id = ? AND day = ?", args(profileID, dayMillis(day)));
	}

	/** Empties every table. */
	public static void deleteAllTable(Context context) {
		// One connection serves all the deletes; rows are removed but the tables remain.
		SQLiteDatabase db = open(context);
		for (String table : TABLES) {
			db.delete(table, null, null);
		}
		db.close();
	}

	// ---------------- rows ----------------

	private static final RowReader<Profile> PROFILE = new RowReader<Profile>() {
		@Override
		public Profile read(Cursor c) {
			// The null projection in query selects every column, so getColumnIndexOrThrow finds
			// each name here; a renamed column would throw IllegalArgumentException.
			Profile profile = new Profile();
			profile.setID(getInt(c, "id"));
			profile.setName(c.getString(c.getColumnIndexOrThrow("name")));
			profile.setGender(getInt(c, "gender"));
			profile.setLanguage(c.getString(c.getColumnIndexOrThrow("language")));
			profile.setHeight(getDouble(c, "height"));
			profile.setWeight(getDouble(c, "weight"));
			profile.setDatetimeBegin(getInt(c, "datetime_begin"));
			profile.setDatetimeEnd(getInt(c, "datetime_end"));
			return profile;
		}
	};

	private static final RowReader<Goal> GOAL = new RowReader<Goal>() {
		@Override
		public Goal read(Cursor c) {
			Goal goal = new Goal();
			goal.setStep(getInt(c, "step"));
			goal.setBurn(getDouble(c, "burn"));
			goal.setSleep(getDouble(c, "sleep"));
			return goal;
		}
	};

	private static final RowReader<Alarm> ALARM = new RowReader<Alarm>() {
		@Override
		public Alarm read(Cursor c) {
			Alarm alarm = new Alarm();
			alarm.setState(getInt(c, "state"));
			alarm.setHour(getInt(c, "hour"));
			alarm.setMinute(getInt(c, "minute"));
			alarm.setState_1(getInt(c, "state_1"));
			alarm.setHour_1(getInt(c, "hour_1"));
			alarm.setMinute_1(getInt(c, "minute_1"));
			alarm.setState_2(getInt(c, "state_2"));
			alarm.setHour_2(getInt(c, "hour_2"));
			alarm.setMinute_2(getInt(c, "minute_2"));
			return alarm;
		}
	};

	private static final RowReader<Remind> REMIND = new RowReader<Remind>() {
		@Override
		public Remind read(Cursor c) {
			Remind remind = new Remind();
			remind.setCallRemindState(getInt(c, "call_state"));
			remind.setSMSRemindState(getInt(c, "sms_state"));
			return remind;
		}
	};

	private static final RowReader<HistoryHour> HOUR = new RowReader<HistoryHour>() {
		@Override
		public HistoryHour read(Cursor c) {
			HistoryHour history = new HistoryHour();
			// Every stored value comes from hourMillis, so the Calendar comes back at hh:00.
			history.setDate(toCalendar(c.getLong(c.getColumnIndexOrThrow("time"))));
			history.setStep(getInt(c, "step"));
			history.setBurn(getDouble(c, "burn"));
			history.setSleepGrade(getInt(c, "sleep_grade"));
			return history;
		}
	};

	private static final RowReader<HistoryDay> DAY = new RowReader<HistoryDay>() {
		@Override
		public HistoryDay read(Cursor c) {
			HistoryDay history = new HistoryDay();
			history.setDate(toCalendar(c.getLong(c.getColumnIndexOrThrow("day"))));
			history.setStep(getInt(c, "step"));
			history.setBurn(getDouble(c, "burn"));
			history.setSleepQuality(getInt(c, "sleep_quality"));
			history.setDeepSleepHour(getInt(c, "deep_sleep_hour"));
			history.setLightSleepHour(getInt(c, "light_sleep_hour"));
			history.setActiveHour(getInt(c, "active_hour"));
			return history;
		}
	};

	private static ContentValues profileValues(Profile profile) {
		ContentValues values = new ContentValues();
		// No id: SQLite assigns the primary key on insert, and an update leaves it as it is.
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("language", profile.getLanguage());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		return values;
	}

	private static ContentValues goalValues(int profileID, Goal goal) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("step", goal.getStep());
		values.put("burn", goal.getBurn());
		values.put("sleep", goal.getSleep());
		return values;
	}

	private static ContentValues alarmValues(int profileID, Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("state", alarm.getState());
		values.put("hour", alarm.getHour());
		values.put("minute", alarm.getMinute());
		values.put("state_1", alarm.getState_1());
		values.put("hour_1", alarm.getHour_1());
		values.put("minute_1", alarm.getMinute_1());
		values.put("state_2", alarm.getState_2());
		values.put("hour_2", alarm.getHour_2());
		values.put("minute_2", alarm.getMinute_2());
		return values;
	}

	private static ContentValues remindValues(int profileID, Remind remind) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("call_state", remind.getCallRemindState());
		values.put("sms_state", remind.getSMSRemindState());
		return values;
	}

	// ---------------- plumbing ----------------

	/** A new helper per call, on the application context of this call. */
	private static SQLiteDatabase open(Context context) {
		// getWritableDatabase creates the file and runs onCreate on first use; using the
		// application context keeps the helper from holding an Activity.
		return new DatabaseHelper(context.getApplicationContext()).getWritableDatabase();
	}

	private static <T> List<T> query(Context context, String table, String selection, String[] selectionArgs,
			String orderBy, RowReader<T> reader) {
		SQLiteDatabase db = open(context);
		// A null column list returns all columns, which the RowReaders rely on.
		Cursor c = db.query(table, null, selection, selectionArgs, null, null, orderBy);
		List<T> list = new ArrayList<T>();
		// The cursor starts before the first row, so an empty result gives an empty list.
		while (c.moveToNext()) {
			list.add(reader.read(c));
		}
		c.close();
		db.close();
		return list;
	}

	private static void insert(Context context, String table, ContentValues values) {
		SQLiteDatabase db = open(context);
		// The returned row id, -1 on failure, is not checked.
		db.insert(table, null, values);
		db.close();
	}

	private static void update(Context context, String table, ContentValues values, String where, String... whereArgs) {
		SQLiteDatabase db = open(context);
		// The count of changed rows is not checked; when no row matches, nothing changes.
		db.update(table, values, where, whereArgs);
		db.close();
	}

	private static void delete(Context context, String table, String where, String... whereArgs) {
		SQLiteDatabase db = open(context);
		db.delete(table, where, whereArgs);
		db.close();
	}

	private static <T> T first(List<T> list) {
		// Null on no rows; rows after the first are ignored.
		return list.isEmpty() ? null : list.get(0);
	}

	private static String[] args(Object... values) {
		// Values become their decimal text, so 7 gives "7". SQLite applies the INTEGER column's
		// numeric affinity to such text in comparisons, so the matches stay numeric.
		String[] array = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			array[i] = String.valueOf(values[i]);
		}
		return array;
	}

	private static int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static double getDouble(Cursor c, String column) {
		return c.getDouble(c.getColumnIndexOrThrow(column));
	}

	/** cal's hour as millis. */
	private static long hourMillis(Calendar cal) {
		// Works on a copy so the caller's Calendar keeps its time; 09:42:17.500 becomes
		// 09:00:00.000 in the default time zone.
		Calendar hour = toCalendar(cal.getTimeInMillis());
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		return hour.getTimeInMillis();
	}

	private static long dayMillis(Calendar cal) {
		// Copied before setDayFormat, which would otherwise truncate the caller's Calendar in
		// place.
		return CalendarHelper.setDayFormat(toCalendar(cal.getTimeInMillis())).getTimeInMillis();
	}

	private static Calendar toCalendar(long millis) {
		// Default zone and locale, as in CalendarHelper.addDays.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}
}
