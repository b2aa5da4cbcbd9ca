package com.selmemex.max.helper;

import kankan.wheel.widget.WheelView;

public class WheelHelper {

	/** Puts the wheel on the item of the array equal to the text; no match leaves it as it is. */
	public static void setWheelCurrentItem(String text, String[] array, WheelView wheel) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(text)) {
				wheel.setCurrentItem(i);
				return;
			}
		}
	}
}
