/*
 * Shows and edits the wristband user's profile: gender, name, language, height, weight and a begin
 * and end hour. onCreateView reads the last saved profile name from the "KEY_WRISTBAND"
 * preferences, looks up the views in initUI, then fills them from the database in initProfileData.
 * Name is changed through a dialog, and language and times through two wheel panels whose commit
 * buttons write the choice back into text views. actionSave reads those views, stores a Profile
 * keyed by name, saves the name to preferences and announces the change by broadcast and through
 * the host's OnProfileUpdateListener. During first-run setup, saving moves on to the goal screen
 * and going back returns to BluetoothActivity.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;
import com.mibevik.wristband.R;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Active "Profile" in "Settings".
 * 
 */
public class SettingsProfileFragment extends Fragment {
	/**
	 * Callback the host activity must implement; actionSave calls it after the profile row and the
	 * preferred name have been written.
	 */
	public interface OnProfileUpdateListener {
		public void onProfileUpdate();
	}
	
	/**
	 * Free-text numeric inputs; they are made invisible while the time wheel is open, and shown
	 * again on time commit or when the language wheel opens.
	 */
	private EditText edit_height, edit_weight;

	/**
	 * initUI checks man by default; actionSave maps man to gender 1 and woman to 0.
	 */
	private RadioButton radio_man, radio_woman;

	// Dialog box button to modify data, user name,
	private TextView text_name;

	// Dialog box button to modify data, language
	private TextView text_language;

	// Dialog box button to modify data, time. compass of two levels
	private TextView text_time_begin, text_time_end;

	/**
	 * Both are looked up from layout_wheel_language in initUI, so they are the same panel: the
	 * language click opens it as view_select and its commit closes it as view_language_select.
	 */
	private View view_select, view_language_select;

	// Language option box
	private WheelView wheel_language, wheel_select;

	// A time selection box
	private View view_time;

	// Hour selection box
	private WheelView wheel_hour;// HOUR
	// Allocation of the hour box
	private ArrayWheelAdapter<String> adapter_hour_23, adapter_hour_24;

	// MINUTE
	private WheelView wheel_minute;
	// Space allocation of the minute
	private ArrayWheelAdapter<String> adapter_minute;

	/**
	 * Shared by wheel_language and wheel_select, which are the same wheel_wheel view.
	 */
	private ArrayWheelAdapter<String> adapter_language;

	/**
	 * Opened in onCreateView; actionSave reopens it if it is still null before writing the name.
	 */
	private SharedPreferences mPrefs = null;
	/**
	 * Name of the profile row to load; "NAME" when none has been saved yet.
	 */
	private String profile_name = null;

	/**
	 * Set in onAttach, which runs before onCreateView, so it is in place before any save button
	 * click.
	 */
	private OnProfileUpdateListener mCallback;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Failing here surfaces a wrong host at attach time rather than at the first save.
			mCallback = (OnProfileUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnProfileUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_profile_,
				container, false);

