/*
 * Runs the wristband app's main screen, where three radio buttons act as tabs and each checked tab
 * hides every tagged fragment in one shared FragmentManager before showing or adding its own. It
 * binds to MaxBLEService and keeps the instance in mService. The call reminder, the SMS reminder
 * and the settings callbacks each check that mService is connected before writing to the band, and
 * otherwise show a toast. Incoming calls come through a PhoneStateListener and incoming SMS
 * through a receiver registered in onCreate; each forwards only while its flag, loaded from the
 * stored reminder row for the current profile, is on. A second receiver, live between onResume and
 * onPause, switches tabs on request and relays a tab action. The static isNewStartup flag, read
 * from the launch intent, sends the first settings visit to the profile screen until a tab change,
 * the settings text click or endNewStartUp clears it.
 */
package com.selmemex.max.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.DialogHelper;
import com.selmemex.max.helper.MessageHelper;
import com.selmemex.max.main.settings.SettingsAlarmFragment;
import com.selmemex.max.main.settings.SettingsGoalFragment;
import com.selmemex.max.main.settings.SettingsProfileFragment;
import com.selmemex.max.service.MaxBLEService;
import com.selmemex.max.splash.BluetoothActivity;
import com.mibevik.wristband.R;

/**
 * 手环 主界面
 */

