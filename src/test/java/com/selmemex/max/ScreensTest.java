/*
 * Robolectric tests that walk MainActivity's pages after a first start. The @Before step binds the
 * service, checks the splash views and skips into MainActivity, so every test begins on the
 * profile page. The helpers click a view and drain the main looper, read a TextView, check a
 * tagged fragment's view, and drag a wheel by touch events.
 */
package com.selmemex.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.mibevik.wristband.R;
import com.selmemex.max.global.Global;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.splash.BluetoothActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens from the app's start; the wheels turn and write their choice. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private MainActivity main;

	@Before
	public void start() {
		TestHost.bindService();
		BluetoothActivity splash = TestHost.startSplash().get();
		assertTrue(splash.findViewById(R.id.image_circle).isShown());
		assertTrue(splash.findViewById(R.id.progress_goal).isShown());
		main = TestHost.skipToMain(splash).get();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		TestHost.idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean shown(String tag) {
		Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
		// A page counts as shown only when its fragment is found by tag and its view is on screen.
		return page != null && page.getView().isShown();
	}

	/** A finger drags the wheel by a number of items: up for the next ones, down for earlier ones. */
	private void turn(int id, int items) {
		View wheel = main.findViewById(id);
		float x = wheel.getWidth() / 2F, y = wheel.getHeight() / 2F;
		// the wheel shows three items over its height; the drag scrolls once past the touch slop
		float dy = -items * wheel.getHeight() / 3F;
		float slop = Math.signum(dy) * (ViewConfiguration.get(main).getScaledTouchSlop() + 1);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Eleven moves spread the drag over 200 ms, and the up event lands at the final offset at
		// 600 ms.
		for (int i = 0; i <= 10; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + slop + dy * i / 10, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y + slop + dy, 0));
		TestHost.idle();
	}

	@Test
	public void everyPageOpensAndGoesBack() {
		// first start shows the profile page
		assertTrue(shown("FRAGMENT_SETTINGS_PROFILE"));
		click(R.id.radio_progress);
		assertTrue(shown("FRAGMENT_PROGRESS"));
		click(R.id.radio_activity);
		assertTrue(shown("FRAGMENT_ACTIVITY"));
		assertFalse(shown("FRAGMENT_PROGRESS"));
		click(R.id.radio_settings);
		click(R.id.text_settings);
		assertTrue(shown("FRAGMENT_SETTINGS"));
		assertFalse(shown("FRAGMENT_SETTINGS_PROFILE"));

		// Each settings entry pairs by index with the tag suffix its page is added under. Back
		// must bring FRAGMENT_SETTINGS back before the next entry is clicked.
		int[] items = { R.id.layout_profile, R.id.layout_goal, R.id.layout_alarm, R.id.layout_remind_function,
				R.id.layout_reminder, R.id.layout_about_us, R.id.image_lost_mode };
		String[] pages = { "PROFILE", "GOAL", "ALARM", "REMIND_FUNCTION", "REMINDER", "ABOUT_US", "LOST_MODE" };
		for (int i = 0; i < items.length; i++) {
			click(items[i]);
			assertTrue(pages[i], shown("FRAGMENT_SETTINGS_" + pages[i]));
			assertFalse(pages[i], shown("FRAGMENT_SETTINGS"));
			click(R.id.button_back);
			assertTrue(pages[i], shown("FRAGMENT_SETTINGS"));
		}
	}

	@Test
	public void wheelsWriteTheChoiceIntoTheTexts() {
		// profile: day begins 09:00 turned to 10:00
		assertEquals("09:00", text(R.id.text_date_time_begin));
		click(R.id.text_date_time_begin);
		assertTrue(main.findViewById(R.id.layout_wheel_time).isShown());
		turn(R.id.wheel_hour, 1);
		click(R.id.button_two_wheel_commit);
		assertFalse(main.findViewById(R.id.layout_wheel_time).isShown());
		assertEquals("10:00", text(R.id.text_date_time_begin));

		// language: English turned back to the first language
		assertEquals("English", text(R.id.text_language));
		click(R.id.layout_language);
		// A drag of -1 goes to the previous item, so the check below holds only if English comes
		// right after the first entry of Global.ARRAY_LANGUAGE.
		turn(R.id.wheel_wheel, -1);
		click(R.id.button_one_wheel_commit);
		assertEquals(Global.ARRAY_LANGUAGE[0], text(R.id.text_language));

		// alarm: the second alarm's minute moved on by two
		click(R.id.radio_progress);
		click(R.id.radio_settings);
		click(R.id.text_settings);
		click(R.id.layout_alarm);
		String time = text(R.id.text_time_1);
		click(R.id.text_time_1);
		turn(R.id.wheel_minute, 2);
		click(R.id.button_two_wheel_commit);
		// The time is read as HH:MM, where the characters from index 3 are the minute. Two steps
		// add 2, wrapping at 60, and the hour stays the same: 07:58 is expected to become "07:"
		// followed by df_1's form of 0.
		int minute = Integer.parseInt(time.substring(3));
		assertEquals(time.substring(0, 3) + Global.df_1.format((minute + 2) % 60), text(R.id.text_time_1));
	}
}
