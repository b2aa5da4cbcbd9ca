/*
 * A plain stand-in for the wristband (a device, not rebuilt here). It holds the activity and sleep
 * records its caller gives it, reads the app's bracketed commands from Robolectric's shared RFCOMM
 * socket, keeps them for the caller, and answers each through the socket's input feeder, but the
 * one it is told to stall on.
 */
package com.selmemex.max.band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.selmemex.max.global.Global;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class BandStandIn {

	public static final String ADDRESS = "00:11:22:AA:BB:CC";

	private final Map<Integer, String> activity = new HashMap<Integer, String>();
	private final Map<Integer, String> sleep = new HashMap<Integer, String>();
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private BluetoothDevice device;
	private volatile String stalled;

	/** Record n: entries "HHmm,HHmm,walk,run;..." of the day yyyyMMdd. */
	public BandStandIn activity(int n, String day, String entries) {
		activity.put(n, day + "@" + entries);
		return this;
	}

	/** Record n: window "HH:mm-HH:mm" and entries "HHmm,HHmm,score;..." of the day yyyyMMdd. */
	public BandStandIn sleep(int n, String day, String window, String entries) {
		sleep.put(n, day + "@" + window + "@" + entries);
		return this;
	}

	/** The band as discovery reports it: named Global.DEVICE_NAME. */
	public BluetoothDevice device() {
		if (device == null) {
			device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
			shadowOf(device).setName(Global.DEVICE_NAME);
		}
		return device;
	}

	/** The commands received so far, each as "[..]". */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** Leaves this command unanswered, as a band that stalls; null answers every command again. */
	public BandStandIn stallOn(String command) {
		stalled = command;
		return this;
	}

	/** Starts answering on a new shared socket, the one that the app will connect next. */
	public BandStandIn start() throws IOException {
		ShadowBluetoothDevice.reset();
		final BluetoothSocket socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				serve(socket);
			}
		}, "band");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	private void serve(BluetoothSocket socket) {
		InputStream commands = shadowOf(socket).getOutputStreamSink();
		OutputStream replies = shadowOf(socket).getInputStreamFeeder();
		StringBuilder frame = new StringBuilder();
		boolean connected = false;
		try {
			// Polls, since the app never flushes; ends once the app has closed its socket.
			while (!connected || socket.isConnected()) {
				connected |= socket.isConnected();
				if (commands.available() == 0) {
					Thread.sleep(2);
					continue;
				}
				int c = commands.read();
				if (c == '[') {
					frame.setLength(0);
				}
				frame.append((char) c);
				if (c == ']') {
					String command = frame.toString();
					received.add(command);
					if (command.equals(stalled)) {
						continue;
					}
					replies.write(answer(command).getBytes());
					replies.flush();
					// The app takes one read as one reply: the next waits until this one is read.
					InputStream appSide = socket.getInputStream();
					while (appSide.available() > 0 && socket.isConnected()) {
						Thread.sleep(2);
					}
				}
			}
		} catch (IOException e) {
			// the app's end of the pipe is gone
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private String answer(String command) {
		String[] parts = command.substring(1, command.length() - 1).split("@");
		String head = parts[0];
		if (head.equals("B0") || head.equals("C0")) {
			int n = Integer.parseInt(parts[1]);
			String record = (head.equals("B0") ? activity : sleep).get(n);
			if (record == null) {
				return "[ERROR@5]";
			}
			return "[" + (head.equals("B0") ? "B1" : "C01") + "@" + n + "@" + record + "]";
		}
		return "[" + head.charAt(0) + "1]";
	}
}
