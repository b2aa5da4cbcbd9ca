/*
 * Plain holder for one day's totals; DatabaseProvider's history_day reader fills every field
 * except sleepGrade, and ChartHelper plots step and sleepQuality per day.
 */
package com.selmemex.max.been;

import java.util.Calendar;

/** One day of history, as the band reports it or as folded from its hours. */
public class HistoryDay {
	/**
	 * When read from history_day, this is a new Calendar.getInstance() set to the stored day
	 * millis.
	 */
	private Calendar date;
	private int step;
	private double burn;
	/**
	 * history_day has no column for it, so a day read from the database leaves it 0.
	 */
	private int sleepGrade;
	/**
	 * ChartHelper plots it on a sleep axis topped at 10.
	 */
	private int sleepQuality;
	private int deepSleepHour;
	private int lightSleepHour;
	private int activeHour;

	public Calendar getDate() {
		return date;
	}

	public void setDate(Calendar date) {
		this.date = date;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public double getBurn() {
		return burn;
	}

	public void setBurn(double burn) {
		this.burn = burn;
	}

	public int getSleepGrade() {
		return sleepGrade;
	}

	public void setSleepGrade(int sleepGrade) {
		this.sleepGrade = sleepGrade;
	}

	public int getSleepQuality() {
		return sleepQuality;
	}

	public void setSleepQuality(int sleepQuality) {
		this.sleepQuality = sleepQuality;
	}

	public int getDeepSleepHour() {
		return deepSleepHour;
	}

	public void setDeepSleepHour(int deepSleepHour) {
		this.deepSleepHour = deepSleepHour;
	}

	public int getLightSleepHour() {
		return lightSleepHour;
	}

	public void setLightSleepHour(int lightSleepHour) {
		this.lightSleepHour = lightSleepHour;
	}

	public int getActiveHour() {
		return activeHour;
	}

	public void setActiveHour(int activeHour) {
		this.activeHour = activeHour;
	}
}
