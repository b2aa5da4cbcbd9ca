/*
 * Accumulator for one month of the year chart; ChartHelper plots step directly and the sleep value
 * as totoalSleepQuality divided by dayAmount, and a null month plots 0 on both.
 */
package com.selmemex.max.been;

import java.util.Calendar;

/** One month of the yearly report, summed from its days. */
public class HistoryMonth {
	private Calendar date;
	private int step;
	private double burn;
	/**
	 * Sum of the counted days' sleep quality; with 3 days of 6, 8 and 7 it is 21, and the plotted
	 * average is 7.0.
	 */
	private int totoalSleepQuality;
	/**
	 * Divisor of that average; 0 leaves the month's sleep point at 0.
	 */
	private int dayAmount;
	private int totalDeepSleep;
	private int totalLightSleep;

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

	public int getTotoalSleepQuality() {
		return totoalSleepQuality;
	}

	public void setTotoalSleepQuality(int totoalSleepQuality) {
		this.totoalSleepQuality = totoalSleepQuality;
	}

	public int getDayAmount() {
		return dayAmount;
	}

	public void setDayAmount(int dayAmount) {
		this.dayAmount = dayAmount;
	}

	public int getTotalDeepSleep() {
		return totalDeepSleep;
	}

	public void setTotalDeepSleep(int totalDeepSleep) {
		this.totalDeepSleep = totalDeepSleep;
	}

	public int getTotalLightSleep() {
		return totalLightSleep;
	}

	public void setTotalLightSleep(int totalLightSleep) {
		this.totalLightSleep = totalLightSleep;
	}
}
