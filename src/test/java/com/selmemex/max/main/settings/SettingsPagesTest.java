/*
 * Opens settings pages through the UI and checks both navigation, by fragment tag, and what each
 * save stores through DatabaseProvider. There are two ways in: skip goes from the splash into
 * first-start mode on the Profile page, and open starts MainActivity normally and taps a Settings
 * row. With no band connected, every update save ends in the connect-first toast that askedForBand
 * checks. The helpers idle the main looper after each click so fragment transactions are done
 * before views are looked up.
 */
package com.selmemex.max.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mibevik.wristband.R;
import com.selmemex.max.TestHost;
import com.selmemex.max.been.Alarm;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings pages and the first-start flow, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
	/**
	 * Fragment tags as MainActivity registers them, used for every lookup below.
	 */
	private static final String SETTINGS = "FRAGMENT_SETTINGS", PROFILE = "FRAGMENT_SETTINGS_PROFILE",
			GOAL = "FRAGMENT_SETTINGS_GOAL", ALARM = "FRAGMENT_SETTINGS_ALARM";
	private MainActivity main;

	/** Skip on the splash: first-start mode on the Profile page. */
	private void skip() {
		TestHost.bindService();
		main = TestHost.skipToMain(TestHost.startSplash().get()).get();
	}

	/** A later start, then Settings tab and one of its rows. */
	private void open(int row) {
		TestHost.bindService();
		main = TestHost.startMain().get();
		click(main.findViewById(R.id.radio_settings));
		click(view(SETTINGS, row));
	}

	private Fragment frag(String tag) {
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private View view(String tag, int id) {
		return frag(tag).getView().findViewById(id);
	}

	private void click(View v) {
		v.performClick();
		TestHost.idle();
	}

	private void set(String tag, int id, String text) {
		((TextView) view(tag, id)).setText(text);
	}

	private void check(String tag, int id, boolean on) {
		((CompoundButton) view(tag, id)).setChecked(on);
	}

	private void shown(String tag, String... gone) {
		// The shown page must be visible, and each page in gone must be removed, not just hidden,
		// so its lookup returns null.
		assertTrue(tag, frag(tag).isVisible());
		for (String g : gone) {
			assertNull(g, frag(g));
		}
	}

	/** onProfileUpdate, onGoalUpdate or onAlarmUpdate reached, with no band connected. */
	private void askedForBand() {
		// showedToast matches any toast shown in the test, not only the latest one.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.Please_connect_to_your_band_firstly)));
	}

	private int profileID() {
		return BluetoothActivity.initProfileID(main);
	}

	@Test
	public void firstStartFlowGoesProfileGoalAlarmSettingsAndBack() {
		skip();
		// First-start mode stays on through Profile and Goal and ends only when the Alarm page is
		// saved.
		assertTrue(MainActivity.getIsNewStartup());
		shown(PROFILE);
		click(view(PROFILE, R.id.button_save));
		// In first-start mode, saving Profile removes it and opens Goal; the back buttons walk the
		// same chain in reverse.
		shown(GOAL, PROFILE);
		click(view(GOAL, R.id.button_back));
		shown(PROFILE, GOAL);
		click(view(PROFILE, R.id.button_save));
		click(view(GOAL, R.id.button_save));
		shown(ALARM, GOAL);
		click(view(ALARM, R.id.button_back));
		shown(GOAL, ALARM);
		click(view(GOAL, R.id.button_save));
		// Saving Goal a second time still leaves first-start mode on.
		assertTrue(MainActivity.getIsNewStartup());
		click(view(ALARM, R.id.button_save));
		shown(SETTINGS, ALARM);
		assertFalse(MainActivity.getIsNewStartup());
	}

	@Test
	public void profileSaveRefusesBadHoursThenStoresAndAsksForTheBand() {
		skip();
		set(PROFILE, R.id.text_name, "Ann");
		set(PROFILE, R.id.text_date_time_begin, "09:00");
		set(PROFILE, R.id.text_date_time_end, "09:00");
		click(view(PROFILE, R.id.button_save));
		assertEquals(main.getString(R.string.Profile_save_fail_datetime), ShadowToast.getTextOfLatestToast());
		// On refusal nothing is stored and the Profile page stays.
		assertNull(DatabaseProvider.queryProfile(main, "Ann"));
		shown(PROFILE, GOAL);

		set(PROFILE, R.id.text_date_time_end, "22:00");
		// not a number: left unset, as an empty field
		set(PROFILE, R.id.edit_height, ".");
		click(view(PROFILE, R.id.button_save));
		assertEquals(22, DatabaseProvider.queryProfile(main, "Ann").getDatetimeEnd());
		// The "." height is stored as 0.
		assertEquals(0, DatabaseProvider.queryProfile(main, "Ann").getHeight(), 0);
		askedForBand();
	}

	@Test
	public void goalSaveStoresTheGoalAndTheStepRingFollows() {
		HistoryHour hour = new HistoryHour();
		// One hour at today's midnight with 1000 steps.
		hour.setDate(CalendarHelper.getToday());
		hour.setStep(1000);
		TestHost.bindService();
		main = TestHost.startMain().get();
		BluetoothActivity.saveHistoryHour(main, Collections.singletonList(hour), profileID());
		main.sendBroadcast(new Intent("ACTION_RECEIVE_HISTORY_DATA"));
		TestHost.idle();
		GoalProgressbar ring = (GoalProgressbar) view("FRAGMENT_PROGRESS", R.id.progress_step);
		assertEquals(0, ring.getProgress());

		click(main.findViewById(R.id.radio_settings));
		click(view(SETTINGS, R.id.layout_goal));
		assertEquals(String.valueOf(ParserHelper.DEFAULT_GOAL_STEP), ((TextView) view(GOAL, R.id.edit_goal_step)).getText().toString());
		set(GOAL, R.id.edit_goal_step, "4000");
		set(GOAL, R.id.edit_goal_burn, "");
		click(view(GOAL, R.id.button_save));
		shown(SETTINGS, GOAL);
		Goal goal = DatabaseProvider.queryGoal(main, profileID());
		assertEquals(4000, goal.getStep());
		assertEquals(ParserHelper.DEFAULT_GOAL_BURN, goal.getBurn(), 0);
		// 1000 steps of a 4000 goal is 25.
		assertEquals(25, ring.getProgress());
		askedForBand();
		// the stored goal shows next time and an update replaces it
		click(view(SETTINGS, R.id.layout_goal));
		assertEquals("4000", ((TextView) view(GOAL, R.id.edit_goal_step)).getText().toString());
		set(GOAL, R.id.edit_goal_step, "1000");
		click(view(GOAL, R.id.button_save));
		// The update replaces 4000, and 1000 / 1000 gives 100.
		assertEquals(100, ring.getProgress());
	}

	@Test
	public void alarmSaveStoresAlarmsAndSettingsFrameCarriesThem() {
		open(R.id.layout_alarm);
		check(ALARM, R.id.button_alarm_switch, true);
		check(ALARM, R.id.button_alarm_switch_1, false);
		check(ALARM, R.id.button_alarm_switch_2, true);
		set(ALARM, R.id.text_time, "07:05");
		set(ALARM, R.id.text_time_1, "08:00");
		set(ALARM, R.id.text_time_2, "21:30");
		click(view(ALARM, R.id.button_save));
		shown(SETTINGS, ALARM);
		Alarm alarm = DatabaseProvider.queryAlarm(main, profileID());
		// The unchecked switch 1 is stored as 1.
		assertEquals(1, alarm.getState_1());
		assertEquals(21, alarm.getHour_2());
		askedForBand();
		// ASCII digits for the band, also where the phone's locale writes others
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		try {
			String frame = new String(ParserHelper.getSettingValue(main));
			// The unchecked second slot goes out as 99:00.
			assertTrue(frame, frame.matches("\\[A0@\\d\\d:\\d\\d@\\d{8}@07:05;99:00;21:30@.*"));
		} finally {
			// Restored in finally so the Arabic locale cannot leak into later tests in the same
			// JVM.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void remindFunctionSaveStoresBothToggles() {
		open(R.id.layout_remind_function);
		check("FRAGMENT_SETTINGS_REMIND_FUNCTION", R.id.button_call_switch, true);
		check("FRAGMENT_SETTINGS_REMIND_FUNCTION", R.id.button_message_switch, false);
		click(view("FRAGMENT_SETTINGS_REMIND_FUNCTION", R.id.button_save));
		Remind remind = DatabaseProvider.queryRemind(main, profileID());
		// The checked call switch is stored as 0 and the unchecked SMS switch as 1.
		assertEquals(0, remind.getCallRemindState());
		assertEquals(1, remind.getSMSRemindState());
		shown(SETTINGS, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	@Test
	public void staticPagesOpenFromSettingsAndGoBack() {
		int[] rows = { R.id.layout_reminder, R.id.layout_about_us, R.id.image_lost_mode };
		String[] tags = { "FRAGMENT_SETTINGS_REMINDER", "FRAGMENT_SETTINGS_ABOUT_US", "FRAGMENT_SETTINGS_LOST_MODE" };
		// The first row is opened through open; later rows are tapped from the Settings page the
		// back button returns to.
		open(rows[0]);
		for (int i = 0; i < rows.length; i++) {
			if (i > 0) {
				click(view(SETTINGS, rows[i]));
			}
			shown(tags[i]);
			// Settings stays hidden under the page rather than being removed.
			assertTrue(frag(SETTINGS).isHidden());
			click(view(tags[i], R.id.button_back));
			shown(SETTINGS, tags[i]);
		}
		// the logo goes to Progress
		click(view(SETTINGS, R.id.layout_about_us));
		click(view("FRAGMENT_SETTINGS_ABOUT_US", R.id.image_title_logo));
		assertTrue(frag("FRAGMENT_PROGRESS").isVisible());
	}
}
