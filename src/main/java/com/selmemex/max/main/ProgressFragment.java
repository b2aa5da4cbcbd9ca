/*
 * Shows the current profile's step, sleep and burn figures for one chosen period (today, last
 * week, last month or last year). It also draws a chart of the awake or asleep series and fills
 * three goal progress bars for today. One year of hourly and daily history records is loaded from
 * DatabaseProvider into two fields, and every report slices or aggregates those cached lists
 * instead of querying per period. Period radio buttons rebuild that period's report list and
 * summary texts, the awake/asleep buttons only redraw the chart from the list already built, and
 * refreshUI does both for whichever buttons are checked. Broadcasts for goal, profile and new
 * history data trigger reloads and progress updates.
 */
package com.selmemex.max.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.selmemex.max.been.HistoryMonth;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalculateHelper;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ChartHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;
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

/**
 * View-bound state: the broadcast receiver is registered in onCreateView and unregistered in
 * onDestroyView, so those two steps must stay paired.
 */
public class ProgressFragment extends Fragment {

	private String TAG = "ProgressFragment";
	
	private Typeface face;
	private TextView text_title;
	private TextView text_value_step;
	private TextView text_value_sleep;
	private TextView text_value_burn;
	private RadioButton radio_daily;
	private RadioButton radio_weekly;
	private RadioButton radio_monthly;
	private RadioButton radio_yearly;
	private RadioButton radio_awake;
	private RadioButton radio_asleep;
	private GoalProgressbar progressbar_step;
	private GoalProgressbar progressbar_sleep;
	private GoalProgressbar progressbar_burn;
	private RelativeLayout layout_chart;
	
	/**
	 * Replaced on every show*Chart call, so these only ever hold the chart currently placed in
	 * layout_chart.
	 */
	private GraphicalView mChartView;
	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	
	/**
	 * Reference day for every range; re-read in onCreateView and onStart but not in refreshUI, so
	 * a receiver-triggered refresh keeps the day from the last start.
	 */
	private Calendar today;
	/**
	 * Last report list built for each period; the show*Chart methods draw from these fields, so a
	 * period's list must be built before its chart is shown, which the awake/asleep switches rely
	 * on.
	 */
	private List<HistoryHour> historyList_daily = new ArrayList<HistoryHour>();
	private List<HistoryDay> historyList_weekly = new ArrayList<HistoryDay>();
	private List<HistoryDay> historyList_monthly = new ArrayList<HistoryDay>();
	private List<HistoryMonth> historyList_yearly = new ArrayList<HistoryMonth>();
	/**
	 * Year-wide daily and hourly records for the profile, null until first loaded and swapped as
	 * whole lists on each onStart or refreshUI; every period's data is cut from them.
	 */
	private List<HistoryDay> historyDayList_year;
	private List<HistoryHour> historyHourList_year;
	
	/**
	 * -1 means no profile: the year loaders then return empty lists and setProgressBar keeps all
	 * goals at zero.
	 */
	private int profileID = -1; // profile id
	
	/**
	 * Order matters here: the profile id and chart text size are set and today is read before
	 * initUI, because initUI's default radio checks build the daily report and progress bars at
	 * once.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        
        profileID = BluetoothActivity.initProfileID(getActivity());
        
        int densityDpi = ActivityFragment.getDensityDpi(getActivity());
		ChartHelper.setTextSize(densityDpi);
        
		today = CalendarHelper.getToday();
		
        initUI(view);
        // Paired with unregisterReceiver in onDestroyView.
        initBroadcastReceiver();
        
        return view;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		// today is re-read before loading so a start on a later day shifts every period range;
		// refreshUI then rebuilds the report for the checked buttons.
		Log.i(TAG, "onStart");	
		
		// update data
		today = CalendarHelper.getToday();
		historyHourList_year = getYearHistoryHourList(today);
        historyDayList_year = getYearHistoryDateList(today);
		
		refreshUI();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the registration made through initBroadcastReceiver when the view was created.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}
	
	/**
	 * Reloads both year lists for the stored today, then rebuilds the summary texts and chart for
	 * the checked period and mode. Only the daily branch also updates the progress bars. If
	 * neither mode button is checked, nothing is rebuilt after the reload.
	 */
	private void refreshUI() {
		
		// update data
		historyHourList_year = getYearHistoryHourList(today);
        historyDayList_year = getYearHistoryDateList(today);
		
		if (radio_awake.isChecked()) {
			
			if (radio_daily.isChecked()) {
				setDailyReportInformation();
				setProgressBar();
				showAwakeDayChart();
				
			} else if (radio_weekly.isChecked()) {
				setWeeklyReportInformation();
				showAwakeWeekChart();
				
			} else if (radio_monthly.isChecked()) {
				setMonthlyReportInformation();
				showAwakeMonthChart();
				
			} else if (radio_yearly.isChecked()) {
				setYearlyReportInformation();
				showAwakeYearChart();
			}
			
		} else if (radio_asleep.isChecked()) {
			
			if (radio_daily.isChecked()) {
				setDailyReportInformation();
				setProgressBar();
				showAsleepDayChart();
				
			} else if (radio_weekly.isChecked()) {
				setWeeklyReportInformation();
				showAsleepWeekChart();
				
			} else if (radio_monthly.isChecked()) {
				setMonthlyReportInformation();
				showAsleepMonthChart();
				
			} else if (radio_yearly.isChecked()) {
				setYearlyReportInformation();
				showAsleepYearChart();
			}
		}
	}
	
