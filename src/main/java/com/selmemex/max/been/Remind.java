package com.selmemex.max.been;

/** Call and SMS reminders of a profile. State 0 is on, 1 is off. */
public class Remind {
	private int callRemindState;
	private int SMSRemindState;

	public int getCallRemindState() {
		return callRemindState;
	}

	public void setCallRemindState(int callRemindState) {
		this.callRemindState = callRemindState;
	}

	public int getSMSRemindState() {
		return SMSRemindState;
	}

	public void setSMSRemindState(int SMSRemindState) {
		this.SMSRemindState = SMSRemindState;
	}
}
