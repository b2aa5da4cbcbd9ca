/*
 * Groups the three HistoryDay values of one frame with a battery level; the setters store the
 * references they are given, so later changes to a passed HistoryDay show through.
 */
package com.selmemex.max.been;

/** What one 20-byte 3.5mm frame carries: three days of history and the battery level. */
public class DataRead {
	/**
	 * Null until setTodayHistory is called, as are the other two days.
	 */
	private HistoryDay todayHistory;
	private HistoryDay yesterdayHistory;
	private HistoryDay beforeYesterdayHistory;
	private int battaryLevel;

	public HistoryDay getTodayHistory() {
		return todayHistory;
	}

	public void setTodayHistory(HistoryDay todayHistory) {
		this.todayHistory = todayHistory;
	}

	public HistoryDay getYesterdayHistory() {
		return yesterdayHistory;
	}

	public void setYesterdayHistory(HistoryDay yesterdayHistory) {
		this.yesterdayHistory = yesterdayHistory;
	}

	public HistoryDay getBeforeYesterdayHistory() {
		return beforeYesterdayHistory;
	}

	public void setBeforeYesterdayHistory(HistoryDay beforeYesterdayHistory) {
		this.beforeYesterdayHistory = beforeYesterdayHistory;
	}

	public void setBattaryLevel(int battaryLevel) {
		this.battaryLevel = battaryLevel;
	}
}
