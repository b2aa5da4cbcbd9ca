/*
 * Draws a ring: a light full circle, then an orange arc over it that starts at the top and sweeps
 * progress times 3.6 degrees. setProgress stores the value and invalidates, so the next onDraw
 * repaints with it.
 */
package com.selmemex.max.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** A ring whose arc, clockwise from the top, fills with the goal's percent (0 to 100). */
public class GoalProgressbar extends View {
	private int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public GoalProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is a tenth of the shorter side, and the radius keeps half a stroke inside the
		// view. For example, a 200 px view gives a stroke of 20 and a radius of 90.
		float stroke = size / 10;
		float radius = (size - stroke) / 2;
		oval.set(getWidth() / 2F - radius, getHeight() / 2F - radius, getWidth() / 2F + radius, getHeight() / 2F + radius);
		paint.setStrokeWidth(stroke);
		paint.setColor(0xFFE6EEF6);
		canvas.drawOval(oval, paint);
		paint.setColor(0xFFF57C00);
		// -90 degrees is the top, so a progress of 75 sweeps 270 degrees clockwise.
		canvas.drawArc(oval, -90, progress * 3.6F, false, paint);
	}
}