public class MainActivity extends FragmentActivity implements
		SettingsProfileFragment.OnProfileUpdateListener, SettingsGoalFragment.OnGoalUpdateListener,
		SettingsAlarmFragment.OnAlarmUpdateListener {

	private final String TAG = "MainActivity";

	/**
	 * setRadioCheckState unchecks the other two buttons in code, so the three behave as one
	 * exclusive group.
	 */
	private RadioButton radio_progress, radio_activity, radio_settings;
	/**
	 * Tab indicators; only the image under the checked button is visible, toggled by
	 * setRadioCheckState and setRadioUnCheckState.
	 */
	private ImageView image_progress, image_activity, image_settings;
	/**
	 * Visible only while the settings tab is checked; a click leaves any settings sub-screen and
	 * returns to the main settings list.
	 */
	private TextView text_settings;
	// 进度步骤弹出框
	private ProgressDialog dialog_sync;
	/**
	 * Shared by every add, show and remove helper; the showFragment methods fetch it again if it
	 * is null.
	 */
	private FragmentManager fMgr = getSupportFragmentManager();
	/**
	 * Action string taken from the KEY_TAB extra of the last ACTION_SHOW_ACTIVITY broadcast, and
	 * resent on ACTION_SHOW_ACTIVITY_FINISH; it stays null until the first ACTION_SHOW_ACTIVITY
	 * arrives.
	 */
	private String tab_activity = null;
	/**
	 * Static so fragments can read it through getIsNewStartup; while true, checking the settings
	 * tab opens the profile fragment instead of the settings list.
	 */
	private static boolean isNewStartup = false;

	public static boolean getIsNewStartup() {
		return isNewStartup;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A missing extra reads as false, so a plain launch opens the progress tab.
		isNewStartup = getIntent().getBooleanExtra("KEY_IS_NEW_START_UP",
				false);
		Log.i(TAG, "is new start up:" + isNewStartup);
		// Must follow the read above, because initUI checks a tab according to isNewStartup, and
		// that adds the first fragment before the service is bound.
		initUI();
		initServiceConnection();
		// Loads the stored call and SMS flags before the phone listener and SMS receiver are
		// registered, so the first event already obeys them.
		initRemindListenerState();
		initPhoneListener();
		initSMSReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so tab-switch broadcasts are handled only while
		// the activity is in the foreground.
		initReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 去除BroadcastReceiver
		unregisterReceiver(myBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 去除ServiceConnection
		unbindService(myServiceConnection);
		// The SMS receiver was registered in onCreate, so it is removed here rather than in
		// onPause and keeps forwarding messages while the app runs in the background.
		unregisterReceiver(SMSReceiver);
		DialogHelper.dismissDialog(dialog_sync);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches the default handling; the dialog decides between backgrounding and
		// finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showQuitAPPDialog(this, keyCode);
			// 由对话框决定退出还是后台运行
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button moves the task to the back and keeps the activity and its service
	 * binding alive; the negative button finishes, which runs onDestroy and unbinds the service.
	 */
	private void showQuitAPPDialog(Context context, final int keyCode) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.Notice)
				.setMessage(getString(R.string.finish_app_select))
				.setPositiveButton(R.string.Running_in_the_background,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								moveTaskToBack(false);
							}

						})
				.setNegativeButton(R.string.Completely_exit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {
									finish();
								}
							}
						}).show();
	}

	/**
	 * Unchecking the other two buttons fires myOnCheckedChangeListener with isChecked false for
	 * them, which hides their indicators through setRadioUnCheckState.
	 */
	private void setRadioCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.VISIBLE);
			radio_activity.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_settings.setChecked(false);
		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.VISIBLE);
			radio_progress.setChecked(false);
			radio_activity.setChecked(false);
		}
	}

	private void setRadioUnCheckState(RadioButton radio) {
		if (radio.getId() == R.id.radio_progress) {
			image_progress.setVisibility(View.INVISIBLE);
		} else if (radio.getId() == R.id.radio_activity) {
			image_activity.setVisibility(View.INVISIBLE);
		} else if (radio.getId() == R.id.radio_settings) {
			image_settings.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A null manager or fragment makes this a no-op. commit() schedules the transaction, so the
	 * tag registered here is what later findFragmentByTag lookups use to find the fragment again.
	 */
	public static void addFragment(FragmentManager fMgr, Fragment fragment,
			String fragmentTag) {
		if (fMgr != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			if (fragment != null) {
				ft.add(R.id.layout_content, fragment, fragmentTag);
				ft.commit();
			}
		}
	}

	/**
	 * Hides all known tags in a committed transaction of its own, then shows the fragment in a
	 * second one; with a null fragment everything stays hidden.
	 */
	public static void showFragment(FragmentManager fMgr, Fragment fragment) {
		hideAllFragment(fMgr);
		FragmentTransaction ft = fMgr.beginTransaction();
		if (fragment != null) {
			ft.show(fragment);
			ft.commit();
		}
	}

	/**
	 * Unlike addFragment, fMgr must be non-null here.
	 */
	public static void removeFragment(FragmentManager fMgr, Fragment fragment) {
		if (fragment != null) {
			FragmentTransaction ft = fMgr.beginTransaction();
			ft.remove(fragment);
			ft.commit();
		}
	}

	/**
	 * Hides the fragments under the eleven tags listed below in one transaction; a fragment added
	 * under any other tag stays visible. An empty transaction is still committed when none are
	 * found.
	 */
	public static void hideAllFragment(FragmentManager fMgr) {
		FragmentTransaction ft = fMgr.beginTransaction();
		Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if (fragment_progress != null)
			ft.hide(fragment_progress);
		Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if (fragment_activity != null)
			ft.hide(fragment_activity);
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null)
			ft.hide(fragment_settings);
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null)
			ft.hide(fragment_profile);
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null)
			ft.hide(fragment_goal);
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null)
			ft.hide(fragment_reminder);
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null)
			ft.hide(fragment_alarm);
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null)
			ft.hide(fragment_about_us);
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null)
			ft.hide(fragment_manual);
		Fragment fragment_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null)
			ft.hide(fragment_lost_mode);
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null)
			ft.hide(fragment_remind_function);
		ft.commit();
	}

	/**
	 * The first visit creates ProgressFragment and later visits reuse it, so its state survives
	 * tab switches because it is only hidden, never removed.
	 */
	private void showFragmentProgress() {
		if (fMgr == null)
			fMgr = getSupportFragmentManager();
		Fragment fragment_progress = fMgr.findFragmentByTag("FRAGMENT_PROGRESS");
		if (fragment_progress == null) {
			hideAllFragment(fMgr);
			fragment_progress = new ProgressFragment();
			addFragment(fMgr, fragment_progress, "FRAGMENT_PROGRESS");
		} else {
			showFragment(fMgr, fragment_progress);
		}
	}

	private void showFragmentActivity() {
		if (fMgr == null)
			fMgr = getSupportFragmentManager();
		Fragment fragment_activity = fMgr.findFragmentByTag("FRAGMENT_ACTIVITY");
		if (fragment_activity == null) {
			hideAllFragment(fMgr);
			fragment_activity = new ActivityFragment();
			addFragment(fMgr, fragment_activity, "FRAGMENT_ACTIVITY");
		} else {
			showFragment(fMgr, fragment_activity);
		}
	}

	/**
	 * Each showFragment call hides everything before showing, so if several sub-screens exist only
	 * the last one found in this order stays visible. For example, with profile and alarm both
	 * present, profile is shown and then hidden again when alarm is shown.
	 */
	private void showFragmentSettings() {
		if (fMgr == null)
			fMgr = getSupportFragmentManager();
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null)
			showFragment(fMgr, fragment_profile);
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null)
			showFragment(fMgr, fragment_goal);
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null)
			showFragment(fMgr, fragment_reminder);
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null)
			showFragment(fMgr, fragment_alarm);
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null)
			showFragment(fMgr, fragment_about_us);
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null)
			showFragment(fMgr, fragment_manual);
		Fragment fragment_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null)
			showFragment(fMgr, fragment_lost_mode);
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null)
			showFragment(fMgr, fragment_remind_function);
		
		// The main settings list is used only when no sub-screen exists, and it is created on
		// first use.
		if (fragment_profile == null && fragment_goal == null
				&& fragment_reminder == null && fragment_alarm == null
				&& fragment_about_us == null && fragment_manual == null
				&& fragment_lost_mode == null && fragment_remind_function == null) {
			Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
			if (fragment_settings == null) {
				hideAllFragment(fMgr);
				fragment_settings = new SettingsFragment();
				addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
			} else {
				showFragment(fMgr, fragment_settings);
			}
		}
	}

	/**
	 * Callers pass 0 when the phone starts ringing and 1 when a ring ends without the call going
	 * off hook.
	 */
	private void sendCallRemind(Context context, MaxBLEService mService,
			String number, int callType) {
		// 2 = 已连接
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			mService.write_call_reminder(number, callType);
		} else {
			Toast.makeText(context, context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the sender address reaches the band; the message body is just logged.
	 */
	private void sendSMSRemind(Context context, MaxBLEService mService,
			String number) {
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			mService.write_sms_reminder(number);
		} else {
			Toast.makeText(context, context.getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each sub-screen is removed in its own transaction, so returning later starts it fresh. The
	 * main settings fragment is then shown, or added if it does not exist yet.
	 */
	private void removeSettingSonFragmentAndShowSettingsFragment() {
		if (fMgr == null)
			fMgr = getSupportFragmentManager();
		Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
		if (fragment_profile != null)
			removeFragment(fMgr, fragment_profile);
		Fragment fragment_goal = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_GOAL");
		if (fragment_goal != null)
			removeFragment(fMgr, fragment_goal);
		Fragment fragment_reminder = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMINDER");
		if (fragment_reminder != null)
			removeFragment(fMgr, fragment_reminder);
		Fragment fragment_alarm = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ALARM");
		if (fragment_alarm != null)
			removeFragment(fMgr, fragment_alarm);
		Fragment fragment_about_us = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_ABOUT_US");
		if (fragment_about_us != null)
			removeFragment(fMgr, fragment_about_us);
		Fragment fragment_manual = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_USER_MANUAL");
		if (fragment_manual != null)
			removeFragment(fMgr, fragment_manual);
		Fragment fragment_lost_mode = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_LOST_MODE");
		if (fragment_lost_mode != null)
			removeFragment(fMgr, fragment_lost_mode);
		Fragment fragment_remind_function = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_REMIND_FUNCTION");
		if (fragment_remind_function != null)
			removeFragment(fMgr, fragment_remind_function);
		
		Fragment fragment_settings = fMgr.findFragmentByTag("FRAGMENT_SETTINGS");
		if (fragment_settings != null)
			showFragment(fMgr, fragment_settings);
		else {
			fragment_settings = new SettingsFragment();
			addFragment(fMgr, fragment_settings, "FRAGMENT_SETTINGS");
		}		
	}
	
	// 绑定Service服务
	private MaxBLEService mService = null;

	/**
	 * BIND_AUTO_CREATE starts the service if needed; mService stays null until onServiceConnected
	 * runs, which is why every sender checks it for null.
	 */
	private void initServiceConnection() {
		Intent bindIntent = new Intent(this, MaxBLEService.class);
		bindService(bindIntent, myServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection myServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The framework calls this when the service connection is lost, and clearing the field
			// makes the senders fall back to the toast.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast requires the service to run in this process and return its LocalBinder.
			mService = ((MaxBLEService.LocalBinder) service).getService();
			if (mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
				Log.i(TAG, "connected to device");
			} else {
				Log.i(TAG, "disconnected to device");
			}
		}

	};

	private void initReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_SHOW_PROGRESS");
		f.addAction("ACTION_SHOW_ACTIVITY");
		f.addAction("ACTION_SHOW_ACTIVITY_FINISH");
		f.addAction("ACTION_SET_PROFILE_SUCCESS");
		f.addAction("ACTION_SET_REMIND_SUCCESS");
		registerReceiver(myBroadcastReceiver, f);
	}

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checking a radio button fires myOnCheckedChangeListener, which performs the actual
			// tab switch.
			if (action.equals("ACTION_SHOW_PROGRESS")) {
				radio_progress.setChecked(true);
			} else if (action.equals("ACTION_SHOW_ACTIVITY")) {
				radio_activity.setChecked(true);
				// The extra's value is used as the action of a new broadcast, and it is kept so it
				// can be resent later.
				tab_activity = intent.getStringExtra("KEY_TAB");
				Log.i(TAG, "send " + tab_activity);
				Intent intent_activity = new Intent(tab_activity);
				sendBroadcast(intent_activity);
			} else if (action.equals("ACTION_SHOW_ACTIVITY_FINISH")) {
				// The stored tab action is resent when this broadcast arrives; nothing is sent if
				// no ACTION_SHOW_ACTIVITY has been received yet.
				if (tab_activity != null) {
					Log.i(TAG, "send " + tab_activity);
					Intent intent_activity = new Intent(tab_activity);
					sendBroadcast(intent_activity);
				}
			} else if (action.equals("ACTION_SET_REMIND_SUCCESS")) {
				// Re-reads both reminder flags after they are saved, so the listeners follow the
				// new settings without a restart.
				initRemindListenerState();
			}
		}

	};

	// 新短信提醒
	private boolean isListenSMS = false;

	/**
	 * Registered once for the system SMS_RECEIVED broadcast and removed only in onDestroy.
	 */
	private void initSMSReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("android.provider.Telephony.SMS_RECEIVED");
		registerReceiver(SMSReceiver, f);
	}

	private BroadcastReceiver SMSReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 判断是否短信提醒
			if (isListenSMS) {
				if (intent.getAction().equals(
						"android.provider.Telephony.SMS_RECEIVED")) {
					// MessageHelper turns the intent into SmsMessage parts; an empty result sends
					// nothing, and otherwise only the first part is used, so a multi-part message
					// gives one reminder.
					SmsMessage[] messages = MessageHelper
							.getMessagesFromIntent(intent);
					if (messages.length != 0) {
						SmsMessage message = messages[0];
						Log.i(TAG, message.getOriginatingAddress() + " : "
								+ message.getDisplayOriginatingAddress()
								+ " : " + message.getDisplayMessageBody()
								+ " : " + message.getTimestampMillis());
						// 发送提醒
						sendSMSRemind(MainActivity.this, mService,
								message.getOriginatingAddress());
					}
				}
			}

		}

	};

	// 来电提醒
	private boolean isListenCall = false;
	/**
	 * isHandup is set when a ring is reported and isCalling when the phone goes off hook. Traced:
	 * RINGING sends type 0 and sets isHandup; an IDLE that follows with isCalling still false
	 * sends type 1 and clears isHandup. RINGING, then OFFHOOK, then IDLE sends only the first
	 * reminder.
	 */
	private boolean isHandup = false;
	private boolean isCalling = false;
	/**
	 * The last non-blank number reported by any call-state callback; the IDLE reminder reads this
	 * field rather than that callback's own argument.
	 */
	private String number = null;

	/**
	 * A stored state of 0 turns a reminder on and any other value turns it off. With no row for
	 * the profile, both flags keep their current values, which are false at startup.
	 */
	private void initRemindListenerState() {
		int profileID = BluetoothActivity.initProfileID(this);
		Remind remind = DatabaseProvider.queryRemind(this, profileID);
		if (remind != null) {
			int callState = remind.getCallRemindState();
			if (callState == 0)
				isListenCall = true;
			else
				isListenCall = false;
			int smsState = remind.getSMSRemindState();
			if (smsState == 0) {
				isListenSMS = true;
			} else {
				isListenSMS = false;
			}
		}
	}

	/**
	 * 注册电话状态监听
	 */
	private void initPhoneListener() {
		TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only call-state changes are delivered to the listener.
		tpm.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * 电话状态监听
	 */
	private PhoneStateListener myPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			System.out.println("incomingNumber = " + incomingNumber);
			// Blank numbers never overwrite the stored one, so the IDLE reminder still has the
			// ringing caller's number.
			if (incomingNumber != null && !incomingNumber.equalsIgnoreCase("")
					&& incomingNumber != "") {
				number = incomingNumber;
			}
			// Both the state flags and the reminders change only while call reminders are on.
			if (isListenCall) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.i(TAG, "phone 空闲");
					// 上次是响铃状态, 本次是空闲状态, 中间产生了一次 来电挂断
					if (isHandup && !isCalling) {
						Log.i(TAG, "来电终止");
						System.out.println("Number in idle = " + number);
						sendCallRemind(MainActivity.this, mService, number, 1);
						isHandup = false;
					}
					// Cleared on every IDLE, so the next call is judged on its own.
					isCalling = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					// 来电响铃
					Log.i(TAG, "phone 来电 " + incomingNumber);
					// The ringing reminder uses this callback's number directly.
					sendCallRemind(MainActivity.this, mService, incomingNumber,
							0);
					isHandup = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					// answered or dialled: its end is no hung-up ring
					isCalling = true;
					break;
				default:
					break;
				}
			}
		}

	};

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_progress:
				if (isChecked) {
					// Picking progress or activity ends new-startup mode, so later settings visits
					// take the normal showFragmentSettings path.
					isNewStartup = false;
					setRadioCheckState(radio_progress);
					showFragmentProgress();
				} else {
					setRadioUnCheckState(radio_progress);
				}
				break;
			case R.id.radio_activity:
				if (isChecked) {
					isNewStartup = false;
					setRadioCheckState(radio_activity);
					showFragmentActivity();
				} else {
					setRadioUnCheckState(radio_activity);
				}
				break;
			case R.id.radio_settings:
				if (isChecked) {
					setRadioCheckState(radio_settings);
					text_settings.setVisibility(View.VISIBLE);
					// During new startup the settings tab goes straight to the profile fragment,
					// created on first use, instead of the settings list.
					if (isNewStartup) {
						Fragment fragment_profile = fMgr.findFragmentByTag("FRAGMENT_SETTINGS_PROFILE");
						if (fragment_profile == null) {
							fragment_profile = new SettingsProfileFragment();
							addFragment(fMgr, fragment_profile, "FRAGMENT_SETTINGS_PROFILE");
						} else {
							showFragment(fMgr, fragment_profile);
						}
					} else {
						showFragmentSettings();
					}
				} else {
					setRadioUnCheckState(radio_settings);
					// The return-to-settings text is hidden whenever the settings tab is
					// unchecked.
					text_settings.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}

	};

	// 初始化UI
	private void initUI() {
		radio_progress = (RadioButton) findViewById(R.id.radio_progress);
		radio_progress.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_activity = (RadioButton) findViewById(R.id.radio_activity);
		radio_activity.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_settings = (RadioButton) findViewById(R.id.radio_settings);
		radio_settings.setOnCheckedChangeListener(myOnCheckedChangeListener);
		image_progress = (ImageView) findViewById(R.id.image_progress);
		image_activity = (ImageView) findViewById(R.id.image_activity);
		image_settings = (ImageView) findViewById(R.id.image_settings);
		text_settings = (TextView) findViewById(R.id.text_settings);
		text_settings.setOnClickListener(myOnClickListener);
		text_settings.setVisibility(View.GONE);
		// setChecked fires the change listener at once, so the first tab's fragment is added
		// during onCreate; choosing settings here leaves isNewStartup true.
		if (isNewStartup) {
			radio_settings.setChecked(true);
		} else {
			radio_progress.setChecked(true);
		}
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.text_settings:
				// Cleared first, so the settings tab stops routing to the profile screen after
				// this click.
				isNewStartup = false;
				removeSettingSonFragmentAndShowSettingsFragment();
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
	public void onProfileUpdate() {
		// A profile change sends both the setting and the language command to the band, while goal
		// and alarm changes send only the setting command.
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			mService.send_setting_command(this);
			mService.send_language_setting_command(this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onGoalUpdate() {
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			mService.send_setting_command(this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onAlarmUpdate() {
		if (mService != null && mService.getConnectionState() == MaxBLEService.STATE_CONNECTED) {
			mService.send_setting_command(this);
		} else {
			Toast.makeText(this, getString(R.string.Please_connect_to_your_band_firstly), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void endNewStartUp() {
		isNewStartup = false;
	}
}
