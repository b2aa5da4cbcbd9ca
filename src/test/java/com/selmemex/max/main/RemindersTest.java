package com.selmemex.max.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ToggleButton;

import com.mibevik.wristband.R;
import com.selmemex.max.TestHost;
import com.selmemex.max.band.BandStandIn;
import com.selmemex.max.service.MaxBLEService;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * E0 frame sent while ringing: 0 for ringing, then 11, the digit count of 13800138000, which
	 * is the number below without "+86" and separators.
	 */
	private final String ringing = "[E0@0@11@13800138000]";

	/** Saves the call and SMS toggles on the remind-function page, then leaves Settings. */
	private MainActivity startWithRemind(boolean call, boolean sms) {
		// Every click is followed by idle so the fragment transaction runs before the next
		// findViewById.
		MainActivity main = TestHost.startMain().get();
		main.findViewById(R.id.radio_settings).performClick();
		TestHost.idle();
		main.findViewById(R.id.layout_remind_function).performClick();
		TestHost.idle();
		((ToggleButton) main.findViewById(R.id.button_call_switch)).setChecked(call);
		((ToggleButton) main.findViewById(R.id.button_message_switch)).setChecked(sms);
		main.findViewById(R.id.button_save).performClick();
		TestHost.idle();
		// Going back to Progress closes the remind page, so events arrive with no settings page
		// open.
		main.findViewById(R.id.radio_progress).performClick();
		TestHost.idle();
		return main;
	}

	private BandStandIn connectBand(MaxBLEService service) throws IOException {
		BandStandIn band = new BandStandIn().start();
		service.connect(band.device(), false);
		// Waits up to 3000 ms for connection state 2 and fails the test otherwise; OpenRead is
		// called only after that.
		assertTrue(TestHost.idleUntil(() -> service.getConnectionState() == 2, 3000));
		service.OpenRead();
		return band;
	}

	private void ringThenHangUp() {
		TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+86 138-0013-8000");
		TestHost.idle();
		// Hanging up sends the second frame, with 1 where ringing had 0.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		TestHost.idle();
	}

	/** An SMS-DELIVER PDU from 10086, as the host delivers it. */
	private void receiveSms() {
		byte[] pdu = { 0x00, 0x04, 0x05, (byte) 0x81, 0x01, (byte) 0x80, (byte) 0xF6, 0x00, 0x00,
				0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00, 0x02, (byte) 0xE8, 0x34 };
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu });
		// The format extra tells the platform's SmsMessage how the PDU is encoded.
		intent.putExtra("format", "3gpp");
		context.sendBroadcast(intent);
		TestHost.idle();
	}

	@Test
	public void callAndSmsReachTheBand() throws IOException {
		MaxBLEService service = TestHost.bindService();
		startWithRemind(true, true);
		BandStandIn band = connectBand(service);

		ringThenHangUp();
		receiveSms();
		// Waits for exactly three frames: ring, hang-up and SMS, in that order.
		assertTrue(TestHost.idleUntil(() -> band.received().size() == 3, 3000));
		// In the SMS frame, 5 is the length of the sender 10086.
		assertEquals(java.util.Arrays.asList(ringing, "[E0@1@11@13800138000]", "[F0@5@10086]"),
				band.received());
	}

	@Test
	public void remindersOffSendNothing() throws Exception {
		MaxBLEService service = TestHost.bindService();
		startWithRemind(false, false);
		BandStandIn band = connectBand(service);

		ringThenHangUp();
		receiveSms();
		// When nothing should be sent there is no event to wait for, so a fixed pause gives the
		// service time before checking.
		Thread.sleep(300);
		assertEquals(Collections.emptyList(), band.received());
	}

	@Test
	public void ringWithoutBandAsksToConnect() {
		// The service is bound but no band is connected, so the ring ends in the connect-first
		// toast.
		TestHost.bindService();
		startWithRemind(true, false);
		ringThenHangUp();
		assertEquals(context.getString(R.string.Please_connect_to_your_band_firstly),
				ShadowToast.getTextOfLatestToast());
	}
}