		// The same "KEY_WRISTBAND" file and "KEY_PROFILE_NAME" key are written
		// by actionSave, so this reloads the last saved profile. It falls back to "NAME" if
		// nothing has been saved yet.
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND",
				Activity.MODE_PRIVATE);
		profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		System.out.println("save name: " + profile_name);

		// initUI must run first because initProfileData writes into the views it looks up.
		initUI(view);
		initProfileData();

		return view;
	}

	private void actionBack() {

		// During first-run setup there is no settings screen to return to, so the activity is
		// replaced by BluetoothActivity and finished.
		boolean isNewsStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewsStartup);

		if (isNewsStartup) {
			Intent intent = new Intent(getActivity(), BluetoothActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		} else {
			SettingsFragment.actionBack(getActivity(), this);
		}
	}

	private void actionSave() {
		String time_begin = text_time_begin.getText().toString();
		String time_end = text_time_end.getText().toString();
		// Nothing is saved unless the end hour is strictly later than the begin hour; otherwise
		// only a failure toast is shown.
		boolean isTimeOk = checkDatatime(time_begin, time_end);

		if (isTimeOk) {
			Profile profile = new Profile();
			String hourStr;

			/*
			 * Write Gender && Name && Weight && Ingle && Start of time and end
			 * time to the Profile table
			 */
			// gender
			if (radio_man.isChecked()) {
				// If neither radio is checked, setGender is not called and the Profile keeps its
				// own default.
				profile.setGender(1);
			} else if (radio_woman.isChecked()) {
				profile.setGender(0);
			}

			// name
			String nameTemp = text_name.getText().toString();
			String name;
			// The localized placeholder and the literal "NAME" in any case, such as "name", are
			// all stored as "NAME", so the stored key does not depend on the UI language;
			// initProfileData turns it back into the localized text.
			if (nameTemp.equalsIgnoreCase(getString(R.string.NAME))
					|| nameTemp.equalsIgnoreCase("NAME")) {
				name = "NAME";
				System.out.println("NAME");
			} else {
				name = nameTemp;
				System.out.println("naaaa");
			}

			profile.setName(name);

			// language
			profile.setLanguage(text_language.getText().toString());

			// height
			String heightStr = edit_height.getText().toString();
			// An empty field, or text that is not a number such as a lone ".", leaves height
			// unset.
			if (heightStr != null && !heightStr.equals("")) {
				try {
					profile.setHeight(Double.parseDouble(heightStr));
				} catch (NumberFormatException e) {
					// left unset, as for an empty field
				}
			}

			// weight
			String weightStr = edit_weight.getText().toString();
			if (weightStr != null && !weightStr.equals("")) {
				try {
					profile.setWeight(Double.parseDouble(weightStr));
				} catch (NumberFormatException e) {
					// left unset, as for an empty field
				}
			}

			// time begin
			if (time_begin != null && !time_begin.equals("")) {
				// Only the first two characters, the hour, are kept and minutes are dropped, so
				// "09:30" is saved as 9 and reloads with the first ARRAY_MINUTE_ONE entry as its
				// minutes.
				hourStr = time_begin.substring(0, 2);
				int hour = Integer.parseInt(hourStr);
				profile.setDatetimeBegin(hour);
			}

			// time end
			if (time_end != null && !time_end.equals("")) {
				// Same as the begin time: "18:45" is saved as hour 18.
				hourStr = time_end.substring(0, 2);
				int hour = Integer.parseInt(hourStr);
				profile.setDatetimeEnd(hour);
			}

			System.out.println("name = " + name);
			// check existance
			Profile temp = DatabaseProvider
					.queryProfile(getActivity(), name);

			// The name is the lookup key: saving under an existing name overwrites that row, while
			// a new name adds a row, and this method does not remove the row of the previous name.
			if (temp == null) {
				// name not exist, insert
				System.out.println("insert");
				DatabaseProvider.insertProfile(getActivity(), profile);
			} else {
				// name exist, update
				System.out.println("update");
				DatabaseProvider.updateProfile(getActivity(), name, profile);
			}

			// remember the profile name for use in other fragments
			if (mPrefs == null)
				mPrefs = getActivity().getSharedPreferences(
						"KEY_WRISTBAND", Activity.MODE_PRIVATE);
			// commit writes synchronously, so the name is stored before the broadcast and callback
			// below let other code read it.
			SharedPreferences.Editor editor = this.mPrefs.edit();
			editor.putString("KEY_PROFILE_NAME", name);
			editor.commit();
			// notify others
			Intent intent = new Intent(
					"ACTION_SET_PROFILE_SUCCESS");
			getActivity().sendBroadcast(intent);
			// Listeners are told both by broadcast and through the activity callback, only after
			// the database and preferences are written.
			mCallback.onProfileUpdate();

			// new start up?
			boolean isNewsStartup = MainActivity.getIsNewStartup();
			Log.i(getTag(), "is new start up: " + isNewsStartup);
			// In first-run setup, saving continues to the goal screen; otherwise a success toast
			// is shown and the main settings screen replaces this one.
			if (isNewsStartup) {
				FragmentManager fMgr = getActivity()
						.getSupportFragmentManager();
				MainActivity.removeFragment(fMgr, this);
				MainActivity
						.addFragment(fMgr, new SettingsGoalFragment(),
								"FRAGMENT_SETTINGS_GOAL");
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.Save_succeeded), Toast.LENGTH_SHORT)
						.show();
				FragmentManager fMgr = getActivity()
						.getSupportFragmentManager();
				MainActivity.removeFragment(fMgr, this);
				MainActivity.addFragment(fMgr, new SettingsFragment(),
						"FRAGMENT_SETTINGS");
			}
		} else {
			Toast.makeText(getActivity(),
					getString(R.string.Profile_save_fail_datetime),
					Toast.LENGTH_SHORT).show();
		}

	}

	private void actionClickName() {
		// The dialog only changes text_name, and nothing is stored until actionSave; an empty
		// entry keeps the old name and shows a toast, while a name of only spaces is not empty and
		// is accepted.
		final EditText inputName = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.Enter_your_name).setView(inputName)
				.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = inputName.getEditableText().toString();
						if (!name.equals("")) {
							text_name.setText(name);
						} else {
							Toast.makeText(getActivity(), R.string.name_can_not_be_empty, Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/*
	 * Click time (start time and end time) ---------------
	 */
	private int clickTimeType = 0;

	/**
	 * Opens the hour and minute panel for the field chosen by clickTimeType (1 begin, 2 end),
	 * which the click listener sets just before calling. The hour wheel swaps adapters so begin
	 * picks from ARRAY_HOUR_23 and end from ARRAY_HOUR_24. The current text is split at ":" and
	 * each part is passed to WheelHelper with the matching array, so "07:30" positions the wheels
	 * on "07" and "30".
	 */
	private void actionClickTime() {
		edit_height.setVisibility(View.INVISIBLE);
		edit_weight.setVisibility(View.INVISIBLE);
		// The language panel is closed first so only one wheel panel is open at a time.
		hideWheel(view_select);

		String time;
		String hourStr;
		String minuteStr;
		int index;

		if (clickTimeType == 1) {
			wheel_hour.setViewAdapter(adapter_hour_23);
			wheel_minute.setViewAdapter(adapter_minute);

			time = text_time_begin.getText().toString();
			index = time.indexOf(":");
			hourStr = time.substring(0, index);
			System.out.println("hourStr = " + hourStr);
			minuteStr = time.substring(index + 1, time.length());

			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_23,
					wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr,
					Global.ARRAY_MINUTE_ONE, wheel_minute);
		} else if (clickTimeType == 2) {
			wheel_hour.setViewAdapter(adapter_hour_24);
			wheel_minute.setViewAdapter(adapter_minute);

			time = text_time_end.getText().toString();
			index = time.indexOf(":");
			hourStr = time.substring(0, index);
			minuteStr = time.substring(index + 1, time.length());
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_24,
					wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr,
					Global.ARRAY_MINUTE_ONE, wheel_minute);
		}

		showWheel(view_time);
	}

	/*
	 * Language selection ----------------
	 */
	private void actionClickLanguage() {
		// The time panel closes, so the fields it hid come back.
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		// Closing the time panel keeps only one wheel panel open at a time.
		hideWheel(view_time);

		wheel_select.setViewAdapter(adapter_language);

		String language = text_language.getText().toString();
		System.out.println("language = " + language);
		WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE,
				wheel_select);

		showWheel(view_select);
	}

	/**
	 * Reads wheel_language, which is the same view as wheel_select set up in actionClickLanguage,
	 * and only shows the chosen language; it is stored by actionSave.
	 */
	private void actionClickLanguageCommit() {
		hideWheel(view_language_select);

		String language = Global.ARRAY_LANGUAGE[wheel_language
				.getCurrentItem()];
		text_language.setText(language);
	}

	private void actionTimeCommit() {
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		hideWheel(view_time);

		// Wheel positions index the same arrays the adapters were built from, so a position maps
		// straight to its label. clickTimeType must still match what actionClickTime used to pick
		// the hour array and target field; labels "08" and "15" give "08:15".
		String minute = Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];

		if (clickTimeType == 1) {
			String hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];

			text_time_begin.setText(hour + ":" + minute);
		} else if (clickTimeType == 2) {
			String hour = Global.ARRAY_HOUR_24[wheel_hour.getCurrentItem()];

			text_time_end.setText(hour + ":" + minute);
		}
	}

	public static void showWheel(View view_wheel) {

		// isShown is false when the view or any ancestor is hidden, so VISIBLE is only set when
		// the panel is not already on screen.
		if (view_wheel != null && !view_wheel.isShown()) {
			view_wheel.setVisibility(View.VISIBLE);
		}
	}

	public static void showWheel(View view_wheel, WheelView wheel1,
			WheelView wheel2) {

		if (view_wheel != null && !view_wheel.isShown()) {
			view_wheel.setVisibility(View.VISIBLE);
			// The wheels reset to their first item only when the panel actually opens, not when it
			// was already showing.
			wheel1.setCurrentItem(0);
			wheel2.setCurrentItem(0);
		}
	}

	public static void hideWheel(View view_wheel) {

		if (view_wheel != null && view_wheel.isShown()) {
			// GONE rather than INVISIBLE, so the closed panel takes no layout space.
			view_wheel.setVisibility(View.GONE);
		}
	}

	public static boolean checkDatatime(String datetime_begin,
			String datetime_end) {
		// Compares only the two-character hour prefixes and ignores minutes. "09:30" and "18:00"
		// give 9 and 18, which is true, while "10:00" and "10:45" give 10 and 10, which is false.
		// A null argument also gives false.
		boolean result = false;

		if (datetime_begin != null && datetime_end != null) {
			String hour_begin = datetime_begin.substring(0, 2);
			String hour_end = datetime_end.substring(0, 2);

			int begin = Integer.parseInt(hour_begin);
			int end = Integer.parseInt(hour_end);

			if (end > begin) {
				result = true;
			}
		}

		return result;
	}

	private void initProfileData() {
		String nameQuery = profile_name;
		// Loads the row saved under the name from preferences; with no row the form gets the
		// defaults in the else branch.
		Profile profile = DatabaseProvider
				.queryProfile(getActivity(), nameQuery);

		if (profile != null) {
			System.out.println(profile.getID() + "," + profile.getName() + ", "
					+ profile.getGender() + ", " + profile.getHeight() + ", "
					+ profile.getWeight());

			// name
			String name = profile.getName();

			// The stored placeholder "NAME" is shown as the localized R.string.NAME text.
			if (name.equalsIgnoreCase("NAME")
					|| name.equalsIgnoreCase(getString(R.string.NAME))) {
				text_name.setText(getString(R.string.NAME));
			} else {
				text_name.setText(name);
			}

			// language
			text_language.setText(profile.getLanguage());

			// gender
			if (profile.getGender() == 1) {
				// Any gender other than 1 checks woman.
				radio_man.setChecked(true);
			} else {
				radio_woman.setChecked(true);
			}

			// height
			double height = profile.getHeight();
			// A zero height or weight counts as unset and leaves the field empty, matching a save
			// with an empty field.
			if (height != 0) {
				edit_height.setText(String.valueOf(height));
			}

			// weight
			double weight = profile.getWeight();
			if (weight != 0) {
				edit_weight.setText(Global.df_1.format(weight));
			}

			// datetime_begin
			text_time_begin.setText(Global.df_1.format(profile
					.getDatetimeBegin()) + ":" + Global.ARRAY_MINUTE_ONE[0]);

			// datetime_end
			text_time_end.setText(Global.df_1.format(profile.getDatetimeEnd())
					+ ":" + Global.ARRAY_MINUTE_ONE[0]);
		} else {
			// use default data
			text_name.setText(getString(R.string.NAME));
			// Defaults when no row exists: man, English, empty height and weight, and times taken
			// from the value7 and value10 strings.
			text_language.setText(getString(R.string.English));
			radio_man.setChecked(true);
			edit_height.setText("");
			edit_weight.setText("");
			text_time_begin.setText(getString(R.string.value7));
			text_time_end.setText(getString(R.string.value10));
		}

		/**
		 * Test query profile
		 */
		List<Profile> profileList = DatabaseProvider
				.queryProfile(getActivity());

		// Only prints each stored profile's ID and name to standard output; the form is not
		// changed.
		for (Profile test : profileList) {
			System.out.println(test.getID() + "," + test.getName() + "==");
		}

	}

	/*
	 * Initialize the UI ---------------
	 */
	private void initUI(View view) {

		Button button_back = (Button) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		Button button_save = (Button) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		radio_man = (RadioButton) view.findViewById(R.id.radio_man);
		// Man starts checked; initProfileData may switch it to woman.
		radio_man.setChecked(true);
		radio_woman = (RadioButton) view.findViewById(R.id.radio_woman);

		edit_height = (EditText) view.findViewById(R.id.edit_height);
		edit_weight = (EditText) view.findViewById(R.id.edit_weight);

		// user name
		text_name = (TextView) view.findViewById(R.id.text_name);
		// language
		text_language = (TextView) view.findViewById(R.id.text_language);

		// Click Name
		View view_name = view.findViewById(R.id.layout_name);
		view_name.setOnClickListener(myOnClickListener);

		// Click Language
		View view_language = view.findViewById(R.id.layout_language);
		view_language.setOnClickListener(myOnClickListener);

		// logo
		ImageView image_logo = (ImageView) view
				.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		/**
		 * Language selection
		 */

		view_select = view.findViewById(R.id.layout_wheel_language);

		// language
		view_language_select = view.findViewById(R.id.layout_wheel_language);

		// Commit
		Button button_duration_commit = (Button) view
				.findViewById(R.id.button_one_wheel_commit);
		// This commit button belongs to the one-wheel language panel and is dispatched to
		// actionClickLanguageCommit.
		button_duration_commit.setOnClickListener(myOnClickListener);

		// Language list
		adapter_language = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_LANGUAGE);

		wheel_language = (WheelView) view.findViewById(R.id.wheel_wheel);
		wheel_language.setViewAdapter(adapter_language);

		// Found by the same wheel_wheel ID as wheel_language, so both fields hold one wheel with
		// the language adapter.
		wheel_select = (WheelView) view.findViewById(R.id.wheel_wheel);
		wheel_select.setViewAdapter(adapter_language);

		/**
		 * Time choose (Layer 2 compass)
		 */

		view_time = view.findViewById(R.id.layout_wheel_time);

		// Commit
		Button button_time_commit = (Button) view
				.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);

		// Hour and minute list
		adapter_hour_23 = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_HOUR_23);
		adapter_hour_24 = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_HOUR_24);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(),
				Global.ARRAY_MINUTE_ONE);

		wheel_hour = (WheelView) view.findViewById(R.id.wheel_hour);
		// Starts with the begin-hour list; actionClickTime swaps in the ARRAY_HOUR_24 adapter for
		// the end field.
		wheel_hour.setViewAdapter(adapter_hour_23);

		wheel_minute = (WheelView) view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);

		// time
		text_time_begin = (TextView) view
				.findViewById(R.id.text_date_time_begin);
		text_time_begin.setOnClickListener(myOnClickListener);

		text_time_end = (TextView) view.findViewById(R.id.text_date_time_end);
		text_time_end.setOnClickListener(myOnClickListener);

	}

	/**
	 * One listener serves every clickable view and dispatches by view ID. For the two time fields
	 * it sets clickTimeType before opening the panel, and the later time commit depends on that
	 * value.
	 */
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
				break;
			case R.id.layout_name:
				actionClickName();
				break;
			case R.id.layout_language:
				actionClickLanguage();
				break;
			case R.id.text_date_time_begin:
				clickTimeType = 1;
				actionClickTime();
				break;
			case R.id.text_date_time_end:
				clickTimeType = 2;
				actionClickTime();
				break;

			// Language selection - Commit
			case R.id.button_one_wheel_commit:
				actionClickLanguageCommit();
				break;
			// Time selection - Commit
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
			default:
				break;
			}
		}
	};

}
