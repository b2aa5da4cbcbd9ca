/*
 * A wristband pairing and history-sync screen. A click on the circle image enables the Bluetooth
 * adapter and starts classic discovery; a found device with the expected name is handed to the
 * bound MaxBLEService to connect. Once GATT connects, it pushes settings, then requests activity
 * records and then sleep records one index at a time, each reply triggering the next request.
 * Parsed records build up in historyHourList, and when the last sleep index is answered the list
 * is handed to MyAsyncTask and the link is dropped. Three Timers guard discovery, adapter enabling
 * and the whole sync; their tasks post codes to myHandler so the UI work runs on the main thread.
 */
package com.selmemex.max.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.view.GoalProgressbar;
import com.mibevik.wristband.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothActivity extends Activity {

	private static String TAG = "BluetoothActivity";
	/**
	 * Each dialog is created on first show and reused afterwards, so its listeners and settings
	 * are attached only once.
	 */
	private ProgressDialog dialog_connecting, dialog_sync;
	/**
	 * timer_stop_scan ends discovery after 6000 ms, timer_sync_timeout fires 5000 ms after a sync
	 * starts, and timer_BLE_timeout fires 3000 ms after enabling is requested; each TimerTask runs
	 * on its own thread and only posts a message.
	 */
	private Timer timer_stop_scan, timer_sync_timeout, timer_BLE_timeout;
	/**
	 * Set and cleared by myServiceConnection; it stays null until the bind in onCreate completes,
	 * and beginScanDevice only shows a toast while it is null.
	 */
	private MaxBLEService mService = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Reloaded in onCreate and again on each GATT connection; it is -1 only before onCreate.
	 */
	private int profileID = -1;
	/**
	 * Activity and sleep records from every reply are appended here in arrival order.
	 */
	private List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();
	/**
	 * Because currentSn starts at 0 and increments only while below sn, indices 0 through 6 are
	 * requested: seven requests per record kind.
	 */
	private int sn = 6;							//最多读取文件的条数
	private int currentSn = 0;							//读取文件的序号
	/**
	 * Holds SEND_ACTIVITY or SEND_SLEEP while a sync runs, so an ERROR reply for a missing record
	 * can tell which request chain to continue.
	 */
	private int send_state = 0x0;
	private int SEND_ACTIVITY = 0x2;
	private int SEND_SLEEP = 0x3;
	/**
	 * Cleared before each scan.
	 */
	private Map<String, Integer> deviceMap = new HashMap<String, Integer>();

	/**
	 * Created on the activity's main thread, so timer tasks use it to run dialog, toast and
	 * service calls there. Codes: 11 scan window ended unconnected, 14 all records read, 15 sync
	 * took too long, 16 adapter did not turn on in time.
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted from the scan timer's thread.
			case 11:
				// no device found
				timer_stop_scan.cancel();
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_any_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;

			case 12:
				// no bounded device found
				Toast.makeText(BluetoothActivity.this, getString(R.string.Do_not_find_bounded_device), Toast.LENGTH_SHORT).show();
				DialogHelper.hideDialog(dialog_connecting);
				break;

			// The sync timer is cancelled first so a late 15 cannot hide the dialog that
			// MyAsyncTask has just received.
			case 14:
				// sync finished
				if (timer_sync_timeout != null) {
					timer_sync_timeout.cancel();
				}
				// The records are passed to the task before disconnecting, so the save does not
				// depend on the link staying up.
				MyAsyncTask myAsyncTask = new MyAsyncTask(BluetoothActivity.this, historyHourList, profileID,
						dialog_sync);
				myAsyncTask.execute(null, null, null);
				// The state is set by hand as well, so a following click sees a disconnected
				// device and scans again.
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				break;
			case 15:
				// sync timeout
				DialogHelper.hideDialog(dialog_sync);
				Toast.makeText(BluetoothActivity.this, getString(R.string.sync_timeout), Toast.LENGTH_SHORT).show();
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				// the next sync asks for the records from the first again
				currentSn = 0;
				
				break;
				
			// Reached when the adapter has not reported STATE_ON within 3000 ms of the enable
			// request.
			case 16:
				// bluetooth open timeout
				if (timer_BLE_timeout != null) {
					timer_BLE_timeout.cancel();
				}
				mService.disconnect();
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				Toast.makeText(BluetoothActivity.this, getString(R.string.please_open_bluetooth_in_your_phone), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		/**
		 * click image BLE to begin scanning
		 * click layout_skip to next activity
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_circle:
				// initBluetooth_auto arms the 3000 ms enable timeout even when the adapter is
				// already on, so this path cancels it before scanning; if enabling is still
				// pending, the STATE_ON broadcast starts the scan instead.
				mBluetoothAdapter = initBluetooth_auto(BluetoothActivity.this);
				if (mBluetoothAdapter != null) {
					if (mBluetoothAdapter.isEnabled()) {
						if (timer_BLE_timeout != null) {
							timer_BLE_timeout.cancel();
						}
						beginScanDevice();
					}
				} else {
					Toast.makeText(BluetoothActivity.this, getString(R.string.No_bluetooth_in_device), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.layout_skip:
				actionSkip();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Drives the flow from service and system broadcasts; actions registered in
	 * initBroadcastReceiver that have no branch here are received and ignored.
	 */
	private BroadcastReceiver myBLEBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED)) {
				// intent action GATT connected
				// init profile_id
				profileID = initProfileID(BluetoothActivity.this);
				// Marking the service connected must come before beginSync_write_date_time, which
				// refuses to sync unless the state is STATE_CONNECTED.
				mService.setConnectionState(MaxBLEService.STATE_CONNECTED);
				DialogHelper.hideDialog(dialog_connecting);
				System.out.println("receive connected");
				// Opening the read side before the first command lets the replies arrive as
				// ACTION_RECEIVE_DATA.
				mService.OpenRead();
				beginSync_write_date_time(mService);
			} else if (action.equals(MaxBLEService.ACTION_GATT_CONNECTED_FAIL)) {
				// intent action GATT connected fail
				DialogHelper.hideDialog(dialog_connecting);
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				Toast.makeText(getApplicationContext(), getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();

			} else if (action.equals(MaxBLEService.ACTION_GATT_DISCONNECTED)) {
				// intent action GATT disconnected
				DatabaseProvider.deleteHistoryAfterNow(BluetoothActivity.this, Calendar.getInstance());
				// Once rows dated after now are gone, other screens are told to reload history.
				sendHistoryDataChangeBroadcast(BluetoothActivity.this);
				mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
			} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				System.out.println("device = " + device);
				if (device != null) {
					String deviceName = device.getName();
					System.out.println("device name = " + deviceName);
					if (deviceName != null) {
						
						// A name match is enough: the first device with that name stops discovery
						// and the 6000 ms timer, and gets connected; devices without a name are
						// skipped.
						if (deviceName.equalsIgnoreCase(Global.DEVICE_NAME)) {
							if(timer_stop_scan != null){
								timer_stop_scan.cancel();
							}
							scan(false);
							mService.connect(device, false);
						}
						
						
					}
				}

			} else if (action.equals(MaxBLEService.ACTION_RECEIVE_DATA)) {
				// Every reply goes through handleDataReceive, which picks the next request.
				String value = intent.getStringExtra(MaxBLEService.KEY_RECEIVE_DATA);
				handleDataReceive(value);
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// 蓝牙打开关闭
				Log.i(TAG, "bluetooth state change");
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.STATE_OFF);
				// STATE_ON ends the enable wait, so a scan starts without a second click.
				if (state == BluetoothAdapter.STATE_ON) {
					Log.i(TAG, "bluetooth enable");
					if(timer_BLE_timeout != null){
						timer_BLE_timeout.cancel();
					}
					beginScanDevice();
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.i(TAG, "bluetooth disable");
					mService.disconnect();
					mService.setConnectionState(MaxBLEService.STATE_DISCONNECTED);
				}
			}
		}
	};

	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is only reachable through the local binder, so this works only when the
			// service runs in the same process.
			mService = ((MaxBLEService.LocalBinder) service).getService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		// The profile is read before the receiver is registered, so it is set before any sync
		// broadcast arrives.
		profileID = initProfileID(this);
		initUI();
		initServiceConnection();
		initBroadcastReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discovery is stopped while the service is still bound, before the unbind below.
		if (mService != null) {
			scan(false);
		}
		unbindService(myServiceConnection);
		unregisterReceiver(myBLEBroadcastReceiver);
		for (Timer timer : new Timer[] { timer_stop_scan, timer_sync_timeout, timer_BLE_timeout }) {
			if (timer != null) {
				timer.cancel();
			}
		}
		// Removes any 11, 14, 15 or 16 already queued, so none runs against a destroyed activity
		// and its dismissed dialogs.
		myHandler.removeCallbacksAndMessages(null);
		DialogHelper.dismissDialog(dialog_connecting);
		DialogHelper.dismissDialog(dialog_sync);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(mService != null){
			mService.disconnect();
		}
		
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When back is pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showQuitAPPDialog(BluetoothActivity.this, keyCode);
			// consumed: the dialog decides, as in MainActivity
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button keeps the task alive in the background; the negative one finishes the
	 * activity. keyCode is always KEYCODE_BACK from the only caller, so the check in the negative
	 * handler always passes.
	 */
	private void showQuitAPPDialog(Context context, final int keyCode) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.Notice)
				.setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						moveTaskToBack(false);
					}
				})
				.setNegativeButton(R.string.Completely_exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
						}
					}
				});
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 11:
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "enable bluetooth");
				Intent intent = new Intent();
				// The confirmation action is in this activity's own filter.
				intent.setAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
				sendBroadcast(intent);
				Log.i(TAG, "send com.selmemex.max.ACTION_MAX_BLUETOOTH_ENABLE");
			} else {
				Log.i(TAG, "disable bluetooth");
				Toast.makeText(this, getString(R.string.Please_enable_bluetooth), Toast.LENGTH_SHORT).show();
			}

			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Replies look like "[TAG@field@...]": brackets are removed and fields split on "@". For
	 * example, "[ERROR@5]" gives {"ERROR", "5"}, and an empty payload gives one empty field that
	 * matches no tag.
	 */
	private void handleDataReceive(String value){
		System.out.println("value = " + value);
		if (value != null) {
			value = value.replace("[", "");
			value = value.replace("]", "");
			String[] parametersArray = value.split("@");
			// Only B1 (activity) and C01 (sleep) carry records and advance the request chain; the
			// other tags only log that a command was accepted.
			if (parametersArray[0].equalsIgnoreCase("B1")) {
				Log.i(TAG, "write activity success*************");
				receiveActivity(parametersArray);
			} else if (parametersArray[0].equalsIgnoreCase("A1")) {
				Log.i(TAG, "write info success*************");
			} else if (parametersArray[0].equalsIgnoreCase("D1")) {
				Log.i(TAG, "write language success*************");
			} else if (parametersArray[0].equalsIgnoreCase("C01")) {
				Log.i(TAG, "write sleep success*************");
				receiveSleep(parametersArray);
			} else if (parametersArray[0].equalsIgnoreCase("E1")) {
				Log.i(TAG, "set call success*************");
			}else if (parametersArray[0].equalsIgnoreCase("F1")) {
				Log.i(TAG, "set sms success*************");
			}  else if (parametersArray[0].equalsIgnoreCase("ERROR")) {
				// Codes 0 to 4 (incomplete packet, bad header, invalid time, invalid date, wrong
				// record number) are only logged and leave the chain waiting until the sync
				// timeout.
				if (parametersArray[1].equalsIgnoreCase("0")) {
					Log.i(TAG, "数据包没有收完整");
				} else if (parametersArray[1].equalsIgnoreCase("1")) {
					Log.i(TAG, "包头不是规定的包头");
				} else if (parametersArray[1].equalsIgnoreCase("2")) {
					Log.i(TAG, "设定的时间不是有效时间");
				} else if (parametersArray[1].equalsIgnoreCase("3")) {
					Log.i(TAG, "设定的日期不是有效日期");
				} else if (parametersArray[1].equalsIgnoreCase("4")) {
					Log.i(TAG, "请求的记录号不对");
				} else if (parametersArray[1].equalsIgnoreCase("5")) {

					// Code 5 means the requested index holds no valid record; it is skipped
					// exactly as if an empty record had arrived, so gaps on the band do not stall
					// the sync.
					Log.i(TAG, "请求的第" + currentSn + "条记录不是有效记录");
					
					System.out.println("state == " + send_state);
					// This mirrors receiveActivity and receiveSleep. With currentSn 6 in the
					// activity phase, the index resets to 0 and sleep record 0 is requested; with
					// currentSn 6 in the sleep phase, code 14 ends the sync.
					if (send_state == SEND_ACTIVITY) {
						if (currentSn < sn) {
							currentSn++;
							Log.i(TAG, "send sn:" + currentSn);
							mService.send_activity_request_command(currentSn);
							send_state = SEND_ACTIVITY;
						} else {
							currentSn = 0;
							mService.send_sleep_request_command(BluetoothActivity.this, currentSn);
							send_state = SEND_SLEEP;
						}
					} else if (send_state == SEND_SLEEP) {
						if (currentSn < sn) {
							currentSn++;
							Log.i(TAG, "send sn:" + currentSn);
							mService.send_sleep_request_command(BluetoothActivity.this, currentSn);
							send_state = SEND_SLEEP;
						} else {
							currentSn = 0;
							myHandler.sendEmptyMessage(14);
							
						}
						
					}
					
					
				}
			}
		}
	}
	
	/**
	 * Appends parsed activity hours, if any, then requests the next activity index; after index 6
	 * it switches to requesting sleep from index 0.
	 */
	private void receiveActivity(String[] value){
		List<HistoryHour> historyList = ParserHelper.parseActivity(BluetoothActivity.this, value);
		if(historyList != null){
			historyHourList.addAll(historyList);
		}
		if (currentSn < sn) {
			currentSn++;
			Log.i(TAG, "send sn:" + currentSn);
			mService.send_activity_request_command(currentSn);
		} else {
			currentSn = 0;
			mService.send_sleep_request_command(BluetoothActivity.this, currentSn);
			send_state = SEND_SLEEP;
		}
	}
	
	/**
	 * Sleep replies are parsed only when they have exactly five fields; other lengths add nothing
	 * but still advance to the next index, and after index 6 code 14 finishes the sync.
	 */
	private void receiveSleep(String[] value){
		List<HistoryHour> hourList = null;
		if (value.length == 5) {
			hourList = ParserHelper.parseSleep(BluetoothActivity.this, value);
		}
		if (hourList != null) {
			historyHourList.addAll(hourList);
		}

		if (currentSn < sn) {
			currentSn++;
			Log.i(TAG, "send sn:" + currentSn);
			mService.send_sleep_request_command(BluetoothActivity.this, currentSn);
		} else {
			currentSn = 0;
			myHandler.sendEmptyMessage(14);
		}
	}

	/**
	 * Converts a signed byte to the range 0 to 255: for example, -1 becomes -1 + 256 = 255, while
	 * 100 stays 100.
	 */
	public static int getByteValue(byte b) {
		int value = 0;
		if (b >= 0) {
			value = b;
		} else {
			value = b + 256;
		}
		return value;
	}

	/**
	 * Uses classic discovery, which reports results as BluetoothDevice.ACTION_FOUND. A running
	 * discovery is cancelled before a new one starts, so each call opens a fresh window; with a
	 * null adapter it only logs.
	 */
	public void scan(boolean enable) {
		if (mBluetoothAdapter != null) {
			if (enable) {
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
	 * The hour records are chosen by the current time from Calendar.getInstance(), while the date
	 * record uses the today argument.
	 */
	public static void deleteAllHistoryToday(Context context, int profileID, Calendar today) {
		DatabaseProvider.deleteADayHistoryHour(context, profileID, Calendar.getInstance());
		DatabaseProvider.deleteHistoryDate(context, profileID, today);
	}

	/**
	 * Upserts by date: each record is looked up by its date and inserted if absent, updated
	 * otherwise. If the list holds two records with the same date, the later one overwrites the
	 * earlier. A -1 profile or a null list writes nothing.
	 */
	public static void saveHistoryHour(Context context, List<HistoryHour> historyHourList, int profileID) {
		if (profileID == -1 || historyHourList == null) {
			return;
		}

		for (HistoryHour it : historyHourList) {
			HistoryHour temp = DatabaseProvider.queryHistoryHour(context, profileID, it.getDate());

			if (temp == null) {
				// insert
				DatabaseProvider.insertHistoryHour(context, profileID, it);
			} else {
				// update
				DatabaseProvider.updateHistoryHour(context, profileID, it);
			}
		}

	}
	
	/**
	 * The action has no package restriction, so any registered receiver can get it.
	 */
	public static void sendHistoryDataChangeBroadcast(Context context){
		Intent intent = new Intent("ACTION_RECEIVE_HISTORY_DATA");
		context.sendBroadcast(intent);
	}

	/**
	 * Commands go out in a fixed order: settings, language, then the first activity request, from
	 * whatever currentSn holds (0 after a completed sync or a timeout).
	 */
	private void beginSync_write_date_time(MaxBLEService mService) {
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			
			showSyncDialog();
			mService.send_setting_command(BluetoothActivity.this);
			mService.send_language_setting_command(BluetoothActivity.this);
			mService.send_activity_request_command(currentSn);
			send_state = SEND_ACTIVITY;
			// The timeout is armed once for the whole sync and is not restarted per record, so all
			// fourteen requests and any settings replies must finish within 5000 ms.
			checkIsBLESyncTimeout();
		} else {
			Log.i(TAG, "not connected to your device");
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shown while discovery runs; it is hidden by a connection, a failure or message 11.
	 */
	private void showConnectingDialog() {
		if (dialog_connecting == null) {
			dialog_connecting = DialogHelper.showProgressDialog(this, getString(R.string.bluetooth_connecting));
			dialog_connecting.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back stops discovery, but the listener returns false so the dialog still
					// handles the key itself; the 6000 ms timer is not cancelled here and still
					// posts 11 later.
					if (keyCode == KeyEvent.KEYCODE_BACK && mService != null) {
						scan(false);
						Toast.makeText(getApplicationContext(), getString(R.string.stop_connecting), Toast.LENGTH_SHORT).show();
					}
					return false;
				}
			});
			dialog_connecting.setCanceledOnTouchOutside(false);
			dialog_connecting.show();
		} else {
			dialog_connecting.show();
		}
	}

	private void showSyncDialog() {
		if (dialog_sync == null) {
			dialog_sync = DialogHelper.showProgressDialog(this, getString(R.string.synchronizing));
			dialog_sync.setCanceledOnTouchOutside(false);
			dialog_sync.show();
		} else {
			dialog_sync.show();
		}
	}

	/**
	 * The extra marks a fresh start for MainActivity, and finish removes this screen from the back
	 * stack.
	 */
	private void actionSkip() {
		Intent intent = new Intent(BluetoothActivity.this, MainActivity.class);
		intent.putExtra("KEY_IS_NEW_START_UP", true);
		startActivity(intent);
		finish();
	}

	/**
	 * The raw state is compared against numbers: per the logs, 2 is treated as already connected
	 * and goes straight to sync, 0 starts a new scan, and any other value does nothing.
	 */
	private void beginScanDevice() {

		if (mService != null) {
			int con = mService.getConnectionState();
			System.out.println("con = " + con);
			if (con == 2) {
				Log.i(TAG, "had already connect to device");
				showSyncDialog();
				beginSync_write_date_time(mService);
			} else if (con == 0) {
				Log.i(TAG, "no connected device, begin to scan");
				deviceMap.clear();
				scan(true);
				showConnectingDialog();
				stopScanAndConnectToDevice();
			}
		} else {
			Toast.makeText(this, "click image bluetooth, service is null", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs on the timer's thread after 6000 ms; if ACTION_FOUND has already connected a device,
	 * the timer was cancelled and this never runs.
	 */
	private void stopScanAndConnectToDevice() {
		timer_stop_scan = new Timer();
		timer_stop_scan.schedule(new TimerTask() {
			@Override
			public void run() {
				scan(false);
				connectToBLEDevice(BluetoothActivity.this, myHandler, deviceMap, mService);
			}
		}, 6000);
	}

	/**
	 * Any earlier sync timer is cancelled first so only one timeout can fire.
	 */
	private void checkIsBLESyncTimeout() {
		if (timer_sync_timeout != null) {
			timer_sync_timeout.cancel();
		}
		timer_sync_timeout = new Timer();
		timer_sync_timeout.schedule(new TimerTask() {

			@Override
			public void run() {
				myHandler.sendEmptyMessage(15);
			}
		}, 5000L);
	}

	/**
	 * Does not connect anything itself: it only posts 11 (no device found) when the service exists
	 * and is not connected at the end of the scan window.
	 */
	public void connectToBLEDevice(Context context, Handler myHandler, Map<String, Integer> deviceMap,
			MaxBLEService mService) {
		if (mService != null
				&& mService.getConnectionState() != MaxBLEService.STATE_CONNECTED) {
			myHandler.sendEmptyMessage(11);
		}
	}

	/**
	 * Same adapter checks as initBluetooth_auto but without the enable timeout; returns null on
	 * hardware without Bluetooth.
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity context) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			Log.e(TAG, "no Bluetooth ");
			mBluetoothAdapter = null;
		} else if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		return mBluetoothAdapter;
	}

	/**
	 * enable() only starts switching the adapter on, so the result may report isEnabled() false at
	 * first; the STATE_ON broadcast or the 3000 ms timeout decides what follows.
	 */
	public BluetoothAdapter initBluetooth_auto(Activity context) {
		System.out.println("chushihua");
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			// Device does not support Bluetooth
			Log.e(TAG, "no Bluetooth ");
			mBluetoothAdapter = null;
		} else {
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			checkBLEopenTimeout();
		}
		return mBluetoothAdapter;
	}
	
	private void checkBLEopenTimeout(){
		if(timer_BLE_timeout != null){
			timer_BLE_timeout.cancel();
		}
		timer_BLE_timeout = new Timer();
		timer_BLE_timeout.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(16);
			}
		}, 3000L);
	}

	/**
	 * BIND_AUTO_CREATE starts MaxBLEService if it is not running; mService is filled in later by
	 * the callback.
	 */
	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_CONNECTED_FAIL);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(MaxBLEService.ACTION_DEVICE_FOUND);
		intentFilter.addAction(MaxBLEService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(MaxBLEService.ACTION_WRITE_DESCRIPTOR);
		intentFilter.addAction(MaxBLEService.ACTION_RECEIVE_DATA);
		intentFilter.addAction("com.selmemex.max.ACTION_BLUETOOTH_ENABLE_CONFORM");
		
		
		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter
				.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		// The flag overload exists from API 33; RECEIVER_NOT_EXPORTED blocks broadcasts from other
		// apps, while system broadcasts such as discovery results still arrive.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(myBLEBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(myBLEBroadcastReceiver, intentFilter);
		}
	}

	/**
	 * Looks up the profile named in preferences (default "NAME"); if no such profile exists it
	 * falls back to ID 1, so this method never returns -1.
	 */
	public static int initProfileID(Context context) {

		int profile_id = 1;
		String key = context.getSharedPreferences("KEY_WRISTBAND",
				Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		Profile profileInUsed = DatabaseProvider.queryProfile(context, key);
		if (profileInUsed != null) {
			profile_id = profileInUsed.getID();
		} else {
			profile_id = 1;
		}
		return profile_id;
	}

	private void initUI() {
		ImageView image_circle = (ImageView) findViewById(R.id.image_circle);
		image_circle.setOnClickListener(myOnClickListener);

		LinearLayout layout_skip = (LinearLayout) findViewById(R.id.layout_skip);
		layout_skip.setOnClickListener(myOnClickListener);

		 GoalProgressbar progressbar = (GoalProgressbar) findViewById(R.id.progress_goal);
		 // The goal bar shows a fixed value on this screen and is not tied to any synced data.
		 progressbar.setProgress(75);
	}

}
