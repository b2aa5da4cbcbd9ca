/*
 * Plain holder for one hour's row of history_hour; DatabaseProvider.updateHistoryHour treats a 0
 * step or a 0 sleepGrade as not reported.
 */
package com.selmemex.max.been;

import java.util.Calendar;

/** One hour of history: its start time, steps, burn and sleep grade. */
public class HistoryHour {
	private Calendar date;
	private int step;
	private double burn;
	/**
	 * ChartHelper.getSleepPattern maps 0 or less to awake, 1 to 5 to light and above 5 to deep.
	 */
	private int sleepGrade;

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
}
