/*
 * A bound Android service that keeps one classic Bluetooth RFCOMM link to a device. It opens the
 * link and reads from it on background threads and reports progress as broadcast intents. A caller
 * binds through LocalBinder, calls connect(), waits for ACTION_GATT_CONNECTED and then calls
 * OpenRead(), which starts the reader. The reader splits incoming text into bracketed messages and
 * broadcasts each one under KEY_RECEIVE_DATA. The send_ and write_ methods write ParserHelper
 * command bytes to the same socket field, so they rely on connect having set it. socket, os, the
 * static is and mConnectionState are shared between caller and worker threads with no locking.
 */
package com.selmemex.max.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.selmemex.max.helper.ParserHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class MaxBLEService extends Service {
	private String TAG = "EnergiBLEService";

	public static final String ACTION_OPEN_READ = "ACTION_OPEN_READ";
	public static final String ACTION_DEVICE_FOUND = "com.selmemex.max.bluetooth.le.ACTION_DEVICE_FOUND";
	public static final String ACTION_READ_REMOVE_RSSI = "com.selmemex.max.bluetooth.le.READ_REMOVE_RSSI";
	public final static String ACTION_GATT_CONNECTED = "com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_CONNECTED_FAIL = "com.selmemex.max.bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
	public final static String ACTION_GATT_DISCONNECTED = "com.selmemex.max.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.selmemex.max.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.selmemex.max.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String ACTION_RECEIVE_DATA = "com.selmemex.energi.bluetooth.le.ACTION_RECEIVE_DATA";
	public final static String ACTION_WRITE_DESCRIPTOR = "com.selmemex.max.bluetooth.le.WRITE_DESCRIPTOR";

	public final static String KEY_RECEIVE_DATA = "com.selmemex.max.le.UPADTEDATA";
	public final static String KEY_RSSI_VALUE = "KEY_RSSI_VALUE";

	private ReadThread readThread = null;
	private clientThread clientThread = null;

	/**
	 * Static, so it is shared by every instance. ReadThread.cancel() sets it to null, and the
	 * reader's catch compares it with its own stream to decide whether it still owns the link.
	 */
	private static InputStream is = null;

	private BluetoothSocket socket = null;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;

	/**
	 * The standard Serial Port Profile service UUID, used when creating the RFCOMM socket.
	 */
	private final String SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	UUID uuid = UUID.fromString(SPP_UUID);

	public String getDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Returns the value just stored, so callers write mConnectionState = setConnectionState(x) and
	 * the field ends up holding x either way.
	 */
	public int setConnectionState(int connectionState) {
		this.mConnectionState = connectionState;
		return this.mConnectionState;
	}

	OutputStream os = null;

	public int getConnectionState() {
		return this.mConnectionState;
	}

	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	private class ReadThread extends Thread {

		public ReadThread() {
		}

		@Override
		public void run() {
			// Only the c bytes of each read are copied into data, so bytes left over from an
			// earlier, longer read never reach the parser.
			byte[] buffer = new byte[1024];

			String tmp_str1 = null;
			String tmp_str2 = null;
			String tmp_str = null;

			// Both streams come from the socket that clientThread connected, and ACTION_OPEN_READ
			// is sent once they are obtained. If this fails, the error is only printed and the
			// loop below uses whatever is then holds.
			try {
				is = socket.getInputStream();
				os = socket.getOutputStream();
				Intent i = new Intent();
				i.setAction(ACTION_OPEN_READ);
				MaxBLEService.this.sendBroadcast(i);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// The loop reads through its own reference, since cancel() drops the shared one.
			InputStream input = is;
			try {
				// The loop has no exit condition; it ends only when a read throws, for example
				// when disconnect() closes the socket. A read returning zero or fewer bytes is
				// ignored.
				while (true) {
					int c = input.read(buffer);
					if (c > 0) {
						byte[] data = new byte[c];
						for (int i = 0; i < c; i++)
							data[i] = buffer[i];
						// Decoded with the platform default charset. A read may end one message
						// and begin the next, so each piece up to a ']' is taken on its own.
						for (String string : new String(data).split("(?<=\\])")) {
							// A piece holding both brackets is taken as one complete message and
							// broadcast as it is.
							if (string.contains("[") && string.contains("]")) {
								broadcastUpdate(ACTION_RECEIVE_DATA,
										KEY_RECEIVE_DATA, string);
							} else {
								// A message split over reads: keep the opening part, with any
								// middle part added to it, and the closing part
								if (!string.contains("]")) {
									// Trace: a read gives "[12,3", which has no ']', so tmp_str1
									// becomes "[12,3". The next read gives "4]", so tmp_str2
									// becomes "4]" and "[12,34]" is broadcast. A middle piece with
									// neither bracket is appended to tmp_str1, and a new '[' piece
									// replaces it.
									tmp_str1 = string.contains("[") || tmp_str1 == null ? string : tmp_str1 + string;
								} else if (!string.contains("[")) {
									tmp_str2 = string;
								}

								// A null part joins as the text "null", so "[12,3" alone gives
								// "[12,3null", which has no ']' and is not sent. The three parts
								// are reset only after a send.
								tmp_str = tmp_str1 + tmp_str2;
								if (tmp_str.contains("[") && tmp_str.contains("]")) {
									broadcastUpdate(ACTION_RECEIVE_DATA,
											KEY_RECEIVE_DATA, tmp_str);
									tmp_str1 = null;
									tmp_str2 = null;
									tmp_str = null;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				try {
					// Only while the shared stream is still this thread's: not cancelled by
					// disconnect() nor taken by a later connection. The band has gone, so the
					// link is shut down and reported as disconnected.
					if (is != null && is == input) {
						input.close();
						disconnect();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Only drops the shared stream reference; it does not close the stream or unblock a
		 * pending read, which ends when disconnect() closes the socket.
		 */
		public void cancel() {
			if (is != null) {
				is = null;
			}
		}
	}

	/**
	 * Each send_ and write_ method follows the same pattern: build the bytes with ParserHelper,
	 * take os again from the current socket, then write. An IOException is printed and not passed
	 * on, so the caller is not told the write failed.
	 */
	public void send_setting_command(final Context context) {
		byte[] send_setting = ParserHelper.getSettingValue(context);
		try {
			os = socket.getOutputStream();
			os.write(send_setting);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void send_activity_request_command(
			final int current_SN_activity_request) {

		byte[] send_activity_request = ParserHelper
				.getActivityRequestValue(current_SN_activity_request);
		try {
			os = socket.getOutputStream();
			os.write(send_activity_request);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void send_sleep_request_command(final Context context,
			final int current_SN_sleep_request) {

		byte[] sleep_request_value = ParserHelper
				.getSleepRequestValue(current_SN_sleep_request);
		try {
			os = socket.getOutputStream();
			os.write(sleep_request_value);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void send_language_setting_command(final Context context) {

		byte[] language_request_value = ParserHelper
				.getLanguageRequestValue(context);
		try {
			os = socket.getOutputStream();
			os.write(language_request_value);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void write_call_reminder(String callName, final int status) {

		byte[] value = ParserHelper.getCallValue(callName, status);
		try {
			os = socket.getOutputStream();
			os.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void write_sms_reminder(String smsName) {

		byte[] value = ParserHelper.getSMSValue(smsName);
		try {
			os = socket.getOutputStream();
			os.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void broadcastUpdate(final String action, final String key,
			final String value) {
		final Intent intent = new Intent(action);
		intent.putExtra(key, value);
		sendBroadcast(intent);
	}

	/**
	 * Gives clients in the same process a direct reference to this service, through which they
	 * call connect, OpenRead and the send methods.
	 */
	public class LocalBinder extends Binder {
		public MaxBLEService getService() {
			return MaxBLEService.this;
		}
	}

	/**
	 * Called from onCreate. Returns false only when the platform reports no Bluetooth adapter;
	 * connect() and scan() each check the adapter again.
	 */
	public boolean initialize() {

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}

		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}

		return true;
	}

	/**
	 * Runs the blocking connect off the caller's thread and reports the result as
	 * ACTION_GATT_CONNECTED, with the device attached, or as ACTION_GATT_CONNECTED_FAIL.
	 */
	private class clientThread extends Thread {

		private BluetoothDevice device = null;

		public clientThread(BluetoothDevice device) {

			this.device = device;
		}

		@Override
		public void run() {
			String address = device.getAddress();
			Log.i(TAG, "address in clientThread" + address);

			if (device == null) {

				Log.w(TAG, "Device not found.  Unable to connect.");
			} else {
				try {
					// Stored in the shared socket field, which OpenRead, the send methods and
					// shutdownClient all use.
					socket = device
							.createRfcommSocketToServiceRecord(uuid);
					if (socket != null) {
						System.out.println("connecting...");

						// Blocks until the link is up or throws. On a throw, the catch below
						// closes the socket, broadcasts the failure and marks the state
						// disconnected.
						socket.connect();
						mConnectionState = setConnectionState(STATE_CONNECTED);
						Log.d("connect", "connect succesed");
						Intent i = new Intent();
						i.setAction(ACTION_GATT_CONNECTED);
						i.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
						sendBroadcast(i);

					} else {
						System.out.println("connect fail");
						Intent i = new Intent();
						i.setAction(ACTION_GATT_CONNECTED_FAIL);
						sendBroadcast(i);
						socket.close();
						mConnectionState = setConnectionState(STATE_DISCONNECTED);

					}
				} catch (IOException e) {
					try {
						Log.w(TAG, "e " + e.toString());
						if (socket != null) {
							socket.close();
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e("close", "close fail", e1);

					}

					Intent i = new Intent();
					i.setAction(ACTION_GATT_CONNECTED_FAIL);
					sendBroadcast(i);
					mConnectionState = setConnectionState(STATE_DISCONNECTED);

					Log.e("connect", "connect fail", e);

				}
			}
		}

	}

	/**
	 * Returns true as soon as the worker thread starts. The actual outcome arrives later as a
	 * broadcast, so true does not mean connected.
	 */
	public boolean connect(final BluetoothDevice device, final boolean autoConnect) {

		if (mBluetoothAdapter == null || device == null) {
			Log.w(TAG,
					"BluetoothAdapter not initialized or unspecified device.");
			return false;
		}

		clientThread = new clientThread(device);
		clientThread.start();

		return true;

	}

	/**
	 * Does nothing until a socket exists. Each call starts a new ReadThread and overwrites the
	 * readThread reference.
	 */
	public void OpenRead() {

		if (socket != null) {
			readThread = new ReadThread();
			readThread.start();
		}
	}

	public void disconnect() {

		shutdownClient();
	}

	/**
	 * Runs on its own thread and returns before the socket is closed; the finally block sends
	 * ACTION_GATT_DISCONNECTED once, even when close throws.
	 */
	private void shutdownClient() {

		// Steps in order: drop os; cancel the reader, which sets is to null; then close the
		// socket. Closing makes the reader's blocked read throw. Because is is already null, the
		// reader's catch skips its own disconnect(), so teardown runs only once. If socket is
		// already null, nothing is broadcast and the state is left as it is.
		new Thread() {
			public void run() {
				if (os != null) {
					os = null;
				}
				if (readThread != null) {
					readThread.cancel();
					readThread.interrupt();
				}
				if (clientThread != null) {
					clientThread.interrupt();
					clientThread = null;
				}
				if (socket != null) {
					try {

						socket.close();
						socket = null;
					} catch (Exception e) {
						Log.w(TAG, e.toString());
					} finally {
						socket = null;
						Intent i = new Intent();
						i.setAction(ACTION_GATT_DISCONNECTED);
						sendBroadcast(i);
						mConnectionState = setConnectionState(STATE_DISCONNECTED);

					}
				}
			};
		}.start();
		System.out.println("finish 000");
	}

	/**
	 * Closes the streams synchronously when the client unbinds. It sends no broadcast and does not
	 * change mConnectionState. If socket.close throws, the field keeps its old value.
	 */
	public void close() {

		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When starting, any discovery already under way is cancelled first so that a fresh one
	 * begins. The platform delivers found devices as its own broadcasts, not through this class.
	 */
	public void scan(boolean isScan) {
		if (mBluetoothAdapter != null) {
			if (isScan) {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				mBluetoothAdapter.startDiscovery();
				Log.i(TAG, "start Discovery ");
			} else {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
				}
				Log.i(TAG, "cancle Discovery ");
			}
		} else {
			Log.i(TAG, "bluetoothadapter is null");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Created once with the service, so every onBind returns the same LocalBinder.
	 */
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		initialize();
	}
}
