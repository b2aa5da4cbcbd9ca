package com.selmemex.max.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.selmemex.max.TestHost;
import com.selmemex.max.band.BandStandIn;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the service makes of the band's bytes, read by read. */
@RunWith(RobolectricTestRunner.class)
public class MaxBLEServiceTest {

	private MaxBLEService service;
	private BluetoothSocket socket;

	private void connect() throws Exception {
		service = TestHost.bindService();
		BandStandIn band = new BandStandIn();
		service.connect(band.device(), false);
		assertTrue(TestHost.idleUntil(() -> service.getConnectionState() == MaxBLEService.STATE_CONNECTED, 3000));
		service.OpenRead();
		// Writes to this socket's feeder are what the service reads, as the tests below rely on.
		socket = band.device().createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/** Each text reaches the service as one read. */
	private void feed(String... reads) throws Exception {
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		InputStream appSide = socket.getInputStream();
		for (String read : reads) {
			feeder.write(read.getBytes());
			feeder.flush();
			// Waits until the service has taken every byte, so the next write arrives as a
			// separate read instead of merging with this one.
			while (appSide.available() > 0) {
				Thread.sleep(2);
			}
		}
	}

	private List<String> broadcast(String action) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(intent.getAction())) {
				values.add(intent.getStringExtra(MaxBLEService.KEY_RECEIVE_DATA));
			}
		}
		return values;
	}

	@Test
	public void repliesSplitOverReadsOrSharingOneAreBroadcastWhole() throws Exception {
		connect();
		// Five reads: the first three make one reply, the fourth holds two whole replies and the
		// start of a third, and the fifth finishes it.
		feed("[B1@0", "@2026", "1216]", "[A1][D1][E", "1]");
		List<String> expected = Arrays.asList("[B1@0@20261216]", "[A1]", "[D1]", "[E1]");
		// Waits for at least four, then the exact comparison also catches any extra or broken
		// pieces.
		assertTrue(TestHost.idleUntil(() -> broadcast(MaxBLEService.ACTION_RECEIVE_DATA).size() >= 4, 3000));
		assertEquals(expected, broadcast(MaxBLEService.ACTION_RECEIVE_DATA));
	}

	@Test
	public void aBandThatGoesAwayIsReportedDisconnected() throws Exception {
		connect();
		// the band's side of the link ends after one reply
		Thread band = new Thread(() -> {
			try {
				feed("[A1]");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		band.start();
		// Joined so the feeding is over before the wait starts.
		band.join();
		assertTrue(TestHost.idleUntil(() -> service.getConnectionState() == MaxBLEService.STATE_DISCONNECTED
				&& !broadcast(MaxBLEService.ACTION_GATT_DISCONNECTED).isEmpty(), 5000));
	}
}
