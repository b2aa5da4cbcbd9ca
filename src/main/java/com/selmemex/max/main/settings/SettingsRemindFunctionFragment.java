/*
 * Lets the user turn call and SMS reminders on or off for the current profile and keeps the choice
 * in the database. onCreateView gets the profile ID from BluetoothActivity.initProfileID, looks up
 * the two toggles, then loads any saved Remind row into them. Saving writes a Remind row for that
 * ID, inserting or updating, and broadcasts "ACTION_SET_REMIND_SUCCESS"; the save button then
 * returns to settings.
 */
package com.selmemex.max.main.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;
import com.mibevik.wristband.R;

/**
 * Settings | Reminding function.
 * 
 */
public class SettingsRemindFunctionFragment extends Fragment {
	private ToggleButton button_call_switch, button_sms_switch;
	/**
	 * -1 means no profile ID; in that case nothing is loaded or saved, and the toggles keep their
	 * layout state.
	 */
	private int profileID = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_remind,
				container, false);

		// Must be set before initRemind, which reads it.
		profileID = BluetoothActivity.initProfileID(getActivity());

		initUI(view);
		initRemind();

		return view;
	}

	private void actionBack() {
		SettingsFragment.actionBack(getActivity(), this);
	}

	private void actionSave() {
		Remind remind = new Remind();
		// remind call: 0 when checked, 1 otherwise
		if (button_call_switch.isChecked()) {
			remind.setCallRemindState(0);
		} else {
			remind.setCallRemindState(1);
		}

		// remind sms: 0 when checked, 1 otherwise
		if (button_sms_switch.isChecked()) {
			remind.setSMSRemindState(0);
		} else {
			remind.setSMSRemindState(1);
		}

		// With no profile ID the save is skipped silently, with no toast and no broadcast, though
		// the click handler still goes back.
		if (profileID != -1) {
			Remind temp = DatabaseProvider.queryRemind(getActivity(), profileID);

			// The existence check chooses insert or update, so a second save updates the row
			// instead of inserting again.
			if (temp == null) {
				DatabaseProvider.insertRemind(getActivity(), profileID, remind);
			} else {
				DatabaseProvider.updateRemind(getActivity(), profileID, remind);
			}

			Toast.makeText(getActivity(), getString(R.string.Save_succeeded),
					Toast.LENGTH_SHORT).show();

			// notify remind settings are changed
			Intent intent = new Intent(
					"ACTION_SET_REMIND_SUCCESS");
			getActivity().sendBroadcast(intent);
		}
	}

	private void initRemind() {
		if (profileID != -1) {
			Remind remind = DatabaseProvider
					.queryRemind(getActivity(), profileID);

			if (remind != null) {
				int callState = remind.getCallRemindState();
				// A stored 0 turns a switch on and any other value turns it off, the reverse of
				// actionSave's mapping; with no saved row both are turned off.
				if (callState == 0) {
					button_call_switch.setChecked(true);
				} else {
					button_call_switch.setChecked(false);
				}

				int smsState = remind.getSMSRemindState();
				if (smsState == 0) {
					button_sms_switch.setChecked(true);
				} else {
					button_sms_switch.setChecked(false);
				}
			} else {
				button_call_switch.setChecked(false);
				button_sms_switch.setChecked(false);
			}
		}
	}

	private void initUI(View view) {

		Button button_back = (Button) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		Button button_save = (Button) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		// logo
		ImageView image_logo = (ImageView) view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);


		button_call_switch = (ToggleButton) view
				.findViewById(R.id.button_call_switch);
		button_sms_switch = (ToggleButton) view
				.findViewById(R.id.button_message_switch);

	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// logo
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				actionBack();
				break;
			case R.id.button_save:
				actionSave();
				// Back runs right after save, whether or not anything was stored.
				actionBack();
				break;
			default:
				break;
			}
		}
	};

}
