// A small stand-in for the kankan wheel widget's WheelView (not the original library): a picker
// the user turns, built on the platform NumberPicker, showing the items of an ArrayWheelAdapter.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends NumberPicker {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// turned by touch only, never typed into
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
	}

	/** Shows the adapter's items; the current item stays where it was if the new list has it. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		String[] texts = adapter.getTexts();
		// the old texts must go before the range changes, or a longer range outgrows them
		setDisplayedValues(null);
		setMaxValue(texts.length - 1);
		setDisplayedValues(texts);
	}

	/** Index of the item under the wheel's middle. */
	public int getCurrentItem() {
		return getValue();
	}

	public void setCurrentItem(int index) {
		setValue(index);
	}
}
