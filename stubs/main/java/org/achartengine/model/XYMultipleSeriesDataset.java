// A small stand-in for the achartengine chart library, not the original: the series of one chart.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private List<XYSeries> mSeries = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public XYSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
