// A small stand-in for the achartengine chart library, not the original: builds the chart view.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	/** A line chart whose lines bend between the points by the given smoothness (0 straight). */
	public static GraphicalView getCubeLineChartView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
		return new GraphicalView(context, dataset, renderer, smoothness);
	}
}
