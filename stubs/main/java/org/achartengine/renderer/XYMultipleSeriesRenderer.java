// A small stand-in for the achartengine chart library, not the original: how a chart is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
	private List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	/**
	 * Fixed defaults of 0, 1 and 0: in this stub an x bound or the y bottom that is never set
	 * stays at these values, while achartengine fits unset bounds to the data.
	 */
	private double mMinX, mMaxX = 1, mMinY;
	// NaN: the top of the y axis follows the data
	private double mMaxY = Double.NaN;
	private Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
	private Map<Double, String> mYTextLabels = new TreeMap<Double, String>();
	// top, left, bottom, right
	private int[] mMargins = { 20, 30, 10, 20 };
	private float mLabelsTextSize = 10;
	private int mLabelsColor = Color.GRAY;
	private Typeface mTextTypeface;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public double getXAxisMin() {
		return mMinX;
	}

	public void setXAxisMin(double min) {
		mMinX = min;
	}

	public double getXAxisMax() {
		return mMaxX;
	}

	public void setXAxisMax(double max) {
		mMaxX = max;
	}

	public double getYAxisMin() {
		return mMinY;
	}

	public void setYAxisMin(double min) {
		mMinY = min;
	}

	public double getYAxisMax() {
		return mMaxY;
	}

	public void setYAxisMax(double max) {
		mMaxY = max;
	}

	public void addXTextLabel(double x, String text) {
		mXTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return mXTextLabels;
	}

	/** With none the y axis gets evenly spaced numbers. */
	public void addYTextLabel(double y, String text) {
		mYTextLabels.put(y, text);
	}

	public Map<Double, String> getYTextLabels() {
		return mYTextLabels;
	}

	public int[] getMargins() {
		return mMargins;
	}

	public void setMargins(int[] margins) {
		mMargins = margins;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float textSize) {
		mLabelsTextSize = textSize;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public Typeface getTextTypeface() {
		return mTextTypeface;
	}

	public void setTextTypeface(Typeface typeface) {
		mTextTypeface = typeface;
	}
}
