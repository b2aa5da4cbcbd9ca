package com.selmemex.max.main.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.selmemex.max.been.Goal;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;
import com.mibevik.wristband.R;

/**
 * Settings | Goal: the step, burn and sleep goals of the current profile.
 */
public class SettingsGoalFragment extends Fragment {

	public interface OnGoalUpdateListener {
		public void onGoalUpdate();
	}
	private OnGoalUpdateListener mCallback;

	private int profileID = -1;

	private EditText edit_goal_step, edit_goal_burn, edit_goal_sleep;

	/**
	 * The goal shown on the page: the stored one, else the defaults. An empty field keeps its
	 * value from here on save.
	 */
	private Goal goal;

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
			case R.id.button_save:
				actionSave();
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
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);

		profileID = BluetoothActivity.initProfileID(getActivity());

		initUI(view);
		initGoal();

		return view;
	}

	//
	// callback
	//

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnGoalUpdateListener.
		try {
			mCallback = (OnGoalUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGoalUpdateListener");
		}
	}

	//
	// private
	//

	private void actionBack() {
		// During the first-run flow, back goes to the profile step.
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: "+isNewsStartup);
		if (isNewsStartup) {
			FragmentManager fMgr = getActivity().getSupportFragmentManager();
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsProfileFragment(), "FRAGMENT_SETTINGS_PROFILE");
		} else {
			SettingsFragment.actionBack(getActivity(), this);
		}
	}

	/**
	 * Stores the goal, tells the progress page and the activity, then moves on: to the alarm step
	 * during the first-run flow, else back to settings.
	 */
	private void actionSave() {
		String stepStr = edit_goal_step.getText().toString();
		if (!stepStr.equals("")) {
			goal.setStep(Integer.parseInt(stepStr));
		}
		String burnStr = edit_goal_burn.getText().toString();
		if (!burnStr.equals("")) {
			goal.setBurn(Double.parseDouble(burnStr));
		}
		String sleepStr = edit_goal_sleep.getText().toString();
		if (!sleepStr.equals("")) {
			goal.setSleep(Double.parseDouble(sleepStr));
		}

		// There is one goal row per profile, so it is inserted the first time and updated after
		// that.
		Goal temp = DatabaseProvider.queryGoal(getActivity(), profileID);
		if (temp==null) {
			DatabaseProvider.insertGoal(getActivity(), profileID, goal);
		} else {
			DatabaseProvider.updateGoal(getActivity(), profileID, goal);
		}

		// notify others
		Intent intent = new Intent("ACTION_SET_GOAL_SUCCESS");
		getActivity().sendBroadcast(intent);
		mCallback.onGoalUpdate();

		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: "+isNewsStartup);
		FragmentManager fMgr = getActivity().getSupportFragmentManager();
		if (isNewsStartup) {
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsAlarmFragment(), "FRAGMENT_SETTINGS_ALARM");
		} else {
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
			MainActivity.removeFragment(fMgr, this);
			MainActivity.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
		}
	}

	/**
	 * Fills the fields from the stored goal, or from ParserHelper's defaults when the profile has
	 * none.
	 */
	private void initGoal() {
		goal = DatabaseProvider.queryGoal(getActivity(), profileID);
		if (goal==null) {
			goal = new Goal();
			goal.setStep(ParserHelper.DEFAULT_GOAL_STEP);
			goal.setBurn(ParserHelper.DEFAULT_GOAL_BURN);
			goal.setSleep(ParserHelper.DEFAULT_GOAL_SLEEP);
		}
		edit_goal_step.setText(String.valueOf(goal.getStep()));
		edit_goal_burn.setText(String.valueOf(goal.getBurn()));
		edit_goal_sleep.setText(String.valueOf(goal.getSleep()));
	}

	private void initUI(View view) {
		Button button_back = (Button)view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		Button button_save = (Button)view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		ImageView image_logo = (ImageView)view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		edit_goal_step = (EditText)view.findViewById(R.id.edit_goal_step);
		edit_goal_burn = (EditText)view.findViewById(R.id.edit_goal_burn);
		edit_goal_sleep = (EditText)view.findViewById(R.id.edit_goal_sleep);
	}
}
