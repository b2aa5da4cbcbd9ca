/*
 * Translates between the wristband's messages and the app's data objects. Incoming text records
 * become lists of hourly step or sleep entries, and an incoming 20-byte frame becomes either an
 * eight-digit hex serial or a checksummed three-day summary of steps, burn, sleep and battery.
 * Outgoing commands are either bracketed ASCII strings of the form "[X0@...]" or 20-byte frames
 * whose first byte selects the command and whose other unset bytes stay zero. Settings, language
 * and day-mode commands read the profile named under KEY_PROFILE_NAME in the KEY_WRISTBAND
 * preferences, while alarms and goals are looked up by the id from
 * BluetoothActivity.initProfileID. The only mutable state is the static running hour and step
 * total that parseActivity shares across all callers.
 */
package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.been.Reminder;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ParserHelper {

	/**
	 * Fallbacks for parse35mmValue: gender and both body sizes apply when no profile is found, and
	 * height or weight also replace a stored value of exactly 0.0.
	 */
	public static final int DEFAULT_GENDER = 1;

	public static final double DEFAULT_HEIGHT = 175.0;

	public static final double DEFAULT_WEIGHT = 60.0;

	public static final double DEFAULT_STEP_DISTANCE = 78.75;

	/**
	 * Default waking window in whole hours; getSettingValue sends the reversed window as the sleep
	 * window, so the defaults sleep from 21 to 9.
	 */
	public static final int DEFAULT_DAY_TIME_BEGIN = 9;

	public static final int DEFAULT_DAY_TIME_END = 21;

	/**
	 * Step goal that getGoalValue returns when the database holds no goal for the current profile
	 * id.
	 */
	public static final int DEFAULT_GOAL = 2000;

	public static final int DEFAULT_ALARM_REPEAT = 0;

	public static final int DEFAULT_ALARM_STATE = 0;

	/**
	 * Hour sent in the settings command for an alarm slot that is absent or has state 1, paired
	 * with minute 0.
	 */
	public static final int DEFAULT_ALARM_HOUR = 99;
	
	public static final int DEFAULT_ALARM_MINUTE = 0;

	public static final int DEFAULT_GOAL_STEP = 2000;

	public static final int DEFAULT_GOAL_BURN = 100;

	public static final double DEFAULT_GOAL_SLEEP = 3.0;

	/**
	 * beginHours and steps are the running hour and its total. Each parseActivity call, one
	 * record of one day, starts its own running hour, so only entries of the same hour within one
	 * record add up. setSteps can overwrite the total between calls.
	 */
	private static int beginHours = 0;

	private static int steps = 0;

	/**
	 * Overwrites the running total only; parseActivity resets beginHours to -1 on entry, so its
	 * first entry always replaces this total with its own step count.
	 */
	public static void setSteps(int step) {
		steps = step;
	}

	/**
	 * Parses one activity record split into fields: value[2] is the day as yyyyMMdd and value[3] a
	 * semicolon list of four-field entries whose first field starts with a two-digit hour and
	 * whose last two fields are walk and run counts. Each well-formed entry adds one HistoryHour,
	 * so an hour with several entries appears several times with a growing total. Other record
	 * lengths or a date not eight characters long give an empty list; entries without exactly four
	 * fields are skipped, and a non-numeric field throws NumberFormatException.
	 */
	public static List<HistoryHour> parseActivity(Context context,
			String[] value) {

		List<HistoryHour> historyhourList = new ArrayList<HistoryHour>();
		int year, month, day;
		// -1 matches no parsed hour, so the first entry of every call starts a fresh total rather
		// than adding to what the previous call or setSteps left.
		beginHours = -1;

		// Four-field and five-field records are parsed alike; the fifth field is never read.
		if (value.length == 4) {
			String strDate = value[2];
			if (strDate.length() == 8) {
				year = Integer.parseInt(strDate.substring(0, 4));
				month = Integer.parseInt(strDate.substring(4, 6));
				day = Integer.parseInt(strDate.substring(6, 8));
				String[] WalkArray = value[3].split(";");
				if (WalkArray.length > 0) {
					for (String str : WalkArray) {
						String[] walkValue = str.split(",");
						if (walkValue.length == 4) {
							// Only the first two characters count, so an entry starting "0815" is
							// filed under hour 8; the second field is not read.
							int beginHour = Integer.parseInt(walkValue[0]
									.substring(0, 2));

							// The hour is appended without padding, e.g. "... 8", before
							// Global.sdf_3 turns the string back into a date.
							String datetime = year + "-" + Global.df_1.format(month)
									+ "-" + Global.df_1.format(day) + " " + beginHour;
							System.out.print("datetimeaa = " + datetime);

							int walk = Integer.parseInt(walkValue[2]);
							int run = Integer.parseInt(walkValue[3]);
							// Counts are taken as magnitudes, so an entry with walk -30 and run 20
							// contributes 50 steps.
							if (walk < 0) {
								walk = -walk;
							}
							if (run < 0) {
								run = -run;
							}
							int step = walk + run;

							if (step < 0) {
								step = -step;
							}
							System.out.println("step = " + step);

							// 同一小时的数据累加
							if (beginHour == beginHours) {
								steps = steps + step;
							} else {
								steps = step;
								beginHours = beginHour;

							}

							// Example: entries at hour 08 with 100 and 20, then 08 with 30 and 0,
							// then 09 with 5 and 0 add three entries: hour 8 with 120, hour 8 with
							// 150 and hour 9 with 5. If parsing fails the entry is dropped but the
							// running total has already moved on.
							try {
								Date date = Global.sdf_3.parse(datetime);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								HistoryHour history = new HistoryHour();
								history.setDate(cal);
								history.setStep(steps);
								historyhourList.add(history);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
					// Returns straight after the loop; the five-field branch instead falls through
					// to the shared return below, with the same result.
					return historyhourList;
				}
			}
		} else if (value.length == 5) {
			String strDate = value[2];
			if (strDate.length() == 8) {
				year = Integer.parseInt(strDate.substring(0, 4));
				month = Integer.parseInt(strDate.substring(4, 6));
				day = Integer.parseInt(strDate.substring(6, 8));
				String[] WalkArray = value[3].split(";");

				for (String str : WalkArray) {
					String[] walkValue = str.split(",");
					if (walkValue.length == 4) {
						int beginHour = Integer.parseInt(walkValue[0]
								.substring(0, 2));

						String datetime = year + "-" + Global.df_1.format(month) + "-"
								+ Global.df_1.format(day) + " " + beginHour;
						System.out.print("datetimeaa = " + datetime);

						int walk = Integer.parseInt(walkValue[2]);
						int run = Integer.parseInt(walkValue[3]);

						if (walk < 0) {
							walk = -walk;
						}
						if (run < 0) {
							run = -run;
						}
						int step = walk + run;

						if (step < 0) {
							step = -step;
						}
						System.out.println(" step = " + step);

						// 同一小时的数据累加
						if (beginHour == beginHours) {
							steps = steps + step;
						} else {
							steps = step;
							beginHours = beginHour;

						}
						try {
							Date date = Global.sdf_3.parse(datetime);
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							HistoryHour history = new HistoryHour();
							history.setDate(cal);
							history.setStep(steps);
							historyhourList.add(history);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return historyhourList;

	}

	/**
	 * Parses one sleep record: value[2] is yyyyMMdd, value[3] must split on '-' into exactly two
	 * parts, and value[4] is a semicolon list of three-field entries giving a start time and a
	 * score. Each entry yields one HistoryHour carrying only the date, hour and sleep grade; steps
	 * are not set. Unlike parseActivity it keeps no running total and shares no state.
	 */
	public static List<HistoryHour> parseSleep(Context context, String[] value) {

		List<HistoryHour> historyhourList = new ArrayList<HistoryHour>();
		int year, month, day;
		String datetime;
		// The array length is not checked, so a record with fewer than five fields throws
		// ArrayIndexOutOfBoundsException here or at value[3] or value[4].
		String strDate = value[2];
		if (strDate.length() == 8) {
			year = Integer.parseInt(strDate.substring(0, 4));
			month = Integer.parseInt(strDate.substring(4, 6));
			day = Integer.parseInt(strDate.substring(6, 8));

			String dateTime = value[3];
			String[] strTimeArray = dateTime.split("-");
			// The two halves of value[3] are never read; the split only decides whether the
			// entries are parsed.
			if (strTimeArray.length == 2) {
				String strSleep = value[4];
				String[] strSleepArray = strSleep.split(";");
				if (strSleepArray.length > 0) {
					for (String str : strSleepArray) {
						String[] runValue = str.split(",");
						if (runValue.length == 3) {

							String begin = runValue[0];

							// As in parseActivity the hour is the first two characters of the
							// start field, and the middle field is ignored.
							int beginHour = Integer.parseInt(begin.substring(0,
									2));

							datetime = year + "-" + Global.df_1.format(month) + "-"
									+ Global.df_1.format(day) + " " + beginHour;
							System.out.print("datetime = " + datetime);

							int sleepScore = Integer.parseInt(runValue[2]);

							System.out.println(" sleep score = " + sleepScore);

							try {
								Date date = Global.sdf_3.parse(datetime);
								Calendar cal = Calendar.getInstance();
								cal.setTime(date);
								HistoryHour history = new HistoryHour();
								history.setDate(cal);
								history.setSleepGrade(sleepScore);
								historyhourList.add(history);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					}
					return historyhourList;
				}
			}
		}
		return historyhourList;
	}

	/*** 解析序列号 */
	public static String parseSerialNumber(byte[] value) {

		// The frame must hold at least 20 bytes, since all are converted to unsigned values
		// although only bytes 2 to 5 form the result. Each of those becomes two hex digits, so
		// 0x0A, 0xFF, 0x01, 0x2B yield "0AFF012B"; the English locale keeps the uppercasing
		// independent of the phone's language.
		int[] dat = new int[20];
		for (int i = 0; i < 20; i++) {
			if (value[i] >= 0) {
				dat[i] = value[i];
			} else {
				// Java bytes are signed, so adding 256 maps -1 to 255 and -128 to 128.
				dat[i] = 256 + value[i];
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 2; i < 6; i++) {
			String hex = Integer.toHexString(dat[i]);
			if (hex.length() == 1) {
				hex = "0" + hex;
			}
			sb.append(hex);
		}
		return sb.toString().toUpperCase(Locale.ENGLISH);
	}

	/*** 解析3.5mm规定的数据格式 */
	public static DataRead parse35mmValue(Context context, byte[] bytedat) {

		// Decodes a 20-byte three-day summary. Byte 19 must equal the sum of bytes 0 to 18 modulo
		// 256, otherwise the method logs and returns null. Steps are low-byte-first pairs in bytes
		// 1-2, 3-4 and 5-6, sleep hours sit in bytes 10 to 12, sleep quality in 13 to 15 and
		// battery level in 16; the other bytes only feed the checksum.
		int[] dat = new int[20];
		System.out.println("Start data Process...");

		int sum = 0;
		for (int i = 0; i < 20; i++) {
			if (bytedat[i] >= 0) {
				dat[i] = bytedat[i];
			} else {
				dat[i] = bytedat[i] + 256;
			}
			if (i < 19) { // 前19个数据字节相加，为累加和
				sum += dat[i];
			}
		}

		DataRead read = null;

		// Example: if bytes 0 to 18 sum to 700, byte 19 must be 188, since 700 % 256 is 188.
		if (sum % 256 == dat[19]) {
			SharedPreferences mPrefs = context.getSharedPreferences(
					"KEY_WRISTBAND", Context.MODE_PRIVATE);
			String profile_name = mPrefs
					.getString("KEY_PROFILE_NAME", "NAME");

			Profile profile = DatabaseProvider.queryProfile(context,
					profile_name);
			int gender = DEFAULT_GENDER;
			double height = DEFAULT_HEIGHT;
			double weight = DEFAULT_WEIGHT;

			// Gender is copied even when zero, while height and weight keep their defaults when
			// the stored value is 0.0.
			if (profile != null) {
				gender = profile.getGender();
				double heightTemp = profile.getHeight();
				double weightTemp = profile.getWeight();
				if (heightTemp != 0.0)
					height = heightTemp;
				if (weightTemp != 0.0)
					weight = weightTemp;

			}

			// 0x10 and 0x27 give 16 + 39 * 256 = 10000 steps; the largest count is 65535.
			int FirstDayStep = (dat[1] + dat[2] * 256);
			int SecondDayStep = (dat[3] + dat[4] * 256);
			int thirdDayStep = (dat[5] + dat[6] * 256);

			double firstDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, FirstDayStep);
			double secondDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, SecondDayStep);
			double thirdDayCal = CalculateHelper.calculateBurn(gender, height,
					weight, thirdDayStep);

			// The high nibble is deep-sleep hours and the low nibble light-sleep hours; 0x35 gives
			// 3 deep, 5 light and 24 - 8 = 16 active hours. Both nibbles can reach 15, so active
			// hours range from -6 to 24.
			String firstDaySleepStr = byteToBinaryString(dat[10]);
			int firstDayDeepSleepHour = intForHigh4Bit(firstDaySleepStr);
			int firstDayLightSleepHour = intForLow4Bit(firstDaySleepStr);
			int firstDayActiveHour = 24 - firstDayDeepSleepHour
					- firstDayLightSleepHour;

			String secondDaySleepStr = byteToBinaryString(dat[11]);
			int secondDayDeepSleepHour = intForHigh4Bit(secondDaySleepStr);
			int secondDayLightSleepHour = intForLow4Bit(secondDaySleepStr);
			int secondDayActiveHour = 24 - secondDayDeepSleepHour
					- secondDayLightSleepHour;

			String thirdDaySleepStr = byteToBinaryString(dat[12]);
			int thirdDayDeepSleepHour = intForHigh4Bit(thirdDaySleepStr);
			int thirdDayLightSleepHour = intForLow4Bit(thirdDaySleepStr);
			int thirdDayActiveHour = 24 - thirdDayDeepSleepHour
					- thirdDayLightSleepHour;

			int firstDaySleepQuality = dat[13];
			int secondDaySleepQuality = dat[14];
			int thirdDaySleepQuality = dat[15];

			int battaryLevel = dat[16];

			System.out.println("当天的步数：            " + FirstDayStep);
			System.out.println("当天的卡路里消耗：" + firstDayCal);
			System.out.println("当天的睡眠质量：    " + firstDaySleepQuality);
			System.out.println("当天的深睡时间： " + firstDayDeepSleepHour);
			System.out.println("当天的浅睡时间： " + firstDayLightSleepHour);
			System.out.println("当天的运动时间： " + firstDayActiveHour);

			System.out.println("昨天的步数：            " + SecondDayStep);
			System.out.println("昨天的卡路里消耗：" + secondDayCal);
			System.out.println("昨天的睡眠质量：    " + secondDaySleepQuality);
			System.out.println("昨天的深睡时间： " + secondDayDeepSleepHour);
			System.out.println("昨天的浅睡时间： " + secondDayLightSleepHour);
			System.out.println("昨天的运动时间： " + secondDayActiveHour);

			System.out.println("前天的步数：            " + thirdDayStep);
			System.out.println("前天的卡路里消耗：" + thirdDayCal);
			System.out.println("前天的睡眠质量：    " + thirdDaySleepQuality);
			System.out.println("前天的深睡时间： " + thirdDayDeepSleepHour);
			System.out.println("前天的浅睡时间： " + thirdDayLightSleepHour);
			System.out.println("前天的运动时间： " + thirdDayActiveHour);

			System.out.println("电池电量：                " + battaryLevel + "%");

			// The three days are dated through CalendarHelper, not from anything in the frame:
			// first day today, second yesterday, third the day before.
			Calendar today = CalendarHelper.getToday();
			HistoryDay todayHistory = new HistoryDay();
			todayHistory.setDate(today);
			todayHistory.setStep(FirstDayStep);
			todayHistory.setSleepQuality(firstDaySleepQuality);
			todayHistory.setBurn(firstDayCal);
			todayHistory.setDeepSleepHour(firstDayDeepSleepHour);
			todayHistory.setLightSleepHour(firstDayLightSleepHour);
			todayHistory.setActiveHour(firstDayActiveHour);

			Calendar yesterday = CalendarHelper.getYesterday(today);
			HistoryDay yesterdayHistory = new HistoryDay();
			yesterdayHistory.setDate(yesterday);
			yesterdayHistory.setStep(SecondDayStep);
			yesterdayHistory.setSleepQuality(secondDaySleepQuality);
			yesterdayHistory.setBurn(secondDayCal);
			yesterdayHistory.setDeepSleepHour(secondDayDeepSleepHour);
			yesterdayHistory.setLightSleepHour(secondDayLightSleepHour);
			yesterdayHistory.setActiveHour(secondDayActiveHour);

			Calendar beforeYesterday = CalendarHelper
					.getDateBeforeYesterday(today);
			HistoryDay beforeYesterdayHistory = new HistoryDay();
			beforeYesterdayHistory.setDate(beforeYesterday);
			beforeYesterdayHistory.setStep(thirdDayStep);
			beforeYesterdayHistory.setSleepQuality(thirdDaySleepQuality);
			beforeYesterdayHistory.setBurn(thirdDayCal);
			beforeYesterdayHistory.setDeepSleepHour(thirdDayDeepSleepHour);
			beforeYesterdayHistory.setLightSleepHour(thirdDayLightSleepHour);
			beforeYesterdayHistory.setActiveHour(thirdDayActiveHour);

			read = new DataRead();

			read.setTodayHistory(todayHistory);
			read.setYesterdayHistory(yesterdayHistory);
			read.setBeforeYesterdayHistory(beforeYesterdayHistory);
			read.setBattaryLevel(battaryLevel);
		} else {
			Log.i("Parse 3.5mm", "检验和错误\n");
		}
		return read;
	}

	/*** 获取Alarm Mode,DAY Mode,Sleep Mode,Goal Mode */
	public static byte[] getSettingValue(Context context) {
		// The band reads ASCII digits only, whatever the phone's locale writes.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.ENGLISH);
		// Builds "[A0@time@date@alarm1;alarm2;alarm3@dayBegin-dayEnd@sleepBegin-sleepEnd@goal]"
		// from the clock, the three alarms, the profile's day window and the step goal. The
		// profile is found by name from preferences while alarm and goal are looked up by profile
		// id, so the two lookups can reach different records.
		String dayTime = dayFormat.format(new Date());

		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm",
				Locale.ENGLISH);
		String hourTime = hourFormat.format(new Date());
		int hour[] = { DEFAULT_ALARM_HOUR, DEFAULT_ALARM_HOUR, DEFAULT_ALARM_HOUR };
		int minute[] = { DEFAULT_ALARM_MINUTE, DEFAULT_ALARM_MINUTE, DEFAULT_ALARM_MINUTE };
		int state[] = { 0, 0, 0 };
		int day_begin = DEFAULT_DAY_TIME_BEGIN;
		int day_end = DEFAULT_DAY_TIME_END;
		int sleep_begin = day_end;
		int sleep_end = day_begin;

		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);

		int profileIDQuery = BluetoothActivity.initProfileID(context);

		Alarm alarm = DatabaseProvider.queryAlarm(context, profileIDQuery);

		// Without an alarm row all three slots keep hour 99, minute 0 and state 0.
		if (alarm != null) {
			state[0] = alarm.getState();
			hour[0] = alarm.getHour();
			minute[0] = alarm.getMinute();

			state[1] = alarm.getState_1();
			hour[1] = alarm.getHour_1();
			minute[1] = alarm.getMinute_1();

			state[2] = alarm.getState_2();
			hour[2] = alarm.getHour_2();
			minute[2] = alarm.getMinute_2();

			// 状态为1时闹钟关闭，发送99:00
			if (state[0] == 1) {
				hour[0] = DEFAULT_ALARM_HOUR;
				minute[0] = DEFAULT_ALARM_MINUTE;
			}
			if (state[1] == 1) {
				hour[1] = DEFAULT_ALARM_HOUR;
				minute[1] = DEFAULT_ALARM_MINUTE;
			}
			if (state[2] == 1) {
				hour[2] = DEFAULT_ALARM_HOUR;
				minute[2] = DEFAULT_ALARM_MINUTE;
			}
		}

		String alarmTime[] = new String[3];
		for (int i = 0; i < 3; i++) {
			alarmTime[i] = Global.df_1.format(hour[i]) + ":" + Global.df_1.format(minute[i]);
		}

		// A found profile replaces both ends of the window as stored, zero included, and the sleep
		// window is again the day window reversed: a day from 7 to 22 sleeps from 22 to 7.
		if (profile != null) {
			day_begin = profile.getDatetimeBegin();
			day_end = profile.getDatetimeEnd();
			sleep_begin = day_end;
			sleep_end = day_begin;
		}

		String dayBegin = intToString(day_begin);
		String dayEnd = intToString(day_end);
		String sleepBegin = intToString(sleep_begin);
		String sleepEnd = intToString(sleep_end);

		System.out.println("dayBegin = " + dayBegin);
		System.out.println("dayEnd = " + dayEnd);
		System.out.println("sleepBegin = " + sleepBegin);
		System.out.println("sleepEnd = " + sleepEnd);

		int stepGoal = getGoalValue(context);

		System.out.println("stepGoal = " + stepGoal);

		String strOrder = String.format(
				"[A0@%1$s@%2$s@%3$s;%4$s;%5$s@%6$s-%7$s@%8$s-%9$s@%10$s]",
				hourTime, dayTime, alarmTime[0], alarmTime[1], alarmTime[2], dayBegin,
				dayEnd, sleepBegin, sleepEnd, stepGoal);
		// getBytes uses the platform default charset, UTF-8 on Android; every character here is
		// ASCII, so each maps to one byte.
		byte[] value = strOrder.getBytes();

		System.out.println("*****************");
		System.out.println("A = " + strOrder);
		System.out.println("*****************");

		return value;
	}

	/**
	 * Formats a whole hour as the hour, a colon and "00"; the hour's padding comes from
	 * Global.df_1.
	 */
	public static String intToString(int value) {
		String time = Global.df_1.format(value) + ":00";
		return time;
	}

	public static String intToString(int hour, int minute) {
		String time = Global.df_1.format(hour) + ":" + Global.df_1.format(minute);
		return time;
	}

	/*** 获取选择日期天数的活动数据 */
	public static byte[] getActivityRequestValue(int currentSn) {
		// Produces "[B0@sn]", e.g. sn 3 gives "[B0@3]"; a negative sn keeps its minus sign.
		String str = "[B0@" + Integer.toString(currentSn) + "]";
		System.out.println("str = " + str);

		// The string holds no '%', so String.format returns it unchanged.
		String strOrder = String.format(str);
		return strOrder.getBytes();
	}

	/*** 获取选择日期天数的睡眠数据 */
	public static byte[] getSleepRequestValue(int currentSn) {
		// Same shape as the activity request with the C0 tag, e.g. "[C0@3]".
		String str = "[C0@" + Integer.toString(currentSn) + "]";
		System.out.println("str = " + str);

		String strOrder = String.format(str);
		return strOrder.getBytes();
	}

	/*** 手机语言设置 */
	public static byte[] getLanguageRequestValue(Context context) {
		String language = "[D0@0]";
		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);
		if (profile != null) {
			String languageTemp = profile.getLanguage();
			// Only the first entry of Global.ARRAY_LANGUAGE, compared ignoring case, selects 1;
			// any other language selects 0, as does having no profile.
			if (languageTemp.equalsIgnoreCase(Global.ARRAY_LANGUAGE[0])) {
				language = "[D0@1]";
			} else {
				language = "[D0@0]";
			}
		}
		System.out.println("language = " + language);
		String strOrder = String.format(language);
		return strOrder.getBytes();
	}

	/*** 获取当前时间的设置值 */
	public static byte[] getDateTimeValue() {

		// Fills bytes 1 to 7 of a 20-byte frame from the phone's local clock; the remaining bytes
		// stay zero.
		byte[] value = new byte[20];

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so one is added to send months 1 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		value[0] = (byte) 0x01;
		// The year is split into its hundreds and remainder so each part fits in one byte.
		value[1] = (byte) (year / 100);
		value[2] = (byte) (year % 100);
		value[3] = (byte) month;
		value[4] = (byte) day;
		value[5] = (byte) hour;
		value[6] = (byte) minute;
		value[7] = (byte) second;

		return value;
	}

	/*** 获取目标步数的值 */
	public static int getGoalValue(Context context) {

		int stepGoal = DEFAULT_GOAL;
		int profileIDQuery = BluetoothActivity.initProfileID(context);

		Goal goal = DatabaseProvider.queryGoal(context, profileIDQuery);

		if (goal != null) {
			// Not filtered: a stored goal of 0 is returned as 0.
			stepGoal = goal.getStep();
		}

		return stepGoal;
	}

	/*** 获取当前活动数据条数 */
	public static byte[] getActivityCountValue() {
		byte[] value = new byte[20];

		value[0] = (byte) 0x10;

		return value;
	}

	/*** 获取单个活动的值 */
	public static byte[] getActivityValue(int sn, int hour) {
		byte[] value = new byte[20];

		value[0] = (byte) 0x13;
		// The casts keep only the low 8 bits, so sn 300 is sent as 44.
		value[1] = (byte) sn;
		value[2] = (byte) hour;

		return value;
	}

	/*** 设置白天模式 */
	public static byte[] getDayModeValue(Context context) {

		// Sends the profile's day window as raw hour bytes, defaulting to 9 and 21 when no profile
		// exists.
		int day_begin = DEFAULT_DAY_TIME_BEGIN;
		int day_end = DEFAULT_DAY_TIME_END;

		SharedPreferences mPrefs = context.getSharedPreferences(
				"KEY_WRISTBAND", Context.MODE_PRIVATE);
		String nameQuery = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, nameQuery);

		if (profile != null) {
			day_begin = profile.getDatetimeBegin();
			day_end = profile.getDatetimeEnd();
		}
		byte[] value = new byte[20];

		value[0] = (byte) 0x02;
		value[1] = (byte) day_begin;
		value[2] = (byte) day_end;

		return value;
	}

	/*** 设置相机模式 */
	public static byte[] getCameraValue(int type) {
		byte[] value = new byte[20];

		value[0] = (byte) 0x50;
		value[1] = (byte) 0x01;

		// Types other than 0 and 1 leave byte 2 at zero.
		if (type == 0) {
			value[2] = (byte) 0x51;
		} else if (type == 1) {
			value[2] = (byte) 0x50;
		}

		return value;
	}

	/*** 设置来电通知 */
	public static byte[] getCallValue(String number, int callType) {
		byte[] bytes = null;

		// The filter returns null only for null or empty input, and then this method returns null
		// too.
		number = phoneNumberFilter(number);

		if (number != null) {
			String callTypestr = Integer.toString(callType);

			// The length counts filtered digits: "+86 (12) 345" becomes "12345", giving
			// "[E0@type@5@12345]". Input with no digits gives an empty number and length 0.
			int numberLengthTemp = number.length();
			String numberLength = Integer.toString(numberLengthTemp);

			String strOrder = String.format("[E0@%1$s@%2$s@%3$s]", callTypestr,
					numberLength, number);
			bytes = strOrder.getBytes();

			System.out.println("*****************");
			System.out.println("E = " + strOrder);
			System.out.println("*****************");
		}

		return bytes;
	}

	/*** 设置短信模式 */
	public static byte[] getSMSValue(String number) {
		byte[] bytes = null;

		// Same filtering and null rule as getCallValue; the command carries only length and
		// number, e.g. "[F0@5@12345]".
		number = phoneNumberFilter(number);

		if (number != null) {

			int numberLengthTemp = number.length();
			String numberLength = Integer.toString(numberLengthTemp);

			String strOrder = String.format("[F0@%1$s@%2$s]", numberLength,
					number);
			bytes = strOrder.getBytes();

			System.out.println("*****************");
			System.out.println("F = " + strOrder);
			System.out.println("*****************");
		}

		return bytes;
	}

	/*** 获取序列号 */
	public static byte[] getSerialNumberValue() {
		byte[] value = new byte[20];

		value[0] = (byte) 0x41;
		value[1] = (byte) 0x00;

		return value;
	}

	/*** 设置防丢模式 */
	public static byte[] getLostModeValue(int type) {
		byte[] value = new byte[20];

		value[0] = (byte) 0x43;

		// Type 0 sets byte 1 to 1; type 1 and any other type leave it 0.
		if (type == 0) {
			value[1] = (byte) 0x01;
		} else if (type == 1) {
			value[1] = (byte) 0x00;
		}

		return value;
	}

	/*** 将不足8位的二进制转化成8位二进制 **/
	private static String byteToBinaryString(int b) {
		// Left-pads with zeros to eight characters, so 5 becomes "00000101". Values over 255 give
		// longer strings, which the nibble readers then treat as 0.
		String binary = Integer.toBinaryString(b);
		if (binary != null) {
			int size = binary.length();
			if (size < 8) {
				for (int i = 0; i < (8 - size); i++) {
					binary = "0" + binary;
				}
				return binary;
			}
		}
		return binary;
	}

	/*** 获取重复日期的二进制 */
	public static String getRepeatDateBinary(int mon, int tue, int wed,
			int thu, int fri, int sat, int sun) {
		// Builds eight binary digits: a leading 0, then Sunday, Saturday, Friday, Thursday,
		// Wednesday, Tuesday and Monday. A day gives 1 when its flag is 0, so Monday lands in bit
		// 0 and Sunday in bit 6; appending the int 0x1 writes the digit "1".
		StringBuffer sb = new StringBuffer();
		sb.append("0");
		if (sun == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (sat == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (fri == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (thu == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (wed == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (tue == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		if (mon == 0) {
			sb.append(0x1);
		} else {
			sb.append(0x0);
		}
		return sb.toString();
	}

	/*** 获取重复的日期 */
	public static int getRepeatDate(Reminder reminder) {
		// Reads the eight digits as base 2; with only the Monday flag set to 1 the string is
		// "01111110", giving 126. A null reminder gives 0.
		int repeat = 0;
		if (reminder != null) {
			repeat = Integer.parseInt(getRepeatDateBinary(
					reminder.getMonday(), reminder.getTuesday(),
					reminder.getWednesday(), reminder.getThursday(),
					reminder.getFriday(), reminder.getSaturday(),
					reminder.getSunday()), 2);
		}
		return repeat;
	}

	/*** 过滤电话号码 */
	public static String phoneNumberFilter(String number) {
		if (number != null && !number.equals("")) {
			StringBuffer sb = new StringBuffer();
			char[] num = number.toCharArray();

			// Character.isDigit also accepts non-ASCII digits, which are kept as they are.
			for (char c : num) {
				if (Character.isDigit(c))
					sb.append(c);
			}
			// 去掉国家代码86
			if (sb.length() >= 2 && sb.substring(0, 2).equalsIgnoreCase("86")) {
				// Only one leading "86" is removed: "8686123" becomes "86123", and a bare "86"
				// becomes empty.
				return sb.toString().substring(2);
			} else {
				return sb.toString();
			}
		} else {
			return null;
		}
	}

	/*** 将输入数转化成ASCII码 */
	public static byte getASCIIValue(int number) {
		// Maps 1 to 9 to the ASCII codes of the characters '1' to '9'; 0 and any other number give
		// 0.
		byte returnValue = 0;

		switch (number) {
		case 1:
			returnValue = 0x31;
			break;
		case 2:
			returnValue = 0x32;
			break;
		case 3:
			returnValue = 0x33;
			break;
		case 4:
			returnValue = 0x34;
			break;
		case 5:
			returnValue = 0x35;
			break;
		case 6:
			returnValue = 0x36;
			break;
		case 7:
			returnValue = 0x37;
			break;
		case 8:
			returnValue = 0x38;
			break;
		case 9:
			returnValue = 0x39;
			break;
		default:
			break;
		}

		return returnValue;
	}

	/*** 获取高4位 以二进制字符串的形式存在 */
	private static int intForHigh4Bit(String binaryStr) {
		int value = 0;
		// Returns 0 unless the string is exactly eight characters; "00110101" gives 3.
		if (binaryStr == null || binaryStr.length() != 8) {
			return value;
		}

		String high4BitStr = binaryStr.substring(0, 4);

		if (high4BitStr != null) {
			value = Integer.parseInt(high4BitStr, 2);
		}
		return value;
	}

	/*** 获取低4位 以二进制字符串的形式存在 */
	private static int intForLow4Bit(String binaryStr) {

		// Same guard as intForHigh4Bit; "00110101" gives 5.
		if (binaryStr == null || binaryStr.length() != 8) {
			return 0;
		}

		String low4BitStr = binaryStr.substring(4, 8);

		if (low4BitStr != null) {
			return Integer.parseInt(low4BitStr, 2);
		}

		return 0;
	}
}
