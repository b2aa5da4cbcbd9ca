package com.selmemex.max.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.widget.ToggleButton;

import com.mibevik.wristband.R;
import com.selmemex.max.TestHost;
import com.selmemex.max.band.BandStandIn;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Calendar yesterday = CalendarHelper.getYesterday(CalendarHelper.getToday());
	/**
	 * Formatted with Locale.US so the date keeps ASCII digits.
	 */
	private final String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(yesterday.getTime());
	private final Calendar today = CalendarHelper.getToday();

	/** Three activity records and one sleep record; the rest are empty ([ERROR@5]). */
	private BandStandIn band() {
		// Records 0 and 3 are yesterday, record 1 is today, and sleep record 1 is yesterday.
		return new BandStandIn()
				.activity(0, day, "0900,0930,800,100;0930,0959,100,0")
				// another day whose first hour is record 0's last
				.activity(1, new SimpleDateFormat("yyyyMMdd", Locale.US).format(today.getTime()),
						"0900,0959,300,0")
				.activity(3, day, "1400,1459,2000,500")
				.sleep(1, day, "01:00-05:00", "0100,0159,7;0200,0259,3");
	}

	private void found(BluetoothDevice device) {
		Intent intent = new Intent(BluetoothDevice.ACTION_FOUND);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		context.sendBroadcast(intent);
	}

	private HistoryHour storedHour(int hour) {
		Calendar cal = (Calendar) yesterday.clone();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		// Reads profile 1's stored hour at the given hour of yesterday.
		return DatabaseProvider.queryHistoryHour(context, 1, cal);
	}

	private boolean toastIs(int id) {
		return context.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	/** A band that stalls on record 3 makes the sync time out; then the app has let it go. */
	private void timeOutThenAnswerAgain(BandStandIn band) throws IOException {
		// Allows up to 10000 ms for the timeout toast, then checks that record 3 was indeed asked
		// for.
		assertTrue(TestHost.idleUntil(() -> toastIs(R.string.sync_timeout), 10000));
		assertTrue(band.received().contains("[B0@3]"));
		assertTrue(TestHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> MaxBLEService.ACTION_GATT_DISCONNECTED.equals(i.getAction())), 3000));
		band.stallOn(null).start();
	}

	/** The commands of the last sync, from its settings frame on. */
	private static List<String> lastSync(BandStandIn band) {
		List<String> sent = band.received();
		int first = 0;
		// Keeps the last settings frame's index, so commands from the timed-out sync are skipped;
		// with none found it starts at 0.
		for (int i = 0; i < sent.size(); i++) {
			if (sent.get(i).startsWith("[A0@")) {
				first = i;
			}
		}
		return sent.subList(first, sent.size());
	}

	@Test
	public void splashSyncStoresTheBandsRecords() throws IOException {
		TestHost.bindService();
		BandStandIn band = band().stallOn("[B0@3]").start();
		BluetoothActivity splash = TestHost.startSplash().get();
		splash.findViewById(R.id.image_circle).performClick();
		found(band.device());
		// the sync after a timeout asks for every record again
		timeOutThenAnswerAgain(band);
		splash.findViewById(R.id.image_circle).performClick();
		found(band.device());
		assertTrue(TestHost.idleUntil(() -> toastIs(R.string.sync_finished), 10000));

		List<String> expected = new ArrayList<String>();
		for (String kind : new String[] { "B0", "C0" }) {
			for (int n = 0; n <= 6; n++) {
				expected.add("[" + kind + "@" + n + "]");
			}
		}
		List<String> sent = lastSync(band);
		// Index 0 is the settings frame, 1 is [D0@0], and the 14 record requests follow.
		assertEquals("[D0@0]", sent.get(1));
		assertEquals(expected, sent.subList(2, sent.size()));
		// Hour 9 of yesterday totals 800 + 100 + 100 + 0 = 1000.
		assertEquals(1000, storedHour(9).getStep());
		// The default body's burn for 1000 steps, 32.55.
		assertEquals(32.55, storedHour(9).getBurn(), 0.001);
		// 2000 + 500 from record 3.
		assertEquals(2500, storedHour(14).getStep());
		today.set(Calendar.HOUR_OF_DAY, 9);
		// Today's hour 9 from record 1 is kept apart from yesterday's: 300.
		assertEquals(300, DatabaseProvider.queryHistoryHour(context, 1, today).getStep());
		assertEquals(7, storedHour(1).getSleepGrade());
		assertEquals(3, storedHour(2).getSleepGrade());
	}

	@Test
	public void splashReportsConnectFailureAndMissingBand() throws IOException {
		TestHost.bindService();
		BandStandIn band = band();
		// a closed socket cannot connect
		band.device().createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		BluetoothActivity splash = TestHost.startSplash().get();
		splash.findViewById(R.id.image_circle).performClick();
		found(band.device());
		assertTrue(TestHost.idleUntil(() -> toastIs(R.string.connect_fail), 5000));

		splash.findViewById(R.id.image_circle).performClick();
		// The second tap has no ACTION_FOUND to answer it, so the scan ends in the no-device
		// toast.
		assertTrue(TestHost.idleUntil(() -> toastIs(R.string.Do_not_find_any_device), 9000));
	}

	@Test
	public void settingsSyncKeepsTheBandAndClearsAnotherBandsData() throws IOException {
		Calendar old = CalendarHelper.getDateBeforeYesterday(CalendarHelper.getToday());
		HistoryHour oldHour = new HistoryHour();
		oldHour.setDate(old);
		oldHour.setStep(500);
		// A day-before-yesterday hour for profile 1 that the sync must clear.
		BluetoothActivity.saveHistoryHour(context, Arrays.asList(oldHour), 1);
		context.getSharedPreferences("KEY_WRISTBAND", 0).edit()
				.putString("KEY_DEVICE_ADDRESS", "00:00:00:00:00:01").commit();

		TestHost.bindService();
		BandStandIn band = band().stallOn("[B0@3]").start();
		MainActivity main = TestHost.startMain().get();
		main.findViewById(R.id.radio_settings).performClick();
		TestHost.idle();
		// a short reply while no sync runs
		context.sendBroadcast(new Intent(MaxBLEService.ACTION_RECEIVE_DATA).putExtra(MaxBLEService.KEY_RECEIVE_DATA, "[]"));
		TestHost.idle();
		ToggleButton bluetooth = (ToggleButton) main.findViewById(R.id.button_bluetooth_switch);
		bluetooth.setChecked(true);
		found(band.device());
		// the sync after a timeout asks for every record again
		timeOutThenAnswerAgain(band);
		// the disconnect, delivered, turns the switch off; turned on before it, it would be undone
		assertTrue(TestHost.idleUntil(() -> !bluetooth.isChecked(), 3000));
		bluetooth.setChecked(true);
		found(band.device());
		assertTrue(TestHost.idleUntil(() -> toastIs(R.string.sync_finished), 10000));

		// 2 + 7 + 7 commands; the retry starts again at [B0@0].
		assertEquals(16, lastSync(band).size());
		assertEquals("[B0@0]", lastSync(band).get(2));
		assertEquals(BandStandIn.ADDRESS,
				context.getSharedPreferences("KEY_WRISTBAND", 0).getString("KEY_DEVICE_ADDRESS", null));
		// The other band's hour is gone and this band's hours are stored.
		assertNull(DatabaseProvider.queryHistoryHour(context, 1, old));
		assertEquals(1000, storedHour(9).getStep());
		assertEquals(7, storedHour(1).getSleepGrade());
	}

	@Test
	public void settingsLeftWhileScanningStaysQuiet() throws InterruptedException {
		TestHost.bindService();
		ActivityController<MainActivity> main = TestHost.startMain();
		main.get().findViewById(R.id.radio_settings).performClick();
		TestHost.idle();
		((ToggleButton) main.get().findViewById(R.id.button_bluetooth_switch)).setChecked(true);
		// The activity is destroyed while its scan runs.
		main.pause().stop().destroy();
		// past the 6 s scan, with no band found
		Thread.sleep(6500);
		TestHost.idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parsersOnTheBandsFrames() {
		List<HistoryHour> hours = ParserHelper.parseActivity(context,
				("B1@0@" + day + "@0900,0930,800,100;0930,0959,100,0").split("@"));
		// The last parsed hour holds the 1000 steps that the sync stores for hour 9.
		assertEquals(1000, hours.get(hours.size() - 1).getStep());
		// This sleep frame, with a "C01" header and these fields, yields no hours.
		assertEquals(0, ParserHelper.parseSleep(context,
				("C01@0@" + day + "@0100@0100,0159,7").split("@")).size());
	}
}
