package com.selmemex.max.global;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Global {

	/** Bluetooth name of the band. */
	public static final String DEVICE_NAME = "MAX";

	/** Two digits: 9 gives "09", in ASCII digits whatever the locale, as the band reads them. */
	public static final DecimalFormat df_1 = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/** One decimal. */
	public static final DecimalFormat df_1_1 = new DecimalFormat("0.0");

	/** No decimals. */
	public static final DecimalFormat df_2 = new DecimalFormat("0");

	/** Two decimals, in ASCII digits: ActivityFragment parses the text back. */
	public static final DecimalFormat df_3 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	public static final SimpleDateFormat sdf_2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

	/** Parses ParserHelper's "2026-12-16 9". */
	public static final SimpleDateFormat sdf_3 = new SimpleDateFormat("yyyy-MM-dd H", Locale.ENGLISH);

	/** Index 0 is the language that sends [D0@1]. */
	public static final String[] ARRAY_LANGUAGE = { "Chinese", "English" };

	/** Begin hours "00".."23". */
	public static final String[] ARRAY_HOUR_23 = numbers(0, 23);

	/** End hours "01".."24". */
	public static final String[] ARRAY_HOUR_24 = numbers(1, 24);

	public static final String[] ARRAY_MINUTE = numbers(0, 59);

	/** Profiles keep whole hours. */
	public static final String[] ARRAY_MINUTE_ONE = { "00" };

	/** Minutes. */
	public static final String[] ARRAY_DURATION = { "5", "10", "15", "20", "30" };

	private static String[] numbers(int from, int to) {
		String[] array = new String[to - from + 1];
		for (int i = 0; i < array.length; i++) {
			array[i] = df_1.format(from + i);
		}
		return array;
	}
}
