/*
 * Plain holder for three alarm slots, each a state, an hour and a minute; the unsuffixed fields
 * are the first slot, and the _1 and _2 fields are the second and third. DatabaseProvider copies
 * every field to and from the alarm column of the same name.
 */
package com.selmemex.max.been;

/** The three alarms of a profile. State 0 is on, 1 is off. */
public class Alarm {
	/**
	 * First slot; every field stays 0 until a setter or the alarm table's reader fills it.
	 */
	private int state;
	private int hour;
	private int minute;
	private int state_1;
	private int hour_1;
	private int minute_1;
	private int state_2;
	private int hour_2;
	private int minute_2;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getState_1() {
		return state_1;
	}

	public void setState_1(int state_1) {
		this.state_1 = state_1;
	}

	public int getHour_1() {
		return hour_1;
	}

	public void setHour_1(int hour_1) {
		this.hour_1 = hour_1;
	}

	public int getMinute_1() {
		return minute_1;
	}

	public void setMinute_1(int minute_1) {
		this.minute_1 = minute_1;
	}

	public int getState_2() {
		return state_2;
	}

	public void setState_2(int state_2) {
		this.state_2 = state_2;
	}

	public int getHour_2() {
		return hour_2;
	}

	public void setHour_2(int hour_2) {
		this.hour_2 = hour_2;
	}

	public int getMinute_2() {
		return minute_2;
	}

	public void setMinute_2(int minute_2) {
		this.minute_2 = minute_2;
	}
}
