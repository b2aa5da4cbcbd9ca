/*
 * Shows one day of wristband history for the current profile as burned calories, steps or sleep,
 * picked with three radio buttons. On resume, on the date arrows and on app broadcasts,
 * getGoalValue loads the goals and getDataAndUpdateUI reads the day total and the hourly rows from
 * DatabaseProvider. It lays those rows onto a 24-slot hour map; the checked mode then fills the
 * circle texts and progress bar, and showChart rebuilds the line chart. Dragging on the chart maps
 * the touch x to an hour slot and shows that hour's value in the LineValue overlay. Goals must be
 * loaded before a day is shown, since every mode divides by them.
 */
package com.selmemex.max.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ChartHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;
import com.selmemex.max.view.LineValue;
import com.mibevik.wristband.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ActivityFragment extends Fragment {
	private RadioButton radio_burn, radio_step, radio_sleep;
	private TextView text_big_circle_label, text_big_circle_value, text_small_circle_1_lable, text_small_circle_1_value, text_small_circle_1_measure, text_small_circle_2_lable,
			text_small_circle_2_value, text_small_circle_2_measure, text_small_circle_3_lable, text_small_circle_3_value, text_small_circle_3_measure;
	private RelativeLayout layout_chart;
	private GoalProgressbar progress_goal;

	/**
	 * Overlay that draws the dragged hour's value; it is cleared on ACTION_UP by passing an x of 0
	 * and empty strings.
	 */
	private LineValue line_value;

	/**
	 * Day being shown; it is reset to today on every resume and moved one day at a time by the
	 * arrows.
	 */
	private Calendar currentDate;
	/**
	 * Day total row for currentDate, possibly null; each mode takes its numbers from it when its
	 * step count exceeds the hourly sum.
	 */
	private HistoryDay history_date;

	/**
	 * One entry per key of the hour map, in the map's key order; the touch handler reads entry i
	 * as hour i, so that order matters.
	 */
	private List<HistoryHour> history_hour_list;

	private int goalStep;
	private double goalBurn;
	private double goalSleep;
	/**
	 * Hour map of the shown day, built fresh on each reload and filled in place by
	 * setHistoryListData.
	 */
	private Map<Calendar, HistoryHour> map;

	private GraphicalView mChartView;

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	private TextView text_date;

	/**
	 * -1 means no profile; getGoalValue then keeps the defaults and getDataAndUpdateUI leaves the
	 * screen as it was.
	 */
	private int profileID = -1;

	private Typeface face;

	private String TAG = "ActivityFragment";

	/**
	 * 25 pixel boundaries that split the plot width into 24 hour slots, rebuilt with every chart.
	 */
	private float[] xArray;

	/**
	 * Handles the actions added in initReceiver; each string tested here must also be added there,
	 * or its branch never runs.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ACTION_SET_GOAL_SUCCESS")) {
				Log.i(TAG, "receive ACTION_SET_GOAL_SUCCESS");
				// Goals are read before the redraw so the percentages use the new targets.
				getGoalValue();
				getDataAndUpdateUI(currentDate);
			} else if (action.equals("ACTION_RECEIVE_HISTORY_DATA")) {
				// New history needs only a reload, because the goals are unchanged.
				getDataAndUpdateUI(currentDate);
			} else if (action.equals("ACTION_SHOW_STEP")) {
				Log.i(TAG, "receive ACTION_SHOW_STEP");
				// Checking a radio button fires myOnCheckedChangeListener, which does the redraw;
				// a button that is already checked does not fire it again, so nothing changes.
				radio_step.setChecked(true);
			} else if (action.equals("ACTION_SHOW_SLEEP")) {
				Log.i(TAG, "receive ACTION_SHOW_SLEEP");
				radio_sleep.setChecked(true);
			} else if (action.equals("ACTION_SHOW_BURN")) {
				Log.i(TAG, "receive ACTION_SHOW_BURN");
				radio_burn.setChecked(true);
			} else if (action.equals("ACTION_SET_PROFILE_SUCCESS")) {
				// The profile id is read again first because every history and goal query is keyed
				// on it.
				profileID = BluetoothActivity.initProfileID(getActivity());
				getGoalValue();
				getDataAndUpdateUI(currentDate);
			}
		}
	};

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				actionClickLogo(getActivity());
				break;
			case R.id.button_date_left:
				actionClickDateLeft();
				break;
			case R.id.button_date_right:
				actionClickDateRight();
				break;
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_burn:
				// Only the newly checked button redraws; the event from the button losing its
				// check is ignored, so a switch draws once. The number passed to showChart picks
				// the chart: 1 burn, 2 steps, 3 sleep.
				if (isChecked) {
					setCaloriesInformation(history_hour_list, history_date);
					showChart(history_hour_list, 1);
				}
				break;
			case R.id.radio_step:
				if (isChecked) {
					setStepInformation(history_hour_list, history_date);
					showChart(history_hour_list, 2);
				}
				break;
			case R.id.radio_sleep:
				if (isChecked) {
					setSleepInformation(history_hour_list, history_date);
					showChart(history_hour_list, 3);
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_activity, container, false);
		initUI(view);
		initReceiver();
		// Read once the views exist; the data itself is loaded in onResume.
		profileID = BluetoothActivity.initProfileID(getActivity());

		// Sets the text size for the charts and the LineValue overlay from the screen density.
		int densityDPI = getDensityDpi(getActivity());
		ChartHelper.setTextSize(densityDPI);
		LineValue.setSize(densityDPI);

		// Tells the host that this fragment's view is built.
		Intent intent = new Intent("ACTION_SHOW_ACTIVITY_FINISH");
		getActivity().sendBroadcast(intent);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Always jumps back to today, so a date picked with the arrows is lost after a pause and
		// resume.
		currentDate = CalendarHelper.getToday();
		CalendarHelper.setDateInformation(getActivity(), currentDate, text_date);
		// Goals are loaded first because the set methods reached through getDataAndUpdateUI divide
		// by them.
		getGoalValue();
		getDataAndUpdateUI(currentDate);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView; without it the receiver would outlive the
		// view.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private void getGoalValue() {
		// Defaults are set first, so a missing profile or goal row shows the defaults rather than
		// goals left from an earlier profile.
		goalStep = ParserHelper.DEFAULT_GOAL_STEP;
		goalBurn = ParserHelper.DEFAULT_GOAL_BURN;
		goalSleep = ParserHelper.DEFAULT_GOAL_SLEEP;

		if (profileID != -1) {
			Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
			if (goal != null) {
				goalStep = goal.getStep();
				goalBurn = goal.getBurn();
				goalSleep = goal.getSleep();
			}
		}
	}

	private void actionClickDateLeft() {
		// The date label is updated first, and then the whole day is reloaded from the database.
		currentDate = CalendarHelper.minADay(currentDate);
		CalendarHelper.setDateInformation(getActivity(), currentDate, text_date);
		getDataAndUpdateUI(currentDate);
	}

	private void actionClickDateRight() {
		currentDate = CalendarHelper.addADay(currentDate);
		CalendarHelper.setDateInformation(getActivity(), currentDate, text_date);
		getDataAndUpdateUI(currentDate);
	}

	public static void actionClickLogo(Activity activity) {
		// Needs only the activity passed in and no fragment state, which is why it can be static.
		Intent intent = new Intent("ACTION_SHOW_PROGRESS");
		activity.sendBroadcast(intent);
	}

	private void getDataAndUpdateUI(Calendar currentDate) {
		// Without a profile nothing is loaded, and the screen keeps whatever it last showed.
		if (profileID != -1) {
			history_date = DatabaseProvider.queryHistoryDate(getActivity(), profileID, currentDate);

			List<HistoryHour> history_hour_list_database = getCurrentDayHistoryList(currentDate);

			// setHistoryListData writes the rows into this new map and turns it into the list that
			// both the circles and the chart read.
			map = CalendarHelper.getHourMap(currentDate);
			history_hour_list = setHistoryListData(map, history_hour_list_database);

			// Same mode dispatch as myOnCheckedChangeListener, run for whichever button is already
			// checked.
			if (radio_burn.isChecked()) {
				setCaloriesInformation(history_hour_list, history_date);
				showChart(history_hour_list, 1);
			} else if (radio_step.isChecked()) {
				setStepInformation(history_hour_list, history_date);
				showChart(history_hour_list, 2);
			} else if (radio_sleep.isChecked()) {
				setSleepInformation(history_hour_list, history_date);
				showChart(history_hour_list, 3);
			}
		}
	}

	private List<HistoryHour> getCurrentDayHistoryList(Calendar currentDate) {
		// calArray[0] and calArray[1] bound the hourly query for the shown day.
		Calendar[] calArray = CalendarHelper.getTodayToTomorrow(currentDate);
		List<HistoryHour> history_hour_list_database;
		if (profileID != -1) {
			history_hour_list_database = DatabaseProvider.queryHistoryHour(getActivity(), profileID, calArray[0], calArray[1]);
		} else {
			history_hour_list_database = new ArrayList<HistoryHour>();
		}

		return history_hour_list_database;
	}

	/**
	 * Returns one entry per map key, in key order, each paired with its row when there is one.
	 * Rows are matched with Calendar.equals, so a row whose Calendar is not equal to a key,
	 * including in time zone or week settings, is dropped; when two rows share a key, the later
	 * one wins. Slots without a row get an empty HistoryHour holding only the date. The given map
	 * is changed in place, and a null map or list gives an empty list.
	 */
	public static List<HistoryHour> setHistoryListData(Map<Calendar, HistoryHour> map, List<HistoryHour> historyList) {
		List<HistoryHour> historyHourList = new ArrayList<HistoryHour>();

		if (historyList != null && map != null) {
			for (HistoryHour history_hour : historyList) {
				Calendar history_datetime = history_hour.getDate();
				if (map.containsKey(history_datetime)) {
					map.put(history_datetime, history_hour);
				}
			}
			Set<Calendar> keySet = map.keySet();
			for (Calendar key : keySet) {
				HistoryHour history = map.get(key);
				if (history == null) {
					history = new HistoryHour();
					history.setDate(key);
				}
				historyHourList.add(history);
			}
		}
		return historyHourList;
	}

	private void setCaloriesInformation(List<HistoryHour> history_hour_list, HistoryDay history_date) {
		text_big_circle_label.setText(getString(R.string.GOAL));

		text_small_circle_1_lable.setText(getString(R.string.Burned));
		text_small_circle_1_measure.setText(getString(R.string.kcals));
		text_small_circle_2_lable.setText(getString(R.string.Distance));
		text_small_circle_2_measure.setText(getString(R.string.km));
		text_small_circle_3_lable.setText(getString(R.string.Steps));
		text_small_circle_3_measure.setText(getString(R.string.steps));

		int goalPercent = 0;
		int step = 0;

		if (history_hour_list != null && history_hour_list.size() > 0) {
			for (HistoryHour historyHour : history_hour_list) {
				if (historyHour != null) {
					step += historyHour.getStep();
				}
			}
		}
		// The day total wins when it is larger than the hourly sum; for example, hourly rows
		// adding to 4200 with a day total of 5000 give 5000 steps for calories, distance and the
		// step circle.
		if (history_date != null) {
			int dayStep = history_date.getStep();
			if (dayStep > step) {
				step = dayStep;
			}
		}

		// Adding 0.5 before the int cast below rounds the percent to the nearest whole number.
		// Example: 249 kcal against a 500 kcal goal is 49.8%, shown as 50%.
		double burn = CalculateHelper.calculateBurn(getActivity(), step);

		// A goal of 0 leaves the percent at 0 instead of dividing by zero; unlike setProgress,
		// this percent is rounded and not capped at 100.
		if (goalBurn != 0) {
			goalPercent = (int) (burn / goalBurn * 100 + 0.5);
		}
		text_big_circle_value.setText(String.valueOf(goalPercent) + "%");
		text_small_circle_1_value.setText(Global.df_1_1.format(CalculateHelper.calculateBurn(getActivity(), step)));
		text_small_circle_2_value.setText(Global.df_3.format(CalculateHelper.calculateDistance(getActivity(), step)));
		text_small_circle_3_value.setText(String.valueOf(step));

		// The bar goes through setProgress, which truncates, so for 49.8% the text shows 50% while
		// the bar gets 49.
		setProgress(burn, goalBurn, progress_goal);
	}

	private void setStepInformation(List<HistoryHour> history_hour_list, HistoryDay history_date) {
		text_big_circle_label.setText(getString(R.string.STEPS));

		text_small_circle_1_lable.setText(getString(R.string.Active));
		text_small_circle_1_measure.setText(getString(R.string.hours));
		text_small_circle_2_lable.setText(getString(R.string.In_active));
		text_small_circle_2_measure.setText(getString(R.string.hours));
		text_small_circle_3_lable.setText(getString(R.string.percent_of_Average));
		text_small_circle_3_measure.setText("");

		int active = 0;
		int step = 0;

		// An hour counts as active when it has any steps; hourly steps of 300, 0 and 500 give 2
		// active hours and 800 steps.
		if (history_hour_list != null && history_hour_list.size() > 0) {
			for (HistoryHour historyHour : history_hour_list) {
				if (historyHour != null) {
					int stepHour = historyHour.getStep();
					if (stepHour > 0) {
						active++;
						step += historyHour.getStep();
					}
				}
			}
		}
		if (history_date != null) {
			int dayStep = history_date.getStep();
			// When the day total is larger, both the steps and the active hours come from the day
			// row, so the two stay consistent.
			if (dayStep > step) {
				active = history_date.getActiveHour();
				step = dayStep;
			}
		}

		double goalPercent = 0;

		if (goalStep != 0) {
			// Not rounded: 5000 steps against 10000 gives 50.0 before Global.df_2 formats it.
			goalPercent = (double) step / goalStep * 100;
		}

		text_big_circle_value.setText(String.valueOf(step));
		text_small_circle_1_value.setText(Global.df_2.format(active));
		// Inactive hours are whatever remains of 24.
		text_small_circle_2_value.setText(Global.df_2.format(24 - active));
		text_small_circle_3_value.setText(Global.df_2.format(goalPercent) + "%");

		setProgress(step, goalStep, progress_goal);
	}

	private void setSleepInformation(List<HistoryHour> history_hour_list, HistoryDay history_date) {
		text_big_circle_label.setText(getString(R.string.SLEEP));

		text_small_circle_1_lable.setText(getString(R.string.Deep));
		text_small_circle_1_measure.setText(getString(R.string.hours));
		text_small_circle_2_lable.setText(getString(R.string.Light));
		text_small_circle_2_measure.setText(getString(R.string.hours));
		text_small_circle_3_lable.setText(getString(R.string.Awake));
		text_small_circle_3_measure.setText(getString(R.string.hours));

		int deep = 0;
		int light = 0;
		int step = 0;

		if (history_hour_list != null && history_hour_list.size() > 0) {
			for (HistoryHour historyHour : history_hour_list) {
				if (historyHour != null) {
					// Steps are summed here only to decide whether the day row overrides the
					// hourly sleep counts; they are not shown in this mode.
					step += historyHour.getStep();
					int sleepMove = historyHour.getSleepGrade();
					int sleepPattern = ChartHelper.getSleepPattern(sleepMove);
					// 1 = light sleep, 2 = deep sleep
					if (sleepPattern == 1) {
						light++;
					} else if (sleepPattern == 2) {
						deep++;
					}
				}
			}
		}
		if (history_date != null) {
			int dayStep = history_date.getStep();
			// When the day row has more steps, the deep and light hours come from it instead of
			// the hourly counts.
			if (dayStep > step) {
				deep = history_date.getDeepSleepHour();
				light = history_date.getLightSleepHour();
			}
		}

		// Each hourly slot counts as a whole hour, and awake time is the rest of 24; 2 deep and 5
		// light give 7h, with 17 awake.
		text_big_circle_value.setText(String.valueOf((deep + light)) + "h");
		text_small_circle_1_value.setText(Global.df_2.format(deep));
		text_small_circle_2_value.setText(Global.df_2.format(light));
		text_small_circle_3_value.setText(Global.df_2.format(24 - (deep + light)));

		setProgress((deep + light), goalSleep, progress_goal);
	}

	/**
	 * The percent for the bar is truncated and capped at 100, and a goal of 0 leaves it at 0. For
	 * example, 12000 steps against 10000 gives 120, shown as 100; 7 sleep hours against 8 gives
	 * 87.5, shown as 87.
	 */
	public static void setProgress(double value, double goalValue, GoalProgressbar progress_goal) {

		int goalPercent = 0;

		if (goalValue != 0) {
			goalPercent = (int) (value / goalValue * 100);
			if (goalPercent > 100) {
				goalPercent = 100;
			}
		}
		progress_goal.setProgress(goalPercent);
	}

	private void showChart(List<HistoryHour> historyHourList, int type) {
		// Each call makes a new GraphicalView, so the old one is removed first to keep only one
		// chart in the layout.
		layout_chart.removeAllViews();

		mDataset = ChartHelper.setDataset_chart_activity(getActivity(), historyHourList, type);
		// 24 is the number of hourly points, and type is 1 for burn, 2 for steps and 3 for sleep.
		mRenderer = ChartHelper.setRenderer_chart_activity(getActivity(), historyHourList, face, 24, type);

		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);

		mChartView.setOnTouchListener(chartViewOnTouchListener);
		xArray = calculateXArray(mChartView);
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	
	private float[] calculateXArray(GraphicalView mChartView) {
		// 24 slots need 25 boundaries. The width is the right edge of the activity's content view,
		// not of the chart, less ChartHelper's left and right margins. For example, a width of
		// 1000 with margins adding to 40 gives 40 px slots starting at LEFT.
		float[] xArray = new float[24 + 1];
		int width = getActivity().getWindow().findViewById(android.R.id.content).getRight();
		
		float interval = (width - ChartHelper.LEFT - ChartHelper.RIGHT) / 24.0F;
		
		int mark = ChartHelper.LEFT;
		for (int i = 0; i < xArray.length; i++) {
			xArray[i] = mark + i * interval;
		}
		return xArray;
	}


	 
    /** 返回x坐标值*/
    private float getXValue(int xEvent, float[] xArray) {
        // Returns the left edge of the slot holding xEvent and also stores that slot number in
        // index for the touch handler. A touch left of the first boundary, or at or past the last,
        // returns 0 and leaves index at its previous value.
        float x = 0;
        
        for (int i = 0; i < xArray.length - 1; i++) {
            if ((xEvent >= xArray[i]) && (xEvent < xArray[i + 1])) {
                x = xArray[i];
                index = i;
                break;
            }
        }
        return x;
    }
    
    /**
     * Hour slot last touched; it is -1 until a move lands in a slot, and the value getters treat
     * -1 as no data.
     */
    private int index = - 1;
    private View.OnTouchListener chartViewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Nothing is drawn on ACTION_DOWN; the overlay appears only once the finger moves.
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				// Taken again here: a chart built before the first layout had a width of 0.
				xArray = calculateXArray(mChartView);
				int x_Event = (int) event.getX();
			    float x_value = getXValue(x_Event, xArray);
			    
			    // Each mode shows the value of slot index, labelled with the index followed by
			    // :00.
			    if (radio_burn.isChecked()) {
			    	String value = Global.df_3.format(getBurnValue(history_hour_list, index));
			    	String xLabel = Global.df_1.format(index) + ":00";
			    	line_value.setDrawData(x_value, value, xLabel);
				} else if (radio_step.isChecked()) {
					String value = String.valueOf(getStepValue(history_hour_list, index));
					String xLabel = Global.df_1.format(index) + ":00";
					line_value.setDrawData( x_value, value, xLabel); 
				} else if (radio_sleep.isChecked()) {
					String value = String.valueOf(getSleepValue(history_hour_list, index));
					String xLabel = Global.df_1.format(index) + ":00";
					line_value.setDrawData(x_value, value, xLabel);
				}
				
				break;
			case MotionEvent.ACTION_UP:
				line_value.setDrawData(0, "", "");
				break;

			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the chart's own touch handling still
			// runs.
			return false;
		}
	};

	private int getStepValue(List<HistoryHour> history_hour_list, int index) {
		// An index past the list, or -1, gives 0 instead of an exception.
		if (history_hour_list != null && index < history_hour_list.size() && index > -1) {
			HistoryHour history = history_hour_list.get(index);
			if (history != null) {
				return history.getStep();
			}
		}
		return 0;
	}

	private double getBurnValue(List<HistoryHour> history_hour_list, int index) {
		// Height and weight come from the profile named in shared preferences, and fall back to
		// the defaults when no profile is found or a value is 0.
		SharedPreferences mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(getActivity(), name);
		double height = ParserHelper.DEFAULT_HEIGHT;
		double weight = ParserHelper.DEFAULT_WEIGHT;
		if (profile != null) {
			double heightTemp = profile.getHeight();
			double weightTemp = profile.getWeight();
			if (heightTemp != 0) {
				height = heightTemp;
			}
			if (weightTemp != 0) {
				weight = weightTemp;
			}
		}

		if (history_hour_list != null && index < history_hour_list.size() && index > -1) {
			HistoryHour history = history_hour_list.get(index);
			if (history != null) {
				double calorie = 0;
				// Linear estimate for the hour: height 170, weight 60 and 1000 steps give 90.1 +
				// 34.8 + 40 - 135 = 29.9. Hours with no steps stay at 0.
				if (history.getStep() != 0) {
					calorie = 0.53 * height + 0.58 * weight + 0.04 * history.getStep() - 135;
				}
				// The value is rounded through Global.df_3. Double.parseDouble does not accept a
				// comma as the decimal mark, so any comma is swapped for a dot before parsing.
				String strCalorie = Global.df_3.format(calorie);
				if (strCalorie.contains(",")) {
					strCalorie = strCalorie.replace(",", ".");
				}
				calorie = Double.parseDouble(strCalorie);
				// Small step counts can make the formula negative; height 160, weight 50 and 100
				// steps give -17.2, which is shown as 0.
				if (calorie <= 0) {
					calorie = 0;
				}
				return calorie;
			}
		}
		return 0;
	}

	private String getSleepValue(List<HistoryHour> history_hour_list, int index) {
		if (history_hour_list != null && index < history_hour_list.size() && index > -1) {
			HistoryHour history = history_hour_list.get(index);
			if (history != null) {
				int sleepMove = history.getSleepGrade();
				int sleepPattern = ChartHelper.getSleepPattern(sleepMove);
				// Uses the same pattern codes as setSleepInformation, so anything other than 1 or
				// 2 reads as awake, as does an index outside the list.
				return sleepPattern == 2 ? getString(R.string.Deep) : sleepPattern == 1 ? getString(R.string.Light) : getString(R.string.Awake);
			}
		}
		return getString(R.string.Awake);
	}

	public static int getDensityDpi(Activity context) {
		DisplayMetrics metric = new DisplayMetrics();
		// The density comes from the default display's metrics and sizes the chart text and the
		// overlay.
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int densityDpi = metric.densityDpi;
		return densityDpi;
	}

	private void initReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("ACTION_SET_GOAL_SUCCESS");
		f.addAction("ACTION_RECEIVE_HISTORY_DATA");
		f.addAction("ACTION_SHOW_STEP");
		f.addAction("ACTION_SHOW_SLEEP");
		f.addAction("ACTION_SHOW_BURN");
		f.addAction("ACTION_SET_PROFILE_SUCCESS");
		// Registered on the host activity, so these actions are heard until onDestroyView
		// unregisters the receiver.
		getActivity().registerReceiver(myBroadcastReceiver, f);
	}

	private void initUI(View view) {
		// This font is passed to the chart renderer in showChart.
		face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");

		TextView button_date_left = (TextView) view.findViewById(R.id.button_date_left);
		button_date_left.setOnClickListener(myOnClickListener);

		TextView button_date_right = (TextView) view.findViewById(R.id.button_date_right);
		button_date_right.setOnClickListener(myOnClickListener);

		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		text_date = (TextView) view.findViewById(R.id.text_date);
		text_date.setOnClickListener(myOnClickListener);

		radio_burn = (RadioButton) view.findViewById(R.id.radio_burn);
		radio_burn.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_step = (RadioButton) view.findViewById(R.id.radio_step);
		radio_step.setOnCheckedChangeListener(myOnCheckedChangeListener);
		radio_sleep = (RadioButton) view.findViewById(R.id.radio_sleep);
		radio_sleep.setOnCheckedChangeListener(myOnCheckedChangeListener);

		text_big_circle_label = (TextView) view.findViewById(R.id.text_big_circle_label);
		text_big_circle_value = (TextView) view.findViewById(R.id.text_big_circle_value);

		text_small_circle_1_lable = (TextView) view.findViewById(R.id.text_small_circle_1_lable);
		text_small_circle_1_value = (TextView) view.findViewById(R.id.text_small_circle_1_value);
		text_small_circle_1_measure = (TextView) view.findViewById(R.id.text_small_circle_1_measure);

		text_small_circle_2_lable = (TextView) view.findViewById(R.id.text_small_circle_2_lable);
		text_small_circle_2_value = (TextView) view.findViewById(R.id.text_small_circle_2_value);
		text_small_circle_2_measure = (TextView) view.findViewById(R.id.text_small_circle_2_measure);

		text_small_circle_3_lable = (TextView) view.findViewById(R.id.text_small_circle_3_lable);
		text_small_circle_3_value = (TextView) view.findViewById(R.id.text_small_circle_3_value);
		text_small_circle_3_measure = (TextView) view.findViewById(R.id.text_small_circle_3_measure);

		progress_goal = (GoalProgressbar) view.findViewById(R.id.progress_goal);
		line_value = (LineValue) view.findViewById(R.id.linevalue);
		layout_chart = (RelativeLayout) view.findViewById(R.id.layout_chart);

		// The listener is already attached, so this runs the burn handler at once, with a null
		// list and day and before any goals are loaded.
		radio_burn.setChecked(true);
	}
}
