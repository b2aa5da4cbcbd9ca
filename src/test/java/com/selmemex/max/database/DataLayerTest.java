/*
 * Tests the storage and helper layer with no screens. Hour records are saved through
 * BluetoothActivity.saveHistoryHour and read back by DatabaseProvider range queries. The burn and
 * distance formulas are checked, along with the settings frame ParserHelper builds from the stored
 * profile, alarm and goal, and the parse of a 20-byte frame into three days. The first two tests
 * end by calling deleteAllTable and checking that what they read afterwards is empty or back to
 * defaults.
 */
package com.selmemex.max.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.DataRead;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Application context for the database and preferences; every DatabaseProvider,
	 * BluetoothActivity and helper call below goes through it.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	private static HistoryHour hour(Calendar from, int hours, int step) {
		// Clones first so the caller's Calendar is left as it was; Calendar.add rolls an hour
		// count past 23 into the next day.
		Calendar cal = (Calendar) from.clone();
		cal.add(Calendar.HOUR_OF_DAY, hours);
		HistoryHour history = new HistoryHour();
		history.setDate(cal);
		history.setStep(step);
		return history;
	}

	@Test
	public void hoursAreUpsertedRangedDroppedAfterNowAndLandInTheirSlots() {
		Calendar day = CalendarHelper.getYesterday(CalendarHelper.getToday());
		Calendar next = CalendarHelper.addADay(day);
		// Given out of order, with 10:00 before 09:00, and with the next day's midnight included,
		// all for profile 1.
		BluetoothActivity.saveHistoryHour(ctx, Arrays.asList(hour(day, 10, 5), hour(day, 9, 100), hour(next, 0, 7)), 1);
		// Saving 09:00 again for the same profile replaces its step of 100 with 200 instead of
		// adding a row, as the count of 2 below shows.
		BluetoothActivity.saveHistoryHour(ctx, Arrays.asList(hour(day, 9, 200)), 1);

		// [day, next): 09:00 once with its update, then 10:00; next 00:00 left out
		List<HistoryHour> stored = DatabaseProvider.queryHistoryHour(ctx, 1, day, next);
		// The upper bound is exclusive, so next's 00:00 is left out, and results come back in time
		// order whatever the insert order.
		assertEquals(2, stored.size());
		assertEquals(200, stored.get(0).getStep());
		assertEquals(5, stored.get(1).getStep());

		// One slot per hour of the day; hours with no stored record come back with step 0.
		List<HistoryHour> slots = ActivityFragment.setHistoryListData(CalendarHelper.getHourMap(day), stored);
		assertEquals(24, slots.size());
		assertEquals(200, slots.get(9).getStep());
		assertEquals(5, slots.get(10).getStep());
		assertEquals(0, slots.get(8).getStep());

		Calendar now = Calendar.getInstance();
		Calendar far = (Calendar) now.clone();
		far.add(Calendar.DAY_OF_MONTH, 2);
		// Stored for profile 2, two hours after now, so it is the only record later than now.
		BluetoothActivity.saveHistoryHour(ctx, Arrays.asList(hour(now, 2, 1)), 2);
		// Profile 1's three hours all fall on yesterday or today's midnight, before now, so they
		// survive.
		DatabaseProvider.deleteHistoryAfterNow(ctx, now);
		assertTrue(DatabaseProvider.queryHistoryHour(ctx, 2, day, far).isEmpty());
		assertEquals(3, DatabaseProvider.queryHistoryHour(ctx, 1, day, far).size());

		DatabaseProvider.deleteAllTable(ctx);
		assertTrue(DatabaseProvider.queryHistoryHour(ctx, 1, day, far).isEmpty());
	}

	@Test
	public void burnAndDistanceFollowTheAppsFormula() {
		// 0.53 * 175 + 0.58 * 60 + 0.04 * 1000 - 135 = 92.75 + 34.8 + 40 - 135 = 32.55.
		assertEquals(32.55, CalculateHelper.calculateBurn(1, 175, 60, 1000), 1e-9);
		assertEquals(0, CalculateHelper.calculateBurn(1, 175, 60, 0), 0);
		// 10 steps give 92.75 + 34.8 + 0.4 - 135 = -7.05, which is reported as 0, so negative
		// results are floored at zero.
		assertEquals(0, CalculateHelper.calculateBurn(1, 175, 60, 10), 0);
		// no profile: 175 cm, 60 kg
		assertEquals(32.55, CalculateHelper.calculateBurn(ctx, 1000), 1e-9);
		// 10000 steps at a 78.75 cm stride (0.45 * 175) make 7.875 km; the same rule gives the 81
		// cm stride for 180 cm below.
		assertEquals(7.875, CalculateHelper.calculateDistance(ctx, 10000), 1e-9);
	}

	@Test
	public void settingFrameCarriesStoredProfileAlarmAndGoal() {
		// The common prefix: "[A0@", a time as two digit pairs, today's date as yyyyMMdd in the
		// default locale, then "@".
		String frame = "\\[A0@\\d\\d:\\d\\d@" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + "@";
		// With no profile, alarm or goal stored: three 99:00 alarm slots, spans 09:00-21:00 and
		// 21:00-09:00, and a step goal of 2000.
		String none = frame + "99:00;99:00;99:00@09:00-21:00@21:00-09:00@2000]";
		assertTrue(new String(ParserHelper.getSettingValue(ctx)).matches(none));

		Profile profile = new Profile();
		profile.setName("Ann");
		profile.setLanguage("English");
		profile.setHeight(180);
		profile.setWeight(70);
		profile.setDatetimeBegin(7);
		profile.setDatetimeEnd(22);
		DatabaseProvider.insertProfile(ctx, profile);
		// Ann is stored under KEY_PROFILE_NAME before initProfileID; the 07:00-22:00 span in the
		// frame below shows that the returned id is Ann's profile.
		ctx.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE).edit().putString("KEY_PROFILE_NAME", "Ann").commit();
		int id = BluetoothActivity.initProfileID(ctx);

		Alarm alarm = new Alarm();
		alarm.setHour(6);
		alarm.setMinute(30);
		// A state_1 of 1 is what the alarm page stores for an unchecked switch
		// (SettingsPagesTest), so the second slot reads 99:00 despite hour_1 being 8.
		alarm.setState_1(1);
		alarm.setHour_1(8);
		alarm.setHour_2(7);
		alarm.setMinute_2(5);
		DatabaseProvider.insertAlarm(ctx, id, alarm);
		Goal goal = new Goal();
		goal.setStep(5000);
		DatabaseProvider.insertGoal(ctx, id, goal);
		goal.setStep(6000);
		// The update replaces 5000, so the frame ends in 6000.
		DatabaseProvider.updateGoal(ctx, id, goal);

		String frame_stored = new String(ParserHelper.getSettingValue(ctx));
		// The frame is passed as the assertion message so a failure shows what was built.
		assertTrue(frame_stored, frame_stored.matches(frame + "06:30;99:00;07:05@07:00-22:00@22:00-07:00@6000]"));
		// the profile's body: 0.53 * 180 + 0.58 * 70 + 40 - 135 = 41; stride 81 cm
		assertEquals(41.0, CalculateHelper.calculateBurn(ctx, 1000), 1e-9);
		// 10000 steps at 81 cm make 8.1 km.
		assertEquals(8.1, CalculateHelper.calculateDistance(ctx, 10000), 1e-9);

		DatabaseProvider.deleteAllTable(ctx);
		// After the clear, the frame falls back to the same defaults as at the start.
		assertTrue(new String(ParserHelper.getSettingValue(ctx)).matches(none));
	}

	@Test
	public void frame35mmNeedsItsChecksumAndGivesThreeDays() {
		byte[] b = new byte[20];
		b[1] = 0x10; // 10000 steps today
		b[2] = 0x27;
		b[3] = (byte) 0xE8; // 1000 yesterday
		b[4] = 0x03;
		b[10] = 0x53; // 5 deep, 3 light today
		// The checksum is the low byte of the sum of bytes 0 to 18; a value one above it must make
		// the parser return null.
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += b[i] & 0xFF;
		}
		b[19] = (byte) (sum + 1);
		assertNull(ParserHelper.parse35mmValue(ctx, b));

		b[19] = (byte) sum;
		DataRead read = ParserHelper.parse35mmValue(ctx, b);
		Calendar today = CalendarHelper.getToday();
		HistoryDay first = read.getTodayHistory();
		// The first day is dated exactly as CalendarHelper.getToday(), and the next two lie one
		// and two days before it.
		assertEquals(today, first.getDate());
		assertEquals(10000, first.getStep());
		assertEquals(5, first.getDeepSleepHour());
		assertEquals(16, first.getActiveHour());
		assertEquals(CalendarHelper.minADay(today), read.getYesterdayHistory().getDate());
		// Yesterday's 1000 steps with the default body give the same 32.55 as calculateBurn above.
		assertEquals(32.55, read.getYesterdayHistory().getBurn(), 1e-9);
		assertEquals(CalendarHelper.minADay(CalendarHelper.minADay(today)), read.getBeforeYesterdayHistory().getDate());
	}
}
