package com.selmemex.max.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** The marker over the Activity chart: a vertical line at x with the hour's value and label. */
public class LineValue extends View {
	private static float textSize = 14;

	private float x;
	private String value = "";
	private String label = "";
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LineValue(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF212121);
	}

	/** 14 px at 160 dpi, in proportion elsewhere. */
	public static void setSize(int densityDpi) {
		textSize = 14 * densityDpi / 160F;
	}

	/** Empty texts clear the marker; its text is also its accessible description. */
	public void setDrawData(float x, String value, String label) {
		this.x = x;
		this.value = value;
		this.label = label;
		setContentDescription(value.length() == 0 ? null : value + " " + label);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (value.length() == 0) {
			return;
		}
		paint.setStrokeWidth(textSize / 8);
		canvas.drawLine(x, 0, x, getHeight(), paint);
		// the texts stay on the side of the line with more room
		boolean right = x < getWidth() / 2F;
		float textX = right ? x + textSize / 3 : x - textSize / 3;
		paint.setTextSize(textSize);
		paint.setTextAlign(right ? Paint.Align.LEFT : Paint.Align.RIGHT);
		canvas.drawText(value, textX, textSize * 1.2F, paint);
		canvas.drawText(label, textX, textSize * 2.4F, paint);
	}
}