	/**
	 * Each action re-runs only what it affects: a new goal changes just the bars, while a profile
	 * change or new history data reloads the year lists through refreshUI before the bars are
	 * recomputed.
	 */
	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
		
			if (action.equals("ACTION_SET_GOAL_SUCCESS")) {
				setProgressBar();
				
			} else if(action.equals("ACTION_SET_PROFILE_SUCCESS")){
				// profileID is re-read first so that refreshUI and setProgressBar query the newly
				// set profile.
				profileID = BluetoothActivity.initProfileID(getActivity());
				refreshUI();
				setProgressBar();
				
			} else if (action.equals("ACTION_RECEIVE_HISTORY_DATA")) {
				// setProgressBar reads today's hours from the year list that refreshUI reloads.
				refreshUI();
				setProgressBar();
			}
		}
	};
	
	/**
	 * Each circle image sends an ACTION_SHOW_ACTIVITY broadcast whose KEY_TAB extra names step,
	 * sleep or burn.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.image_circle_step:
				actionClickCircleStep();
				break;
				
			case R.id.image_circle_sleep:
				actionClickCircleSleep();
				break;
				
			case R.id.image_circle_burn:
				actionClickCircleBurn();
				break;
			}
		}
	};
	
	/**
	 * Calls with isChecked false are ignored. A period button rebuilds that period's report list
	 * and texts, then draws the chart for the checked mode. A mode button only redraws the chart
	 * from the list already built for the checked period.
	 */
	private CompoundButton.OnCheckedChangeListener myOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			switch (buttonView.getId()) {
			
				case R.id.radio_daily:
					
					if (isChecked) {
						setDailyReportInformation();
						
						if (radio_awake.isChecked()) {
							showAwakeDayChart();
							
						} else if (radio_asleep.isChecked()) {
							showAsleepDayChart();
						}
						
						// Progress bars are refreshed only when the daily period is chosen; other
						// periods leave them as they were.
						setProgressBar();
					}
					break;
					
				case R.id.radio_weekly:
					
					if (isChecked) {
						setWeeklyReportInformation();
						
						if (radio_awake.isChecked()) {
							showAwakeWeekChart();
						
						} else if (radio_asleep.isChecked()) {
							showAsleepWeekChart();
						}						
					}
					
					break;
					
				case R.id.radio_monthly:
					
					if (isChecked) {
						setMonthlyReportInformation();
						
						if (radio_awake.isChecked()) {
							showAwakeMonthChart();
								
						} else if (radio_asleep.isChecked()) {
							showAsleepMonthChart();
						}	
					}
					
					break;
					
				case R.id.radio_yearly:
					
					if (isChecked) {
						setYearlyReportInformation();
						
						if (radio_awake.isChecked()) {
							showAwakeYearChart();
							
						} else if (radio_asleep.isChecked()) {
							showAsleepYearChart();
						}
					}
					
					break;
					
				case R.id.radio_awake:
					
					if (isChecked) {
						
						if (radio_daily.isChecked()) {
							showAwakeDayChart();
							
						} else if (radio_weekly.isChecked()) {
							showAwakeWeekChart();
							
						} else if (radio_monthly.isChecked()) {
							showAwakeMonthChart();
							
						} else if (radio_yearly.isChecked()) {
							showAwakeYearChart();
						}
					}
					
					break;
					
				case R.id.radio_asleep:
					
					if (isChecked) {
						
						if (radio_daily.isChecked()) {
							showAsleepDayChart();
							
						} else if (radio_weekly.isChecked()) {
							showAsleepWeekChart();
							
						} else if (radio_monthly.isChecked()) {
							showAsleepMonthChart();
							
						} else if (radio_yearly.isChecked()) {
							showAsleepYearChart();
						}
					}
					
					break;
			}
		}
	};
	
	private void actionClickCircleStep() {
		Intent i = new Intent("ACTION_SHOW_ACTIVITY");
		i.putExtra("KEY_TAB", "ACTION_SHOW_STEP");
		getActivity().sendBroadcast(i);
	}
	
	private void actionClickCircleSleep() {
		Intent i = new Intent("ACTION_SHOW_ACTIVITY");
		i.putExtra("KEY_TAB", "ACTION_SHOW_SLEEP");
		getActivity().sendBroadcast(i);
	}

	private void actionClickCircleBurn() {
		Intent i = new Intent("ACTION_SHOW_ACTIVITY");
		i.putExtra("KEY_TAB", "ACTION_SHOW_BURN");
		getActivity().sendBroadcast(i);
	}
	
	/**
	 * Maps today's hourly records onto the hour slots from CalendarHelper.getHourMap, sums steps
	 * and counts sleep hours, then compares the result with today's daily record. Burn is not
	 * summed from the hours but computed by CalculateHelper from the final step count.
	 */
	private void setDailyReportInformation() {
		
		historyList_daily.clear();
		text_title.setText(getString(R.string.DAILY_REPORT));
		
		List<HistoryHour> dailyHistoryList = getTodayHistoryHourList(today, historyHourList_year);
		
		Map<Calendar, HistoryHour> map = CalendarHelper.getHourMap(today);
		
		// The returned list becomes historyList_daily, which the day charts draw; the loop below
		// skips null slots.
		historyList_daily = ActivityFragment.setHistoryListData(map, dailyHistoryList);
		
		int stepcount = 0;
		int sleeptime = 0;

		for (HistoryHour history : historyList_daily) {
			
			if (history != null) {
				stepcount += history.getStep();

				int pattern = ChartHelper.getSleepPattern(history.getSleepGrade());
				
				// 1 = light sleep, 2 = deep sleep
				if (pattern == 1 || pattern == 2) {
					// Each hour whose pattern is light or deep counts as one whole hour of sleep.
					sleeptime ++;
				}
			}
		}
		
		HistoryDay history_date = queryHistoryDay(today, historyDayList_year);
		
		// use hour data or day data
		if (history_date != null) {
			
			int step = history_date.getStep();
			
			// Example: the hours sum to 3000 steps but the day record holds 4500, so 4500 is shown
			// and sleep switches to the record's deep plus light hours. On a tie or a smaller
			// record, the hourly figures stay.
			if (step > stepcount) {
				stepcount = step;
				sleeptime = history_date.getDeepSleepHour() + history_date.getLightSleepHour();
			}
		}
		
		text_value_step.setText(String.valueOf(stepcount));
		text_value_sleep.setText(Global.df_2.format(sleeptime) + "h");
		text_value_burn.setText(Global.df_1.format(
				CalculateHelper.calculateBurn(getActivity(), stepcount)));
	}
	
	/**
	 * Aggregates the hourly records inside the CalendarHelper.getLastWeekToTomorrow bounds into
	 * one HistoryDay per day key, sets each day's sleep quality, then shows integer averages of
	 * step, burn and deep plus light sleep hours.
	 */
	private void setWeeklyReportInformation() {
		
		historyList_weekly.clear();
		text_title.setText(getString(R.string.WEEKLY_REPORT));
		
		List<HistoryHour> weeklyHistoryHourList = getWeekHistoryHourList(today, historyHourList_year);
		Calendar[] lastWeekToTomorrow = CalendarHelper.getLastWeekToTomorrow(today);
		
		Map<Calendar, HistoryDay> map = CalendarHelper.getDayMap(lastWeekToTomorrow);
		
		historyList_weekly = setWeekOrMonthData(map, weeklyHistoryHourList);
		
		calculateSleepQuality(historyList_weekly); // calculate week sleep quality
		
		int avgStep = 0;
		int avgSleep = 0;
		int avgBurn = 0;
		
		for (HistoryDay history : historyList_weekly) {
			
			if (history != null) {
				avgStep += history.getStep();
				avgBurn += history.getBurn();
				avgSleep += (history.getDeepSleepHour() + history.getLightSleepHour());
			}
		}
		
		// size counts every day key, including days with no data, so empty days lower the average.
		// Example: 7000 steps over 7 entries gives 1000, and 7006 also gives 1000 because of
		// integer division.
		int size = historyList_weekly.size();
		
		// With an empty list the sums stay 0 and no division happens, so every value shows 0.
		if (size != 0) {
			avgStep /= size;
			avgSleep /= size;
			avgBurn /= size;
		}
		
		text_value_step.setText(String.valueOf(avgStep));
		text_value_sleep.setText(Global.df_2.format(avgSleep) + "h");
		text_value_burn.setText(Global.df_2.format(avgBurn));		
	}
	
	// calculate week, month or year sleep quality
	private void calculateSleepQuality(List<HistoryDay> historyList_weekly) {
		
		SharedPreferences sp = getActivity().
				getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		
		String profile_name = sp.getString("KEY_PROFILE_NAME", "NAME");
		
		Profile profile = DatabaseProvider.queryProfile(getActivity(), profile_name);
		
		int beginTime = ParserHelper.DEFAULT_DAY_TIME_BEGIN;
		int endTime = ParserHelper.DEFAULT_DAY_TIME_END;
		
		if (profile != null) {
			beginTime = profile.getDatetimeBegin();
			endTime = profile.getDatetimeEnd();
		}
		
		if (historyList_weekly != null) {
			
			for (HistoryDay historyDate : historyList_weekly) {
				
				if (historyDate != null) {
					
					int sleepGrade = historyDate.getSleepGrade();
					int sleepQuality = 0;
								
					// When begin and end are both 0, every day's quality stays 0.
					if (beginTime != 0 || endTime != 0) {
						// Example: begin 8 and end 22 give 24 - 14 = 10 hours; a grade sum of 120
						// yields 12, capped to 10, and 75 yields 7 by integer division.
						int hours = 24 - (endTime - beginTime);
						sleepQuality = sleepGrade / hours;
						if (sleepQuality > 10) {
							sleepQuality = 10;
						}
					}
					
					historyDate.setSleepQuality(sleepQuality);
				}
			}
		}
	}
	
	/**
	 * Same steps as the weekly report over the CalendarHelper.getLastMonthToTomorrow range; the
	 * averages divide by every day key in that range.
	 */
	private void setMonthlyReportInformation() {
		
		historyList_monthly.clear();
		text_title.setText(getString(R.string.MONTHLY_REPORT));
		
		List<HistoryHour> monthlyHistoryHourList = getMonthHistoryHourList(today, historyHourList_year);
		Calendar[] lastMonthToTomorrow = CalendarHelper.getLastMonthToTomorrow(today);
		Map<Calendar, HistoryDay> map = CalendarHelper.getDayMap(lastMonthToTomorrow);
		
		historyList_monthly = setWeekOrMonthData(map, monthlyHistoryHourList);
		
		calculateSleepQuality(historyList_monthly); // calculate month sleep quality
		
		int avgStep = 0;
		int avgSleep = 0;
		int avgBurn = 0;
		
		for (HistoryDay history : historyList_monthly) {
			
			if (history != null) {
				avgStep += history.getStep();
				avgBurn += history.getBurn();
				avgSleep += (history.getDeepSleepHour() + history.getLightSleepHour());
			}
		}
		
		int size = historyList_monthly.size();
		
		if (size != 0) {
			avgStep /= size;
			avgSleep /= size;
			avgBurn /= size;
		}
		
		text_value_step.setText(String.valueOf(avgStep));
		text_value_sleep.setText(Global.df_2.format(avgSleep) + "h");
		text_value_burn.setText(Global.df_2.format(avgBurn));
	}
	
	/**
	 * Folds the year's days into month entries through setYearDate, then averages the month
	 * totals.
	 */
	private void setYearlyReportInformation() {
		
		historyList_yearly.clear();
		text_title.setText(getString(R.string.YEARLY_REPORT));
		
		Calendar[] lastYearToTomorrow = CalendarHelper.getLastYearToTomorrow(today);
		Map<Calendar, HistoryDay> map = CalendarHelper.getDayMap(lastYearToTomorrow);
		
		historyList_yearly = setYearDate(today, map, historyHourList_year);
		
		int avgStep = 0;
		int avgSleep = 0;
		int avgBurn = 0;
		
		// Months with no days stay null in the list and are skipped here.
		for (HistoryMonth history : historyList_yearly) {
			
			if (history != null) {
				avgStep += history.getStep();
				avgBurn += history.getBurn();
				avgSleep += (history.getTotalDeepSleep() + history.getTotalLightSleep());
			}
		}
		
		// The divisor is a fixed 365, not the number of months or of days with data. Example:
		// 365000 steps over the year show 1000.
		int size = 365;
		
		if (size != 0) {
			avgStep /= size;
			avgSleep /= size;
			avgBurn /= size;
		}
		
		text_value_step.setText(String.valueOf(avgStep));
		text_value_sleep.setText(Global.df_2.format(avgSleep) + "h");
		text_value_burn.setText(Global.df_2.format(avgBurn));
	}
	
	/**
	 * Sums hourly records into the day slots of map and modifies that map in place. Steps, burn
	 * and sleep grade add up, and each hour with pattern 2 or 1 adds one deep or light sleep hour.
	 * Each key then yields one list entry.
	 */
	private List<HistoryDay> setWeekOrMonthData(Map<Calendar, HistoryDay> map, List<HistoryHour> historyList) {
		
		List<HistoryDay> historyDateList = new ArrayList<HistoryDay>();
		
		if (historyList != null && map != null) {
			
			for (HistoryHour history_hour : historyList) {
				
				Calendar history_datetime = Calendar.getInstance();
				history_datetime.setTimeInMillis(history_hour.getDate().getTimeInMillis());
				history_datetime = CalendarHelper.setDayFormat(history_datetime);
				
				// A record counts only if its day-formatted time equals a key from
				// CalendarHelper.getDayMap, so records outside the range are dropped; the lookup
				// relies on Calendar equality.
				if (map.containsKey(history_datetime)) {
				
					HistoryDay historyDate = map.get(history_datetime);
					
					// The first record of a day creates the entry; later records add to it.
					if (historyDate == null) {
						historyDate = new HistoryDay();
						historyDate.setDate(history_datetime);
						historyDate.setBurn(history_hour.getBurn());
						historyDate.setStep(history_hour.getStep());
						
						int sleepMove = history_hour.getSleepGrade();
						historyDate.setSleepGrade(sleepMove);
						
						int pattern = ChartHelper.getSleepPattern(sleepMove);
						
						// 2 = deep sleep, 1 = light sleep
						if (pattern == 2) {
							historyDate.setDeepSleepHour(1);
							
						} else if (pattern == 1) {
							historyDate.setLightSleepHour(1);
						}
						
					} else {
						historyDate.setBurn(historyDate.getBurn() + history_hour.getBurn());
						historyDate.setStep(historyDate.getStep() + history_hour.getStep());
						
						int sleepMove = history_hour.getSleepGrade();
						historyDate.setSleepGrade(historyDate.getSleepGrade() + sleepMove);
						
						int pattern = ChartHelper.getSleepPattern(sleepMove);
						
						if (pattern == 2) {
							historyDate.setDeepSleepHour(historyDate.getDeepSleepHour() + 1);
							
						} else if (pattern == 1) {
							historyDate.setLightSleepHour(historyDate.getLightSleepHour() + 1);
						}
					}
					
					map.put(history_datetime, historyDate);
				}
			}
			
			// Every key yields one entry even without records, so the list has one entry per day
			// in the range; order follows the map's key iteration.
			Set<Calendar> keySet = map.keySet();
			
			for (Calendar key : keySet) {
				HistoryDay history = map.get(key);
				
				if (history == null) {
					history = new HistoryDay();
					history.setDate(key);
				}
				
				// use hour data or day data
				HistoryDay history_date = queryHistoryDay(key, historyDayList_year);
				
				// A stored day record with more steps than the hourly sum replaces the whole
				// entry, sleep hours included. Example: 2000 hourly steps against a 2500-step
				// record picks the record.
				if(history_date != null) {
					
					int stepcount = history.getStep();
					int step = history_date.getStep();
					
					if (step > stepcount){
						historyDateList.add(history_date);
						continue;
					}
					
					historyDateList.add(history);
					
				} else {
					historyDateList.add(history);
				}
			}
		}
		
		return historyDateList;
	}
	
	/**
	 * Builds the day entries for the year range, gives them a sleep quality, then folds them into
	 * the month slots from CalendarHelper.getYearMap. Burn, steps, quality and deep and light
	 * hours add up. Months that get no days keep the map's initial value, so null entries can
	 * reach the returned list.
	 */
	private List<HistoryMonth> setYearDate(Calendar today, Map<Calendar, HistoryDay> map, List<HistoryHour> historyList) {
		
		List<HistoryDay> dateList = setWeekOrMonthData(map, historyList);
		
		calculateSleepQuality(dateList); // calculate year sleep quality
		
		Map<Calendar, HistoryMonth> monthMap = CalendarHelper.getYearMap(today);
		
		for (HistoryDay historyDate : dateList) {
			
			if (historyDate != null) {
				
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(historyDate.getDate().getTimeInMillis());
				// Month formatting makes every day of a month match one month key; days whose
				// month is not a key are dropped.
				date = CalendarHelper.setMonthFormat(date);
				
				if (monthMap.containsKey(date)) {
					
					int sleepQuality = historyDate.getSleepQuality();
					
					HistoryMonth month = monthMap.get(date);
					
					if (month == null) {
						month = new HistoryMonth();
						month.setDate(date);
						month.setBurn(historyDate.getBurn());
						month.setStep(historyDate.getStep());
						month.setTotoalSleepQuality(sleepQuality);
						// dayAmount counts only days with non-zero quality. Example: days with
						// qualities 5, 0 and 7 give a total of 12 and a dayAmount of 2.
						if (sleepQuality != 0) {
							month.setDayAmount(1);
						} else {
							month.setDayAmount(0);
						}
						month.setTotalDeepSleep(historyDate.getDeepSleepHour());
						month.setTotalLightSleep(historyDate.getLightSleepHour());
						
					} else {
						month.setBurn(month.getBurn() + historyDate.getBurn());
						month.setStep(month.getStep() + historyDate.getStep());
						month.setTotoalSleepQuality(month.getTotoalSleepQuality() + sleepQuality);
						if (sleepQuality != 0) {
							month.setDayAmount(month.getDayAmount() + 1);
						} else {
							month.setDayAmount(month.getDayAmount());
						}
						month.setTotalDeepSleep(month.getTotalDeepSleep() + historyDate.getDeepSleepHour());
						month.setTotalLightSleep(month.getTotalLightSleep() + historyDate.getLightSleepHour());
					}
					
					monthMap.put(date, month);
				}
			}
		}
		
		List<HistoryMonth> historyMonthList = new ArrayList<HistoryMonth>();
		Set<Calendar> keySet = monthMap.keySet();
		
		for (Calendar key : keySet) {
			HistoryMonth history = monthMap.get(key);
			
			historyMonthList.add(history);
		}
		
		return historyMonthList;
	}
	
	/**
	 * Queries the hourly records between the CalendarHelper.getLastYearToTomorrow bounds; without
	 * a profile it returns an empty list instead of querying.
	 */
	private List<HistoryHour> getYearHistoryHourList(Calendar today) {
		List<HistoryHour> list;
		
		if (profileID != -1) {
			Calendar[] array = CalendarHelper.getLastYearToTomorrow(today);
			list = DatabaseProvider.queryHistoryHour(getActivity(), profileID, array[0], array[1]);
			
		} else {
			list = new ArrayList<HistoryHour>();
		}
		
		return list;
	}
	
	/**
	 * Same range and profile rule as the hourly loader, applied to the daily records.
	 */
	private List<HistoryDay> getYearHistoryDateList(Calendar today) {
		List<HistoryDay> list;
		
		if (profileID != -1) {
			Calendar[] array = CalendarHelper.getLastYearToTomorrow(today);
			list = DatabaseProvider.queryHistoryDate(getActivity(), profileID, array[0], array[1]);
			
		} else {
			list = new ArrayList<HistoryDay>();
		}
		
		return list;
	}
	
	/**
	 * Returns the first record whose date, formatted with Global.sdf_2, equals cal formatted the
	 * same way. Returns null for a null cal, a null list or no match. Every call scans the list
	 * from the start.
	 */
	private HistoryDay queryHistoryDay(Calendar cal, List<HistoryDay> historydayList) {
		if (cal != null && historydayList != null) {
			
			String queryDate = Global.sdf_2.format(cal.getTime());
			
			for (HistoryDay historyDay : historydayList) {
				
				String date = Global.sdf_2.format(historyDay.getDate().getTime());
				if (date.equals(queryDate)) {
					return historyDay;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Today's, the week's and the month's lists are cut from the year list already in memory, so
	 * they reflect the last load and trigger no new query.
	 */
	private List<HistoryHour> getTodayHistoryHourList(Calendar today, List<HistoryHour> yearList) {
		Calendar[] array = CalendarHelper.getTodayToTomorrow(today); // get today to tomorrow
		return getSubHistoryHourList(array, yearList);
	}
	
	private List<HistoryHour> getWeekHistoryHourList(Calendar today, List<HistoryHour> yearList) {
		Calendar[] array = CalendarHelper.getLastWeekToTomorrow(today); // get last week to tomorrow
		return getSubHistoryHourList(array, yearList);
	}
	
	private List<HistoryHour> getMonthHistoryHourList(Calendar today, List<HistoryHour> yearList) {
		Calendar[] array = CalendarHelper.getLastMonthToTomorrow(today); // get last month to tomorrow
		return getSubHistoryHourList(array, yearList);
	}
	
	/**
	 * Keeps records whose time is at or after array[0] and strictly before array[1]: a record
	 * exactly at array[0] is kept, and one exactly at array[1] is left out. A null year list, as
	 * before the first load, yields an empty list.
	 */
	private List<HistoryHour> getSubHistoryHourList(Calendar[] array, List<HistoryHour> yearList) {
		long yesterdayTime = array[0].getTimeInMillis();
		long todayTime = array[1].getTimeInMillis();
		
		Log.i(TAG, "getSubHistoryHourList: " + array[0].getTime() + " --- " + array[1].getTime());
		
		List<HistoryHour> historyList = new ArrayList<HistoryHour>();
		
		if (yearList != null) {
			for(int i = 0; i < yearList.size(); i++){
				HistoryHour history = yearList.get(i);
				
				long calTime = history.getDate().getTimeInMillis();
				
				if (calTime >= yesterdayTime && calTime < todayTime) {
					historyList.add(history);
				}
			}
		}
		
		return historyList;
	}
		
	/**
	 * Each chart method first empties layout_chart so only one chart view is present. It then
	 * builds the dataset and renderer from the period's field list and adds a new cube-line chart
	 * that fills the layout.
	 */
	private void showAwakeDayChart() {
		layout_chart.removeAllViews();
	
		mDataset = ChartHelper.setDataset_chart_progress_day_awake(getActivity(), historyList_daily);
		mRenderer = ChartHelper.setRenderer_chart_progress_day_awake(getActivity(), face, 23);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Draws historyList_weekly, so setWeeklyReportInformation must have run on the current data
	 * first.
	 */
	private void showAwakeWeekChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_week_awake(getActivity(), historyList_weekly);
		mRenderer = ChartHelper.setRenderer_chart_progress_week_awake(getActivity(), face, 7, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void showAwakeMonthChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_week_awake(getActivity(), historyList_monthly);
		mRenderer = ChartHelper.setRenderer_chart_progress_month_awake(getActivity(), face, 31, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Draws historyList_yearly, which holds one entry per month key, possibly null.
	 */
	private void showAwakeYearChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_year_awake(getActivity(), historyList_yearly);
		mRenderer = ChartHelper.setRenderer_chart_progress_year_awake(getActivity(), face, 12, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void showAsleepDayChart() {
		layout_chart.removeAllViews();
	
		mDataset = ChartHelper.setDataset_chart_progress_day_asleep(getActivity(), historyList_daily);
		mRenderer = ChartHelper.setRenderer_chart_progress_day_asleep(getActivity(), face, 23);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void showAsleepWeekChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_week_asleep(getActivity(), historyList_weekly);
		mRenderer = ChartHelper.setRenderer_chart_progress_week_asleep(getActivity(), face, 7, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void showAsleepMonthChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_week_asleep(getActivity(), historyList_monthly);
		mRenderer = ChartHelper.setRenderer_chart_progress_month_asleep(getActivity(), face, 31, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	private void showAsleepYearChart() {
		layout_chart.removeAllViews();
		
		mDataset = ChartHelper.setDataset_chart_progress_year_asleep(getActivity(), historyList_yearly);
		mRenderer = ChartHelper.setRenderer_chart_progress_year_asleep(getActivity(), face, 12, today);
		
		mChartView = ChartFactory.getCubeLineChartView(getActivity(), mDataset, mRenderer, ChartHelper.SMOTHNESS);
		
		layout_chart.addView(mChartView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Goals default to 0 when there is no profile or no stored goal. Progress is computed from
	 * today's hours in the year list, whichever period the report shows.
	 */
	private void setProgressBar() {
		
		int setStep = 0;
		double setBurn = 0;
		double setSleep = 0;
		
		if (profileID != -1) {		
			Goal goal = DatabaseProvider.queryGoal(getActivity(), profileID);
			
			if (goal != null) {
				setStep = goal.getStep();
				setBurn = goal.getBurn();
				setSleep = goal.getSleep();
			}
		}
			
		int stepCount = 0;
		int sleepTime = 0;
		double burn = 0;
		
		// Stays true only if today's slot list has no non-null entry, and only then is today's day
		// record used. Unlike the daily report, there is no step comparison: any hourly entry
		// means the hourly sums win.
		boolean isHourListNoData = true;
		
		List<HistoryHour> historyList_today = ActivityFragment.setHistoryListData(CalendarHelper.getHourMap(today),
				getTodayHistoryHourList(today, historyHourList_year));
		if (historyList_today != null) {	
			
			for (HistoryHour history : historyList_today) {
				
				if (history != null) {
					stepCount += history.getStep();
					
					burn += history.getBurn();
					
					int pattern = ChartHelper.getSleepPattern(history.getSleepGrade());
					
					if (pattern == 1 || pattern == 2) {
						sleepTime ++;
					}
					
					isHourListNoData = false;
				}
			}
		}
		
		if (isHourListNoData) {
			// use hour data or day data
			HistoryDay history_date = queryHistoryDay(today, historyDayList_year);
			
			if(history_date != null) {
				stepCount = history_date.getStep();
				sleepTime = history_date.getDeepSleepHour() + history_date.getLightSleepHour();
				burn = history_date.getBurn();
			}
		}
		
		// Each bar gets today's achieved value and its goal; sleep is passed as whole hours
		// counted from the patterns above.
		ActivityFragment.setProgress(stepCount, setStep, progressbar_step);
		ActivityFragment.setProgress(sleepTime, setSleep, progressbar_sleep);
		ActivityFragment.setProgress(burn, setBurn, progressbar_burn);
	}
	
	/**
	 * The same three action strings are matched in myBroadcastReceiver, so adding an action needs
	 * a change in both places.
	 */
	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ACTION_SET_GOAL_SUCCESS");
		intentFilter.addAction("ACTION_RECEIVE_HISTORY_DATA");
		intentFilter.addAction("ACTION_SET_PROFILE_SUCCESS");
		getActivity().registerReceiver(myBroadcastReceiver, intentFilter);
	}
	
	/**
	 * Finds views, attaches listeners and then checks the default buttons. Awake is checked before
	 * daily so that the daily listener finds a checked mode and draws the awake day chart. On the
	 * fragment's first view these calls run before onStart loads the year lists. The null checks
	 * in getSubHistoryHourList and queryHistoryDay then give empty data until onStart refreshes.
	 */
	private void initUI(View view) {
		
		// This typeface is passed to every chart renderer.
		face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/EurostileExtended-Roman-DTC.ttf");
		
		text_title = (TextView) view.findViewById(R.id.text_title);
		text_value_step = (TextView) view.findViewById(R.id.text_value_steps);
		text_value_sleep = (TextView) view.findViewById(R.id.text_value_sleep);
		text_value_burn = (TextView) view.findViewById(R.id.text_value_burn);
		
		radio_daily = (RadioButton) view.findViewById(R.id.radio_daily);
		radio_daily.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_weekly = (RadioButton) view.findViewById(R.id.radio_weekly);
		radio_weekly.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_monthly = (RadioButton) view.findViewById(R.id.radio_monthly);
		radio_monthly.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_yearly = (RadioButton) view.findViewById(R.id.radio_yearly);
		radio_yearly.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_awake = (RadioButton) view.findViewById(R.id.radio_awake);
		radio_awake.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		radio_asleep = (RadioButton) view.findViewById(R.id.radio_asleep);
		radio_asleep.setOnCheckedChangeListener(myOnCheckedChangeListener);
		
		progressbar_step = (GoalProgressbar) view.findViewById(R.id.progress_step);
		progressbar_sleep = (GoalProgressbar) view.findViewById(R.id.progress_sleep);
		progressbar_burn = (GoalProgressbar) view.findViewById(R.id.progress_burn);
		
		layout_chart = (RelativeLayout) view.findViewById(R.id.layout_chart);

		ImageView image_circle_step = (ImageView) view.findViewById(R.id.image_circle_step);
		image_circle_step.setOnClickListener(myOnClickListener);
				
		ImageView image_circle_sleep = (ImageView) view.findViewById(R.id.image_circle_sleep);
		image_circle_sleep.setOnClickListener(myOnClickListener);
				
		ImageView image_circle_burn = (ImageView) view.findViewById(R.id.image_circle_burn);
		image_circle_burn.setOnClickListener(myOnClickListener);
		
		radio_awake.setChecked(true); // set default checked button
		radio_daily.setChecked(true);
	}
}
