/*
 * Plain holder of one int per weekday, Monday through Sunday, each readable only through its
 * getter; a new instance starts with all seven at 0.
 */
package com.selmemex.max.been;

/** A reminder's repeat days: 0 means it repeats on that day. */
public class Reminder {
	private int monday;
	private int tuesday;
	private int wednesday;
	private int thursday;
	private int friday;
	private int saturday;
	private int sunday;

	public int getMonday() {
		return monday;
	}

	public int getTuesday() {
		return tuesday;
	}

	public int getWednesday() {
		return wednesday;
	}

	public int getThursday() {
		return thursday;
	}

	public int getFriday() {
		return friday;
	}

	public int getSaturday() {
		return saturday;
	}

	public int getSunday() {
		return sunday;
	}
}
