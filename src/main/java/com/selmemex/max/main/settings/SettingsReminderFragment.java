package com.selmemex.max.main.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.mibevik.wristband.R;

/**
 * Settings | Reminder: a title and a text only. Nothing is stored or sent from here.
 */
public class SettingsReminderFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_reminder, container, false);
		view.findViewById(R.id.button_back).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		return view;
	}

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The logo goes to Progress, back returns to the settings root.
			if (v.getId() == R.id.image_title_logo) {
				ActivityFragment.actionClickLogo(getActivity());
			} else {
				SettingsFragment.actionBack(getActivity(), SettingsReminderFragment.this);
			}
		}
	};
}
