/*
 * Settings screen for a wristband: it opens the settings sub-screens and runs a Bluetooth scan,
 * connect and record sync with the band through a bound MaxBLEService. Turning the switch on or
 * tapping sync enables the adapter and starts discovery. A found device with the expected name is
 * connected, and the service's connect and open-read broadcasts start the sync. The sync sends
 * settings and language, then asks for activity records and then sleep records by record number;
 * each reply or "invalid record" error advances the request. Timers run on background threads and
 * post numbered messages to myHandler, which does the dialog, toast and switch updates and the
 * final save and disconnect.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.settings.SettingsAboutUsFragment;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsLostModeFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.main.settings.SettingsRemindFunctionFragment;
import com.selmemex.max.main.settings.SettingsReminderFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.splash.MyAsyncTask;
import com.mibevik.wristband.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment {
	/** Tag for log. */
	private static String		TAG				= "SettingsFragment";

	/**
	 * Values of send_state that tell which record type is being requested, so an "invalid record"
	 * error advances the right sequence.
	 */
	private static final int	SEND_ACTIVITY	= 0x01;
	private static final int	SEND_SLEEP		= 0x02;

	/** Fragment manager for main activity. */
	private FragmentManager		fMgr;

	/** Bluetooth service that you must bind and init. */
	private MaxBLEService		mService		= null;

	/** Id of the current profile. */
	private int					profileID		= -1;

	/** A boolean to identity whether the fragment is hidden. */
	private boolean				isHidden		= false;

	/** A timer task for stopping scan. */
	private Timer				timer_stop_scan;

	/** Dialog shows connecting bluetooth information. */
	private ProgressDialog		dialog_connecting;

	/** A map to save nearby devices' signal strength. */
	private Map<String, Integer> deviceMap		= new HashMap<String, Integer>();

	private List<HistoryHour>	historyHourList	= new ArrayList<HistoryHour>();

	/**
	 * Highest record number requested for each type; with 6, records 0 through 6 are asked for,
	 * seven activity and seven sleep requests per sync.
	 */
	private int					sn				= 6;
	/**
	 * Record number of the request in flight; it runs from 0 up to sn and is reset to 0 when a
	 * sequence ends or the sync times out.
	 */
	private int					currentSn		= 0;

	int							connectState	= 0;

	private int					send_state		= 0;

	/**
	 * Armed by initBluetooth_auto for 3 seconds and cancelled once the adapter is known to be on;
	 * if it fires, message 16 reports that Bluetooth is off.
	 */
	private Timer				timer_BLE_timeout;
	/**
	 * Armed once when a sync starts and cancelled by message 14; it is not rearmed per record, so
	 * the whole exchange must finish within 5 seconds or message 15 ends it.
	 */
	private Timer				timer_sync_timeout;

	private ProgressDialog		dialog_sync;

	private boolean				isConnecting	= false;

	/**
	 * While true, received data is parsed as sync replies; it is set only when a sync starts and
	 * cleared when the view is built or destroyed and when most sub-screens open.
	 */
	private boolean				isFragmentSetting	= false;

	private BluetoothAdapter	mBluetoothAdapter	= null;

	private BluetoothSocket		socket				= null;

	/**
	 * Address of the device from the last connect broadcast; used to detect a different band and
	 * saved as the bound device when a sync completes.
	 */
	private String				address				= null;

	/**
	 * Created without a Looper, so it runs on the thread that builds the fragment; timer tasks
	 * post here so UI work does not run on timer threads.
	 */
	private Handler				myHandler			= new Handler() {
														public void handleMessage(android.os.Message msg) {
															switch (msg.what) {
															// Message 11: the 6-second scan window ended with no
															// connection, so the connecting dialog closes and
															// the switch is unchecked.
															case 11:
																timer_stop_scan.cancel();
																Toast.makeText(getActivity(),
																		getActivity().getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
																DialogHelper.hideDialog(dialog_connecting);
																button_bluetooth_switch.setChecked(false);
																isConnecting = false;
																break;
															case 12:
																Toast.makeText(getActivity(), getActivity().getString(R.string.Do_not_find_bounded_device),
																		Toast.LENGTH_SHORT).show();
																DialogHelper.hideDialog(dialog_connecting);
																button_bluetooth_switch.setChecked(false);
																isConnecting = false;
																break;
															// Message 14: every activity and sleep record has
															// been requested, so the collected records go to
															// MyAsyncTask, the device address is saved as bound,
															// the step count is reset and the link is dropped.
															case 14:
																if (timer_sync_timeout != null)
																	timer_sync_timeout.cancel();
																MyAsyncTask my = new MyAsyncTask(getActivity(), historyHourList, profileID, dialog_sync);
																my.execute(null, null, null);
																if (address != null)
																	boundDevice(getActivity(), address);
																ParserHelper.setSteps(0);
																mService.disconnect();
																break;
															// Message 15: the sync did not finish within 5
															// seconds of starting.
															case 15:
																DialogHelper.hideDialog(dialog_sync);
																Toast.makeText(getActivity(), getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
																mService.disconnect();
																isConnecting = false;
																// the next sync asks for the records from the first again
																currentSn = 0;
																break;
															// Message 16: the adapter was still off 3 seconds
															// after initBluetooth_auto ran.
															case 16:
																if (timer_BLE_timeout != null) {
																	timer_BLE_timeout.cancel();
																}
																button_bluetooth_switch.setChecked(false);
																isConnecting = false;
																Toast.makeText(getActivity(), getString(R.string.please_open_bluetooth_in_your_phone), Toast.LENGTH_SHORT).show();
																break;

															default:
																break;
															}
															super.handleMessage(msg);
														}
													};

	/** Handles clicks on the settings items. */
	private View.OnClickListener	myOnClickListener		= new View.OnClickListener() {
																@Override
																public void onClick(View v) {
																	// Layout items open their sub-screens; the sync
																	// button starts a scan.
																	switch (v.getId()) {
																	case R.id.image_title_logo:
																		ActivityFragment.actionClickLogo(getActivity());
																		break;
																	case R.id.layout_profile:
																		actionClickProfile();
																		break;
																	case R.id.layout_goal:
																		actionClickGoal();
																		break;
																	case R.id.layout_alarm:
																		actionClickAlarm();
																		break;
																	case R.id.layout_remind_function:
																		actionClickRemindFunction();
																		break;
																	case R.id.layout_reminder:
																		actionClickReminder();
																		break;
																	case R.id.layout_about_us:
																		actionClickAboutUs();
																		break;
																	// The scan starts here only if the adapter is
																	// already on; otherwise initBluetooth_auto has asked
																	// it to enable, and the STATE_ON broadcast starts
																	// the scan.
																	case R.id.button_sync:
																		mBluetoothAdapter = initBluetooth_auto(getActivity());
																		if (mBluetoothAdapter.isEnabled()) {
																			if (timer_BLE_timeout != null)
																				timer_BLE_timeout.cancel();
																			System.out.println("begin scan");
																			isConnecting = true;
																			beginScanDevice();
																		}
																		break;
																	case R.id.image_lost_mode:
																		actionClickLostMode();
																		break;
																	}
																}
															};

	/** Toggle button for enabling or disabling bluetooth. */
	private ToggleButton			button_bluetooth_switch;

	/** Listener for the bluetooth switch. */
	private CompoundButton.OnCheckedChangeListener	myOnCheckedChangeListener	= new CompoundButton.OnCheckedChangeListener() {
																	@Override
																	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
																		// Checking the switch does the same as the sync
																		// button, but if the adapter is off it asks it to
																		// enable and leaves the scan to the state-change
																		// broadcast.
																		if (isChecked) {
																			mBluetoothAdapter = initBluetooth_auto(getActivity());
																			if (mBluetoothAdapter.isEnabled()) {
																				if (timer_BLE_timeout != null)
																					timer_BLE_timeout.cancel();
																				System.out.println("begin scan");
																				isConnecting = true;
																				beginScanDevice();
																			} else {
																				mBluetoothAdapter.enable();
																			}

																		} else {
																			// Unchecking stops discovery and drops the link.
																			// Handlers elsewhere uncheck the switch on failure,
																			// and this also runs then because setChecked fires
																			// this listener whenever the state changes.
																			System.out.println("00000");
																			isConnecting = false;
																			scan(false);
																			mService.disconnect();
																		}
																	}
																};

	/** Image to indicate that it has been unbound with your device. */
	private ImageView			image_unbound;

	/**
	 * Binding the service and registering the receiver here pair with the unbind and unregister in
	 * onDestroyView.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		initUI(view);
		initServiceConnection();
		initBroadcastReceiver();
		profileID = BluetoothActivity.initProfileID(getActivity());
		return view;
	}

	/** Called when the fragment is hidden or shown. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// The receiver is registered only while the fragment is shown; isHidden records whether it
		// is currently unregistered, so onDestroyView does not unregister it twice.
		super.onHiddenChanged(hidden);
		Log.i(TAG, "hidden " + hidden);
		if (hidden) {
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
			isHidden = true;
		} else if (!hidden) {
			initBroadcastReceiver();
			isHidden = false;
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Stops discovery, disconnects, releases the service and receiver, cancels all three timers
	 * and closes both dialogs.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		isFragmentSetting = false;
		if (mService != null) {
			scan(false);
			mService.disconnect();
		}
		getActivity().unbindService(myServiceConnection);
		if (!isHidden)
			getActivity().unregisterReceiver(myBLEBroadcastReceiver);
		for (Timer timer : new Timer[] { timer_stop_scan, timer_BLE_timeout, timer_sync_timeout }) {
			if (timer != null)
				timer.cancel();
		}
		// Drops messages already posted by timers, so handlers that touch views and the service do
		// not run after the view is gone.
		myHandler.removeCallbacksAndMessages(null);
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.cancelDiscovery();
			mBluetoothAdapter = null;
		}
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	/** Start or stop scanning bluetooth. */
	public void scan(boolean start) {
		// Starting cancels a discovery already in progress first, so each start begins a fresh
		// discovery.
		if (mBluetoothAdapter != null) {
			if (start) {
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

	/**
	 * Always fetches the default adapter again, asks it to enable if it is off and arms the
	 * 3-second Bluetooth-off timeout; callers cancel that timeout once isEnabled is true. Returns
	 * null when the device has no Bluetooth adapter.
	 */
	public BluetoothAdapter initBluetooth_auto(Activity context) {
		mBluetoothAdapter = null;
		if (mBluetoothAdapter == null) {
			System.out.println("chushihua");
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		}
		// Device does not support Bluetooth
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "no Bluetooth ");
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			checkBLEopenTimeout();
		}
		return mBluetoothAdapter;
	}

	/**
	 * Cancelling the previous timer first keeps only one 3-second timeout pending.
	 */
	private void checkBLEopenTimeout() {
		if (timer_BLE_timeout != null) {
			timer_BLE_timeout.cancel();
		}
		timer_BLE_timeout = new Timer();
		timer_BLE_timeout.schedule(new TimerTask() {

			@Override
			public void run() {
				myHandler.sendEmptyMessage(16);
			}
		}, 3000);
	}

	/**
	 * Replies are bracketed, '@'-separated fields whose first field names the command; for example
	 * "[ERROR@5]" becomes {"ERROR", "5"}.
	 */
	private void handleDataReceive(String value) {
		if (isFragmentSetting) {
			System.out.println("value = " + value);
			if (value != null) {
				// B1 carries an activity record and C01 a sleep record; A1, D1, E1 and F1
				// acknowledge commands and are only logged.
				String str[] = value.replace("[", "").replace("]", "").split("@");
				if (str[0].equalsIgnoreCase("B1")) {
					Log.i(TAG, "write activity success*************");
					receiveActivity(str);
				} else if (str[0].equalsIgnoreCase("A1")) {
					Log.i(TAG, "write info success*************");
				} else if (str[0].equalsIgnoreCase("D1")) {
					Log.i(TAG, "write language success*************");
				} else if (str[0].equalsIgnoreCase("C01")) {
					Log.i(TAG, "write sleep success*************");
					receiveSleep(str);
				} else if (str[0].equalsIgnoreCase("E1")) {
					Log.i(TAG, "set call success*************");
				} else if (str[0].equalsIgnoreCase("F1")) {
					Log.i(TAG, "set sms success*************");
				} else if (str[0].equalsIgnoreCase("ERROR")) {
					// ERROR codes 0 to 4 are only logged; code 5 means the requested record is not
					// valid, and it is skipped the same way a received record advances.
					if (str[1].equalsIgnoreCase("0"))
						Log.i(TAG, "数据包没有收完整");
					else if (str[1].equalsIgnoreCase("1"))
						Log.i(TAG, "包头不是规定的包头");
					else if (str[1].equalsIgnoreCase("2"))
						Log.i(TAG, "设定的时间不是有效时间");
					else if (str[1].equalsIgnoreCase("3"))
						Log.i(TAG, "设定的日期不是有效日期");
					else if (str[1].equalsIgnoreCase("4"))
						Log.i(TAG, "请求的记录号不对");
					else if (str[1].equalsIgnoreCase("5")) {
						Log.i(TAG, "请求的第" + currentSn + "条记录不是有效记录");
						System.out.println("state == " + send_state);
						// Example: with send_state SEND_ACTIVITY and currentSn 6, currentSn
						// reaches sn, so it returns to 0, sleep record 0 is requested and the
						// state moves to SEND_SLEEP.
						if (send_state == SEND_ACTIVITY) {
							if (currentSn < sn) {
								currentSn++;
								Log.i(TAG, "send sn:" + currentSn);
								mService.send_activity_request_command(currentSn);
								send_state = SEND_ACTIVITY;
							} else {
								currentSn = 0;
								mService.send_sleep_request_command(getActivity(), currentSn);
								send_state = SEND_SLEEP;
							}
						} else if (send_state == SEND_SLEEP) {
							if (currentSn < sn) {
								currentSn++;
								Log.i(TAG, "send sn:" + currentSn);
								mService.send_sleep_request_command(getActivity(), currentSn);
								send_state = SEND_SLEEP;
							} else {
								// Last sleep record skipped: the sync is complete and message 14
								// saves the results.
								currentSn = 0;
								myHandler.sendEmptyMessage(14);
							}
						}
					}
				}
			}
		} else {
			if (value != null) {
				// When no sync is running, only the command name of the reply is checked and
				// logged.
				String str = value.replace("[", "").replace("]", "").split("@")[0];
				System.out.println(str);
				if (value.length() == 9) {
					if (value.equalsIgnoreCase("0"))
						Log.i(TAG, "数据包没有收完整");
					else if (value.equalsIgnoreCase("1"))
						Log.i(TAG, "包头不是规定的包头");
					else if (value.equalsIgnoreCase("2"))
						Log.i(TAG, "设定的时间不是有效时间");
					else if (value.equalsIgnoreCase("3"))
						Log.i(TAG, "设定的日期不是有效日期");
				}
				if (str.equalsIgnoreCase("E1")) {
					Log.i(TAG, "receive call back");
				} else if (str.equalsIgnoreCase("F1")) {
					Log.i(TAG, "receive sms back");
				} else if (str.equalsIgnoreCase("A1")) {
					Log.i(TAG, "receive setting back");
				} else if (str.equalsIgnoreCase("D1")) {
					Log.i(TAG, "receive language back");
				}
			}
		}
	}

	/** Receive activity and request the next activity record, or the first sleep record. */
	private void receiveActivity(String[] value) {
		// Parsed records are added to historyHourList; a null result adds nothing but the sequence
		// still advances.
		List<HistoryHour> l = null;
		l = ParserHelper.parseActivity(getActivity(), value);
		if (l != null) {
			historyHourList.addAll(l);
		}
		// Asks for records 1 through sn in turn; after record sn it switches to sleep record 0.
		if (currentSn < sn) {
			currentSn++;
			Log.i(TAG, "send sn:" + currentSn);
			mService.send_activity_request_command(currentSn);
		} else {
			currentSn = 0;
			mService.send_sleep_request_command(getActivity(), currentSn);
			send_state = SEND_SLEEP;
		}
	}

	/** Receive sleep. */
	private void receiveSleep(String[] value) {
		List<HistoryHour> l = null;
		// Only a five-field reply is parsed; any other length advances without adding records.
		if (value.length == 5)
			l = ParserHelper.parseSleep(getActivity(), value);
		if (l != null) {
			historyHourList.addAll(l);
		}
		// After the last sleep record, message 14 finishes the sync on the handler thread.
		if (currentSn < sn) {
			currentSn++;
			Log.i(TAG, "send sn:" + currentSn);
			mService.send_sleep_request_command(getActivity(), currentSn);
		} else {
			currentSn = 0;
			myHandler.sendEmptyMessage(14);
		}

	}

	/** Begin to sync: sends settings and language, then requests the activity records. */
	private void beginSync_write_date_time(MaxBLEService mService) {
		/** Check whether connected your device. */
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			// Runs only while the service reports a connection; the sync dialog stays open until
			// MyAsyncTask or the timeout handler closes it.
			showSyncDialog();
			/** Check it needs to reset the data of application. */
			if (address != null) {
				// If a different band was bound before, all stored data is wiped before the new
				// band's records are fetched.
				String addressBounded = getBoundDeviceAddress(getActivity());
				if (addressBounded != null && !address.equalsIgnoreCase(addressBounded))
					deleteAllAppData(getActivity());
			}
			// The settings and language commands go out before the first activity request, which
			// uses the current currentSn (0 unless a sync ended part way).
			mService.send_setting_command(getActivity());
			mService.send_language_setting_command(getActivity());
			mService.send_activity_request_command(currentSn);
			send_state = SEND_ACTIVITY;
			// Replies are routed to the record parsers only after isFragmentSetting is set here.
			checkIsBLESyncTimeout();
			isFragmentSetting = true;
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(getActivity(), getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears every database table and the whole KEY_WRISTBAND preference file, which also removes
	 * the bound address and device id, then broadcasts ACTION_RECEIVE_HISTORY_DATA.
	 */
	public static void deleteAllAppData(Context context) {
		DatabaseProvider.deleteAllTable(context);
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/** Begin to scan your device and do those actions:connect and sync. */
	private void beginScanDevice() {
		/** Check whether connected a device. */
		if (mService != null && mService.getConnectionState() != MaxBLEService.STATE_CONNECTED) {
			// Does nothing if the service is not yet bound or the band is already connected, so a
			// second tap while connected does not rescan.
			Log.i(getTag(), "no connected device, begin to scan");
			// The map is emptied so that each scan starts with no devices from earlier scans.
			deviceMap.clear();
			scan(true);
			showConnectingDialog();
			stopScanAndConnectToDevice();
		}
	}

	/** After a delay, stop scanning and report if no device got connected. */
	private void stopScanAndConnectToDevice() {
		// Discovery runs for 6 seconds; the connect itself is made by the ACTION_FOUND handler,
		// which cancels this timer when it sees the band.
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				// When the window ends, discovery stops and connectToBLEDevice reports a failure
				// if the service is still not connected.
				scan(false);
				connectToBLEDevice(getActivity(), myHandler, deviceMap, mService);
			}
		}, 6000);
	}

	/**
	 * Records a device's signal strength only when both its name and address are present and the
	 * name starts with Global.DEVICE_NAME; a repeat address overwrites the earlier strength.
	 */
	public static void findADevice(Map<String, Integer> deviceMap, BluetoothDevice device, int rssi) {
		String name = device.getName();
		String address = device.getAddress();
		if (device != null && name != null && address != null && name.startsWith(Global.DEVICE_NAME)) {
			Log.i("find device", address + ", " + rssi);
			deviceMap.put(address, rssi);
		}
	}

	/** Check whether syncing with the device is time out. */
	private void checkIsBLESyncTimeout() {
		// Cancelling the previous timer first keeps only one sync timeout pending.
		if (timer_sync_timeout != null) {
			timer_sync_timeout.cancel();
		}
		timer_sync_timeout = new Timer();
		timer_sync_timeout.schedule(new TimerTask() {

			@Override
			public void run() {
				myHandler.sendEmptyMessage(15);
			}
		}, 5 * 1000);
	}

	/**
	 * Only checks the service state: if it is bound but not connected, message 11 reports that no
	 * device was found.
	 */
	public void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap,
			MaxBLEService mService) {
		if (mService != null && mService.getConnectionState() != MaxBLEService.STATE_CONNECTED) {
			myHandler.sendEmptyMessage(11);
		}
	}

	/** Get the address of bound wristband. */
	public static String getBoundDeviceAddress(Context context) {
		// All stored wristband values live in the private KEY_WRISTBAND preference file.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		String address = mPrefs.getString("KEY_DEVICE_ADDRESS", null);
		return address;
	}

	/** Get the saved device id. */
	public static String getDeviceId(Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		String deviceId = mPrefs.getString("KEY_DEVICE_ID", null);
		return deviceId;
	}

	/** Bound device address to SharedPreferences. */
	public static void boundDevice(Context context, String address) {
		// commit writes synchronously, so a read right after sees the new address.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ADDRESS", address);
		edit.commit();
	}

	/** Save the device id to SharedPreferences. */
	public static void saveBoundDeviceId(Context context, String deviceId) {
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString("KEY_DEVICE_ID", deviceId);
		edit.commit();
	}

	/** Un-bind wristband. */
	public static void unBoundDevice(Context context) {
		// Storing null removes the key, so getBoundDeviceAddress returns null afterwards.
		boundDevice(context, null);
	}

	/** Find device which has the strongest signal strength. */
	public static String getNearestDeviceAddress(Map<String, Integer> deviceMap) {
		// Returns the address with the highest signal strength, or null for a null or empty map;
		// for example {A=-70, B=-55} gives B. With equal strengths the first one in the map's
		// iteration order wins, because the comparison is strict.
		String key = null;
		if (deviceMap != null) {
			Set<String> keySet = deviceMap.keySet();
			Iterator<String> iterator = keySet.iterator();
			int rssiMax = -9999;
			Integer rssiValue = null;
			while (iterator.hasNext()) {
				String address = iterator.next();
				rssiValue = deviceMap.get(address);
				if (rssiValue != null && rssiValue > rssiMax) {
					key = address;
					rssiMax = rssiValue;
				}
			}
			Log.i("SettingsFragment", "nearest address: " + key);
			return key;
		} else
			return null;
	}

	/** Show dialog when it connecting your bracelet. */
	private void showConnectingDialog() {
		// The dialog is built once and reused for later scans.
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(getActivity(),
					getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back unchecks the switch, which through its listener stops discovery and
					// disconnects; returning false lets the dialog handle the key as usual.
					if (keyCode == KeyEvent.KEYCODE_BACK && mService != null) {
						button_bluetooth_switch.setChecked(false);
						Toast.makeText(getActivity(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else
			dialog_connecting.show();
	}

	/** Show dialog when it start to sync to bracelet. */
	private void showSyncDialog() {
		// Built once and reused; MyAsyncTask receives it in message 14 and the timeout handler
		// hides it.
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(getActivity(), getString(R.string.synchronizing));
			dialog_sync.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						button_bluetooth_switch.setChecked(false);
						Toast.makeText(getActivity(), getString(R.string.stop_synchronizing), Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else
			dialog_sync.show();
	}

	/** Show a builder when clicking un-bind button. */
	private void showUnboundDialog(final Context context) {
		// Confirming clears the stored bound address and shows the unbound icon; cancelling does
		// nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Notice).setMessage(getString(R.string.notice_unbound))
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						unBoundDevice(getActivity());
						image_unbound.setImageResource(R.drawable.image_unbound);
						Toast.makeText(context, context.getString(R.string.Unbound_succeeded), Toast.LENGTH_SHORT)
								.show();
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/** Hide Settings Fragment. */
	private void hideSettingFragment() {
		// The fragment manager is fetched on first use and cached; the settings fragment is found
		// by the tag FRAGMENT_SETTINGS under which it was added.
		if (fMgr == null) {
			fMgr = getActivity().getSupportFragmentManager();
		}
		SettingsFragment fragment_settings = (SettingsFragment) fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.hide(fragment_settings);
			ft.commit();
		}

	}

	/** Called when clicking on profile. */
	private void actionClickProfile() {
		// Each settings item hides this fragment, adds its own screen under its tag, and stops
		// sync replies from reaching the record parsers.
		hideSettingFragment();
		Fragment fragment_profile = new SettingsProfileFragment();
		MainActivity.addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
		isFragmentSetting = false;
	}

	/** Called when clicking on goal setting. */
	private void actionClickGoal() {
		hideSettingFragment();
		Fragment fragment_goal = new SettingsGoalFragment();
		MainActivity.addFragment(fMgr, fragment_goal, "FRAGMENT_SETTINGS_GOAL");
		isFragmentSetting = false;
	}

	/** Called when clicking on reminder setting. */
	private void actionClickReminder() {
		hideSettingFragment();
		Fragment fragment_reminder = new SettingsReminderFragment();
		MainActivity.addFragment(fMgr, fragment_reminder, "FRAGMENT_SETTINGS_REMINDER");
		isFragmentSetting = false;
	}

	/** Called when clicking on alarm setting. */
	private void actionClickAlarm() {
		hideSettingFragment();
		Fragment fragment_alarm = new SettingsAlarmFragment();
		MainActivity.addFragment(fMgr, fragment_alarm, "FRAGMENT_SETTINGS_ALARM");
		isFragmentSetting = false;
	}

	/** Called when clicking on about us. */
	private void actionClickAboutUs() {
		hideSettingFragment();
		Fragment fragment_about_us = new SettingsAboutUsFragment();
		MainActivity.addFragment(fMgr, fragment_about_us, "FRAGMENT_SETTINGS_ABOUT_US");
		isFragmentSetting = false;
	}

	/** Called when clicking on lost mode. */
	private void actionClickLostMode() {
		hideSettingFragment();
		Fragment fragment_lost_mode = new SettingsLostModeFragment();
		MainActivity.addFragment(fMgr, fragment_lost_mode, "FRAGMENT_SETTINGS_LOST_MODE");
	}

	/** Called when clicking on remind function. */
	private void actionClickRemindFunction() {
		hideSettingFragment();
		Fragment fragment_remind_function = new SettingsRemindFunctionFragment();
		MainActivity.addFragment(fMgr, fragment_remind_function, "FRAGMENT_SETTINGS_REMIND_FUNCTION");
	}

	/** Called when clicking on back button. */
	public static void actionBack(FragmentActivity activity, Fragment fragment_remove) {
		FragmentManager fMgr = activity.getSupportFragmentManager();
		MainActivity.removeFragment(fMgr, fragment_remove);
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null) {
			MainActivity.showFragment(fMgr, fragment_settings);
		} else {
			fragment_settings = new SettingsFragment();
			MainActivity.addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
		}
	}

	private void initServiceConnection() {
		// BIND_AUTO_CREATE starts the service if needed; mService is set only later in
		// onServiceConnected, so code that uses it checks for null first.
		Intent bindIntent = new Intent(getActivity(), MaxBLEService.class);
		getActivity().bindService(bindIntent, myServiceConnection, Activity.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		// Covers both the service's connect, data and open-read broadcasts and the system's
		// adapter state and discovery broadcasts.
		IntentFilter filter = new IntentFilter();
		filter.addAction(MaxBLEService.ACTION_GATT_CONNECTED);
		filter.addAction(MaxBLEService.ACTION_GATT_CONNECTED_FAIL);
		filter.addAction(MaxBLEService.ACTION_GATT_DISCONNECTED);
		filter.addAction(MaxBLEService.ACTION_DEVICE_FOUND);
		filter.addAction(MaxBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		filter.addAction(MaxBLEService.ACTION_WRITE_DESCRIPTOR);
		filter.addAction(MaxBLEService.ACTION_RECEIVE_DATA);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(MaxBLEService.ACTION_OPEN_READ);
		getActivity().registerReceiver(myBLEBroadcastReceiver, filter);
	}

	private void initUI(View view) {
		// Sync replies are not treated as records until a sync starts.
		isFragmentSetting = false;

		/** init SettingsFragment UI **/
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		ImageView image_lost_mode = (ImageView) view.findViewById(R.id.image_lost_mode);
		image_lost_mode.setOnClickListener(myOnClickListener);

		View view_profile = view.findViewById(R.id.layout_profile);
		view_profile.setOnClickListener(myOnClickListener);

		View view_goal = view.findViewById(R.id.layout_goal);
		view_goal.setOnClickListener(myOnClickListener);

		View view_alarm = view.findViewById(R.id.layout_alarm);
		view_alarm.setOnClickListener(myOnClickListener);

		View view_remind_function = view.findViewById(R.id.layout_remind_function);
		view_remind_function.setOnClickListener(myOnClickListener);

		View view_reminder = view.findViewById(R.id.layout_reminder);
		view_reminder.setOnClickListener(myOnClickListener);

		View view_about_us = view.findViewById(R.id.layout_about_us);
		view_about_us.setOnClickListener(myOnClickListener);

		// The switch listener is set after findViewById, so later setChecked calls from the
		// handler and receiver drive scan and disconnect through it.
		button_bluetooth_switch = (ToggleButton) view.findViewById(R.id.button_bluetooth_switch);
		button_bluetooth_switch.setOnCheckedChangeListener(myOnCheckedChangeListener);

		Button button_sync = (Button) view.findViewById(R.id.button_sync);
		button_sync.setOnClickListener(myOnClickListener);
	}

	/**
	 * Drives the sequence: found device, connect, open read, sync, and received data, plus failure
	 * and adapter state updates.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Connected: the address and profile id are refreshed before OpenRead; the
			// ACTION_OPEN_READ broadcast that follows starts the sync.
			if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED)) {
				Log.i(TAG, "连接成功");
				/** Get the connecting device. */
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				isConnecting = false;
				if (device != null) {
					address = device.getAddress();
				}
				/** Get profile ID. */
				profileID = BluetoothActivity.initProfileID(getActivity());
				DialogHelper.hideDialog(dialog_connecting);
				mService.OpenRead();
			} else if (action.equals(MaxBLEService.ACTION_OPEN_READ)) {
				beginSync_write_date_time(mService);
			} else if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED_FAIL)) {
				// Connect failure closes the connecting dialog and unchecks the switch, which also
				// stops discovery through the switch listener.
				isConnecting = false;
				DialogHelper.hideDialog(dialog_connecting);
				button_bluetooth_switch.setChecked(false);
				Toast.makeText(getActivity(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
			} else if (action.equals(MaxBLEService.ACTION_GATT_DISCONNECTED)) {
				// Disconnect only resets the switch; its listener then stops any scan and
				// disconnects.
				System.out.println("ACTION_ACL_DISCONNECTED");
				isConnecting = false;
				button_bluetooth_switch.setChecked(false);
			} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				Log.i(TAG, "findDevice ");
				// Unlike findADevice, only an exact, case-insensitive match of the name with
				// Global.DEVICE_NAME connects.
				isConnecting = true;
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null) {
					String deviceName = device.getName();
					System.out.println("device name = " + deviceName);
					if (deviceName != null && deviceName.equalsIgnoreCase(Global.DEVICE_NAME)) {
						// The 6-second timer is cancelled first so its failure message does not
						// fire while connecting.
						if (timer_stop_scan != null) {
							timer_stop_scan.cancel();
						}
						scan(false);
						mService.connect(device, false);
					}
				}
			} else if (action.equals(MaxBLEService.ACTION_RECEIVE_DATA)) {
				// The reply text is passed as it arrived; handleDataReceive does the parsing and
				// routing.
				String value = intent.getStringExtra(MaxBLEService.KEY_RECEIVE_DATA);
				handleDataReceive(value);
			}

			else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				Log.i(TAG, "bluetooth state change");
				// When the adapter reports ON, the Bluetooth-off timeout is cancelled and the scan
				// starts; this is how a scan starts after the switch asked the adapter to enable.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if (state == BluetoothAdapter.STATE_ON) {
					if (timer_BLE_timeout != null)
						timer_BLE_timeout.cancel();
					Log.i(TAG, "bluetooth enable");
					beginScanDevice();
					isConnecting = true;
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
					// Adapter turned off: the switch is unchecked, which stops discovery and
					// disconnects.
					button_bluetooth_switch.setChecked(false);
					isConnecting = false;
				}
			}
		}
	};

	/**
	 * mService is available only between these two callbacks; on disconnect it becomes null.
	 */
	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MaxBLEService.LocalBinder) service).getService();
			Log.i(TAG, "connect state :" + mService.getConnectionState());
			// The switch mirrors the service's current link state when binding completes; checking
			// it when already connected triggers no rescan, because beginScanDevice returns when
			// connected.
			if (mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
				button_bluetooth_switch.setChecked(true);
			} else {
				button_bluetooth_switch.setChecked(false);
			}
		}
	};
}
