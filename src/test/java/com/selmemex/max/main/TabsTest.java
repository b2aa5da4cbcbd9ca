/*
 * Seeds a goal and hours for today, yesterday and three days ago, then checks the numbers, rings,
 * tab switching and chart marker on the Progress and Activity tabs. startWithHistory must open
 * each test: it stores the data before binding the service and starting MainActivity, so the first
 * render reads it. Later steps change data and then trigger a refresh through the lifecycle or a
 * broadcast.
 */
package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mibevik.wristband.R;
import com.selmemex.max.TestHost;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ChartHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Progress and Activity tabs over hours stored for today and earlier days. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
	/**
	 * Kept so tests can drive lifecycle steps and recreate the activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	private static HistoryHour hour(int daysAgo, int hour, int step, double burn, int grade) {
		// Goes back daysAgo days from today's midnight and sets the hour; a nonzero grade marks a
		// sleep hour.
		Calendar date = CalendarHelper.getToday();
		date.add(Calendar.DAY_OF_MONTH, -daysAgo);
		date.set(Calendar.HOUR_OF_DAY, hour);
		HistoryHour history = new HistoryHour();
		history.setDate(date);
		history.setStep(step);
		history.setBurn(burn);
		history.setSleepGrade(grade);
		return history;
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		TestHost.idle();
	}

	private void startWithHistory() {
		Context ctx = RuntimeEnvironment.getApplication();
		int profileID = BluetoothActivity.initProfileID(ctx);
		Goal goal = new Goal();
		goal.setStep(2000);
		goal.setBurn(100);
		goal.setSleep(4);
		// Goals of 2000 steps, 100 burn and 4 sleep hours are the denominators of the rings
		// checked below.
		DatabaseProvider.insertGoal(ctx, profileID, goal);
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		// today: light and deep sleep, 1314 steps; yesterday: deep sleep, 400 steps
		list.add(hour(0, 1, 0, 0, 3));
		list.add(hour(0, 2, 0, 0, 7));
		list.add(hour(0, 9, 1000, 32.55, 0));
		list.add(hour(0, 10, 314, 5, 0));
		list.add(hour(1, 3, 0, 0, 8));
		list.add(hour(1, 9, 400, 8.55, 0));
		// Three days back, outside the daily views but inside the weekly one.
		list.add(hour(3, 12, 2000, 72.55, 0));
		BluetoothActivity.saveHistoryHour(ctx, list, profileID);
		TestHost.bindService();
		controller = TestHost.startMain();
		main = controller.get();
	}

	@Test
	public void progressReportsRingsAndStepCircle() {
		startWithHistory();
		// 1000 + 314 from today's hours 9 and 10.
		assertEquals("1314", text(R.id.text_value_steps));
		// Today has two hours with a nonzero sleep grade.
		assertEquals("2h", text(R.id.text_value_sleep));
		// 0.53 * 175 + 0.58 * 60 + 0.04 * 1314 - 135 = 45.11
		assertEquals("45", text(R.id.text_value_burn));
		// 1314 / 2000 = 65.7, shown as 65; the fraction is dropped.
		assertEquals(65, ((GoalProgressbar) main.findViewById(R.id.progress_step)).getProgress());
		// 2 of 4 sleep hours is 50.
		assertEquals(50, ((GoalProgressbar) main.findViewById(R.id.progress_sleep)).getProgress());
		assertEquals(37, ((GoalProgressbar) main.findViewById(R.id.progress_burn)).getProgress());

		click(R.id.radio_weekly);
		// (1314 + 400 + 2000) / 7 = 530.57
		assertEquals("530", text(R.id.text_value_steps));

		// Tapping the step circle switches to the Activity tab with its step view chosen.
		click(R.id.image_circle_step);
		assertTrue(((RadioButton) main.findViewById(R.id.radio_activity)).isChecked());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ACTIVITY").isVisible());
		assertTrue(((RadioButton) main.findViewById(R.id.radio_step)).isChecked());
		assertEquals("1314", text(R.id.text_big_circle_value));

		// the first Settings tap hides the Progress page it leaves
		click(R.id.radio_progress);
		click(R.id.radio_settings);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SETTINGS").isVisible());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROGRESS").isHidden());
	}

	@Test
	public void todaysRingsFollowNewHoursInEveryView() {
		startWithHistory();
		GoalProgressbar ring = (GoalProgressbar) main.findViewById(R.id.progress_step);
		// asleep, daily: back to the app after more of today was stored
		click(R.id.radio_asleep);
		// Today's steps become 1314 + 343 = 1657, and 1657 / 2000 = 82.85 shows as 82 once the app
		// is back in front.
		BluetoothActivity.saveHistoryHour(main, Collections.singletonList(hour(0, 11, 343, 0, 0)), 1);
		controller.pause().stop().restart().start().resume();
		TestHost.idle();
		assertEquals(82, ring.getProgress());
		// weekly: a sync's broadcast
		click(R.id.radio_weekly);
		BluetoothActivity.saveHistoryHour(main, Collections.singletonList(hour(0, 12, 343, 0, 0)), 1);
		// 1657 + 343 = 2000 reaches the goal, and the broadcast alone refreshes the ring while the
		// weekly view is shown.
		main.sendBroadcast(new Intent("ACTION_RECEIVE_HISTORY_DATA"));
		TestHost.idle();
		assertEquals(100, ring.getProgress());
	}

	/** The finger on hour 9's slot of the Activity tab's chart, the slots as ActivityFragment divides the width. */
	private View touchHour9(int action) {
		// Uses the laid-out width, so it needs layout to have run; the assert guards against a
		// width of 0.
		int width = main.findViewById(android.R.id.content).getRight();
		assertTrue(width > 0);
		// Each of the 24 slots is (width - LEFT - RIGHT) / 24 wide, so 9.5 slots from LEFT puts
		// the finger in the middle of hour 9.
		float x = ChartHelper.LEFT + 9.5F * (width - ChartHelper.LEFT - ChartHelper.RIGHT) / 24;
		// both tabs have a layout_chart
		View tab = main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_ACTIVITY").getView();
		View chart = ((ViewGroup) tab.findViewById(R.id.layout_chart)).getChildAt(0);
		// Arguments are down time, event time, action, x, y = 10 and meta state.
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
		return main.findViewById(R.id.linevalue);
	}

	@Test
	public void recreatedActivityTabMarksTheTouchedHour() {
		startWithHistory();
		click(R.id.radio_activity);
		// a configuration change: the tabs come back before the new window is laid out
		main = controller.recreate().get();
		TestHost.idle();
		click(R.id.radio_activity);
		// The marker on the recreated tab shows hour 9's burn of 32.55 and its time.
		assertEquals("32.55 09:00", touchHour9(MotionEvent.ACTION_MOVE).getContentDescription());
	}

	@Test
	public void activityViewsDaysAndMarker() {
		startWithHistory();
		click(R.id.radio_activity);
		click(R.id.radio_step);
		assertEquals("1314", text(R.id.text_big_circle_value));
		assertEquals("2", text(R.id.text_small_circle_1_value));

		assertEquals("1000 09:00", touchHour9(MotionEvent.ACTION_MOVE).getContentDescription());
		// Lifting the finger clears the marker's description.
		assertEquals(null, touchHour9(MotionEvent.ACTION_UP).getContentDescription());

		click(R.id.radio_burn);
		// 45.11 of the burn goal of 100 shows as 45%, and the value itself is shown to one
		// decimal.
		assertEquals("45%", text(R.id.text_big_circle_value));
		assertEquals("45.1", text(R.id.text_small_circle_1_value));

		click(R.id.radio_sleep);
		assertEquals("2h", text(R.id.text_big_circle_value));
		// One light hour (grade 3) and one deep hour (grade 7) today.
		assertEquals("1", text(R.id.text_small_circle_1_value));
		assertEquals("1", text(R.id.text_small_circle_2_value));

		// Moves back to yesterday: one sleep hour (grade 8) and 400 steps.
		click(R.id.button_date_left);
		assertEquals("1h", text(R.id.text_big_circle_value));
		click(R.id.radio_step);
		assertEquals("400", text(R.id.text_big_circle_value));
	}
}
