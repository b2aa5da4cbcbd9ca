/*
 * Lets the user edit three alarms for the current profile, each an on/off toggle plus an
 * hour:minute time. onCreateView gets the profile ID, wires the views in initUI, then initAlarm
 * fills them from the stored Alarm or from the current clock. Tapping a time text records which
 * slot was chosen in clickTimeType and opens a two-wheel picker preset to that time; its commit
 * button writes the picked value back into that slot's text. Save parses the three texts back into
 * numbers, inserts or updates the profile's Alarm row, notifies the host activity and navigates
 * away. Between picking and saving, the chosen times live only in the text views.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.max.been.Alarm;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;
import com.mibevik.wristband.R;

import java.util.Calendar;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SettingsAlarmFragment extends Fragment {
	
	/**
	 * The host activity must implement this; onAttach casts it so that actionSave can report a
	 * saved alarm and, during first start-up, the end of that flow.
	 */
	public interface OnAlarmUpdateListener {
		public void onAlarmUpdate();
		public void endNewStartUp();
	}
	private OnAlarmUpdateListener mCallback;
	
	/**
	 * -1 is treated as having no profile, in which case initAlarm loads nothing and
	 * saveAlarmToDatabase writes nothing.
	 */
	private int profileID = -1;
	
    private ToggleButton button_switch;
    private ToggleButton button_switch_1;
    private ToggleButton button_switch_2;

    private WheelView wheel_hour;
    private WheelView wheel_minute;
    private WheelView wheel_duration;
    private ArrayWheelAdapter<String> adapter_hour;
    private ArrayWheelAdapter<String> adapter_minute;
    private ArrayWheelAdapter<String> adapter_duration;
    
    private View view_time;
    private View view_duration;
    private TextView text_time;
    private TextView text_time_1;
    private TextView text_time_2;
    /**
     * Stays 0 until a time text is tapped; 1, 2 and 3 select text_time, text_time_1 and
     * text_time_2, and both actionClickTime and actionTimeCommit switch on it.
     */
    private int clickTimeType = 0;
    
    
    /**
     * One listener serves every clickable view and dispatches on the view ID; each time text sets
     * clickTimeType before opening the picker so the later commit knows which slot to fill.
     */
    private OnClickListener myOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				actionBack();
				break;
			case R.id.text_time:
				clickTimeType = 1;
				actionClickTime();
				break;
			case R.id.text_time_1:
				clickTimeType = 2;
				actionClickTime();
				break;
			case R.id.text_time_2:
				clickTimeType = 3;
				actionClickTime();
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			default:
				break;
			}
		}
	};
	
	//
	// fragment life cycle
	//
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_alarm, container, false);
		
		// The profile ID must be set before initAlarm runs, since it is used as the database key
		// for the query.
		profileID = BluetoothActivity.initProfileID(getActivity());
		
		initUI(view);
		// initUI must come first, because initAlarm writes into the toggles and text views that
		// initUI looks up.
		initAlarm();
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	//
	// callback
	//
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// A host that does not implement the interface fails here at attach time, not later
			// when a callback is first used.
			mCallback = (OnAlarmUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnUpdateListener");
		}
	}
	
	//
	// private
	//
	
	private void actionBack() {		
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: "+isNewsStartup);
		// During first start-up, back moves on to the goal settings screen instead of returning
		// through SettingsFragment.
		if (isNewsStartup) {
			FragmentManager fMgr = getActivity().getSupportFragmentManager();
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsGoalFragment(), "FRAGMENT_SETTINGS_GOAL");
		} else {
			SettingsFragment.actionBack(getActivity(), this);
		}
	}
	
	private void actionSave() {
		// The row is written before the host is notified, so onAlarmUpdate sees the new values.
		saveAlarmToDatabase();
		mCallback.onAlarmUpdate();
		
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: "+isNewsStartup);
		if (isNewsStartup) {
			
			FragmentManager fMgr = getActivity().getSupportFragmentManager();
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
			
			// Clearing this stored flag ends the first start-up path for later launches; commit()
			// writes synchronously before endNewStartUp is called.
			SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("KEY_IS_NEW_START_UP", false);				
			editor.commit();

			mCallback.endNewStartUp();
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
			FragmentManager fMgr = getActivity().getSupportFragmentManager();
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
		}
	}
	
	private void saveAlarmToDatabase() {
		Alarm alarm = new Alarm();
		
		// A checked toggle is stored as state 0 and an unchecked one as 1; initAlarm reads it back
		// the same way, so 0 means on.
		if(button_switch.isChecked()) {
	    	alarm.setState(0);
		} else {
			alarm.setState(1);
		}
		if(button_switch_1.isChecked()) {
	    	alarm.setState_1(0);
		} else {
			alarm.setState_1(1);
		}
		if(button_switch_2.isChecked()) {
	    	alarm.setState_2(0);
		} else {
			alarm.setState_2(1);
		}
		
		// Each time text is split at its first colon, so a text without one makes indexOf return
		// -1 and substring throw.
		String time = text_time.getText().toString();
		int index = time.indexOf(":");
		String time_1 = text_time_1.getText().toString();
		int index1 = time_1.indexOf(":");
		String time_2 = text_time_2.getText().toString();
		int index2 = time_2.indexOf(":");
		
		String hourStr = time.substring(0, index);
		String hourStr_1 = time_1.substring(0, index1);
		String hourStr_2 = time_2.substring(0, index2);
		System.out.println("****"+hourStr+"****"+hourStr_1+"****"+hourStr_2);
		// Exactly two characters after the colon are taken as the minute: for "07:30" the index is
		// 2, the hour "07" parses to 7 and substring(3, 5) gives "30", which parses to 30.
		String minuteStr = time.substring(index + 1, index + 1 + 2);
		String minuteStr_1 = time_1.substring(index1 + 1, index1 + 1 + 2);
		String minuteStr_2 = time_2.substring(index2 + 1, index2 + 1 + 2);
		
		alarm.setHour(Integer.parseInt(hourStr));
		alarm.setMinute(Integer.parseInt(minuteStr));
		
		alarm.setHour_1(Integer.parseInt(hourStr_1));
		alarm.setMinute_1(Integer.parseInt(minuteStr_1));
		
		alarm.setHour_2(Integer.parseInt(hourStr_2));
		alarm.setMinute_2(Integer.parseInt(minuteStr_2));
		
		// An existing row for this profile is updated; otherwise a new one is inserted.
		if (profileID!=-1) {
			Alarm temp = DatabaseProvider.queryAlarm(getActivity(), profileID);
			if (temp==null) {
				DatabaseProvider.insertAlarm(getActivity(), profileID, alarm);
			} else {
				DatabaseProvider.updateAlarm(getActivity(), profileID, alarm);
			}

		}
	}
	
	private void actionTimeCommit() {
		// Hides the picker and builds the text from the wheels' current positions in the same
		// arrays they were filled from, so the text matches what the user saw.
		SettingsProfileFragment.hideWheel(view_time);
		
		String hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
		String minute = Global.ARRAY_MINUTE[wheel_minute.getCurrentItem()];
		
		// With clickTimeType still 0, no text is changed.
		switch (clickTimeType) {
		case 1:
			text_time.setText(hour+":"+minute);
			break;
		case 2:
			text_time_1.setText(hour+":"+minute);
			break;
		case 3:
			text_time_2.setText(hour+":"+minute);
			break;
		default:
			break;
		}
	}
	
	private void actionClickTime() {
		
		// Only the time picker is meant to be visible, so the duration panel is hidden before the
		// time panel is shown.
		SettingsProfileFragment.hideWheel(view_duration);
		
		String time = null;
		switch (clickTimeType) {
		case 1:
			time = text_time.getText().toString();
			break;
			
		case 2:
			time = text_time_1.getText().toString();
			break;
			
		case 3:
			time = text_time_2.getText().toString();
			break;
			
		default:
			break;
		}
	
		// Unlike saveAlarmToDatabase, the minute here is everything after the colon; WheelHelper
		// then positions each wheel on the matching array entry.
		int index = time.indexOf(":");
		String hourStr = time.substring(0, index);
		String minuteStr = time.substring(index + 1, time.length());
		
		WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_23, wheel_hour);
		WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE, wheel_minute);
		SettingsProfileFragment.showWheel(view_time);
	}
	
	private void initAlarm() {
		
		// With no profile, the toggles and time texts keep whatever the layout gives them.
		if (profileID!=-1) {
			Alarm alarm = DatabaseProvider.queryAlarm(getActivity(), profileID);
			if (alarm!=null) {
				int state = alarm.getState();
				int hour = alarm.getHour();
				int minute = alarm.getMinute();

				int state_1 = alarm.getState_1();
				int hour_1 = alarm.getHour_1();
				int minute_1 = alarm.getMinute_1();

				int state_2 = alarm.getState_2();
				int hour_2 = alarm.getHour_2();
				int minute_2 = alarm.getMinute_2();
				
				// State 0 means on, matching how saveAlarmToDatabase stores a checked toggle.
				if (state==0) {
					button_switch.setChecked(true);
				} else {
					button_switch.setChecked(false);
				}
				
				if (state_1==0) {
					button_switch_1.setChecked(true);
				} else {
					button_switch_1.setChecked(false);
				}
				
				if (state_2==0) {
					button_switch_2.setChecked(true);
				} else {
					button_switch_2.setChecked(false);
				}
				
				// Each part is formatted with Global.df_1 and joined with a colon, which is the
				// form that actionClickTime and saveAlarmToDatabase later split.
				text_time.setText(Global.df_1.format(hour)+":"+Global.df_1.format(minute));
				text_time_1.setText(Global.df_1.format(hour_1)+":"+Global.df_1.format(minute_1));
				text_time_2.setText(Global.df_1.format(hour_2)+":"+Global.df_1.format(minute_2));
			} else {
				// With no stored alarm, all three alarms start off and all three times start at
				// the current hour and minute of the device clock.
				button_switch.setChecked(false);
				button_switch_1.setChecked(false);
				button_switch_2.setChecked(false);
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				text_time.setText(Global.df_1.format(hour)+":"+Global.df_1.format(minute));
				text_time_1.setText(Global.df_1.format(hour)+":"+Global.df_1.format(minute));
				text_time_2.setText(Global.df_1.format(hour)+":"+Global.df_1.format(minute));
			}
		}
	}
	
	private void initUI(View view) {
        Button button_back = (Button)view.findViewById(R.id.button_back);
        button_back.setOnClickListener(myOnClickListener);

        Button button_save = (Button)view.findViewById(R.id.button_save);
        button_save.setOnClickListener(myOnClickListener);
        
        ImageView image_logo = (ImageView)view.findViewById(R.id.image_title_logo);
        image_logo.setOnClickListener(myOnClickListener);
        
        text_time = (TextView)view.findViewById(R.id.text_time);
        text_time.setOnClickListener(myOnClickListener);
        
        text_time_1 = (TextView)view.findViewById(R.id.text_time_1);
        text_time_1.setOnClickListener(myOnClickListener);
        
        text_time_2 = (TextView)view.findViewById(R.id.text_time_2);
        text_time_2.setOnClickListener(myOnClickListener);
        
        // These three toggles map to state, state_1 and state_2 of the Alarm in both
        // saveAlarmToDatabase and initAlarm.
        button_switch = (ToggleButton)view.findViewById(R.id.button_alarm_switch);
        button_switch_1 = (ToggleButton)view.findViewById(R.id.button_alarm_switch_1);
        button_switch_2 = (ToggleButton)view.findViewById(R.id.button_alarm_switch_2);
        
        // wheel
		view_time = view.findViewById(R.id.layout_wheel_time);
		view_duration = view.findViewById(R.id.layout_wheel_duration);
		
		Button button_time_commit = (Button)view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);
		
		Button button_duration_commit = (Button)view.findViewById(R.id.button_one_wheel_commit);
		button_duration_commit.setOnClickListener(myOnClickListener);
		
		// The hour and minute wheels share their arrays with actionTimeCommit and actionClickTime,
		// so wheel positions and array indexes line up.
		adapter_hour = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE);
		adapter_duration = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_DURATION);
		
		wheel_hour = (WheelView)view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(adapter_hour);
		
		wheel_minute = (WheelView)view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		wheel_duration = (WheelView)view.findViewById(R.id.wheel_wheel);
		wheel_duration.setViewAdapter(adapter_duration);
	}
}
