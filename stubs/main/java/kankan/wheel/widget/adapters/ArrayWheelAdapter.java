// A small stand-in for the kankan wheel widget's ArrayWheelAdapter (not the original library):
// it only holds the items a WheelView shows.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

	private T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	/** The items as the wheel's texts. */
	public String[] getTexts() {
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = String.valueOf(items[i]);
		}
		return texts;
	}
}
