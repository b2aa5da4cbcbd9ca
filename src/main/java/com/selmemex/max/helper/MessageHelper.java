package com.selmemex.max.helper;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class MessageHelper {

	/**
	 * The SmsMessages of an SMS_RECEIVED intent, built from its "pdus" and "format" extras.
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
		return Telephony.Sms.Intents.getMessagesFromIntent(intent);
	}
}
