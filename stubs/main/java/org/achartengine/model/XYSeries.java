// A small stand-in for the achartengine chart library, not the original: one series of points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private List<double[]> mPoints = new ArrayList<double[]>();

	public void add(double x, double y) {
		mPoints.add(new double[] { x, y });
	}

	public int getItemCount() {
		return mPoints.size();
	}

	public double getX(int index) {
		return mPoints.get(index)[0];
	}

	public double getY(int index) {
		return mPoints.get(index)[1];
	}
}
