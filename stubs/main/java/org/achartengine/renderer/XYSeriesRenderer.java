// A small stand-in for the achartengine chart library, not the original: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
	private int mColor = Color.BLUE;
	private float mLineWidth = 1;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}
}
