// A small stand-in for the achartengine chart library, not the original: the view of a line chart.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;
import java.util.TreeMap;

/**
 * Draws the whole chart itself from the dataset and renderer it was built with; unlike
 * achartengine, whose GraphicalView draws an AbstractChart it is given, this stub offers no zoom
 * or pan by touch.
 */
public class GraphicalView extends View {
	private XYMultipleSeriesDataset mDataset;
	private XYMultipleSeriesRenderer mRenderer;
	private float mSmoothness;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, float smoothness) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
		mSmoothness = smoothness;
		// takes the whole touch, so a finger moved along the chart reaches its touch listener
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		XYMultipleSeriesRenderer r = mRenderer;
		int[] m = r.getMargins();
		float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
		double minX = r.getXAxisMin(), minY = r.getYAxisMin(), maxY = r.getYAxisMax();
		// Unlike achartengine, which takes an unset top as the data's highest y, this stub rounds
		// it up: a highest y of 37 gives a unit of 10, and 37 is above 10 and 20, so the top is
		// 50.
		if (Double.isNaN(maxY)) {
			// the data's top, rounded up to 1, 2 or 5 times a power of ten
			maxY = minY;
			for (int i = 0; i < mDataset.getSeriesCount(); i++) {
				XYSeries s = mDataset.getSeriesAt(i);
				for (int j = 0; j < s.getItemCount(); j++) {
					maxY = Math.max(maxY, s.getY(j));
				}
			}
			double unit = Math.pow(10, Math.floor(Math.log10(maxY)));
			maxY = maxY <= unit ? unit : maxY <= 2 * unit ? 2 * unit : maxY <= 5 * unit ? 5 * unit : 10 * unit;
		}
		if (maxY <= minY) {
			maxY = minY + 1;
		}
		float sx = (float) ((right - left) / (r.getXAxisMax() - minX));
		float sy = (float) ((bottom - top) / (maxY - minY));
		float size = r.getLabelsTextSize();

		// axes and labels
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setStrokeWidth(1);
		mPaint.setColor(r.getLabelsColor());
		mPaint.setTypeface(r.getTextTypeface());
		mPaint.setTextSize(size);
		canvas.drawLine(left, bottom, right, bottom, mPaint);
		canvas.drawLine(left, top, left, bottom, mPaint);
		// x labels that would run into the one before are left out
		mPaint.setTextAlign(Paint.Align.CENTER);
		float end = Float.NEGATIVE_INFINITY;
		for (Map.Entry<Double, String> e : r.getXTextLabels().entrySet()) {
			float x = left + (float) (e.getKey() - minX) * sx, half = mPaint.measureText(e.getValue()) / 2;
			if (x - half > end + size / 2) {
				canvas.drawText(e.getValue(), x, bottom + size * 1.3F, mPaint);
				end = x + half;
			}
		}
		Map<Double, String> yLabels = r.getYTextLabels();
		if (yLabels.isEmpty()) {
			yLabels = new TreeMap<Double, String>();
			for (int k = 0; k <= 4; k++) {
				double v = minY + k * (maxY - minY) / 4;
				yLabels.put(v, v == Math.rint(v) || v >= 10 ? String.valueOf(Math.round(v)) : String.valueOf(Math.round(v * 10) / 10.0));
			}
		}
		mPaint.setTextAlign(Paint.Align.RIGHT);
		for (Map.Entry<Double, String> e : yLabels.entrySet()) {
			canvas.drawText(e.getValue(), left - size / 3, bottom - (float) (e.getKey() - minY) * sy + size / 3, mPaint);
		}

		// each series as a cubic line through its points; control points kept inside the axes keep
		// the line there
		mPaint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < mDataset.getSeriesCount(); i++) {
			XYSeries s = mDataset.getSeriesAt(i);
			XYSeriesRenderer sr = r.getSeriesRendererAt(i);
			int n = s.getItemCount();
			float[] px = new float[n], py = new float[n];
			for (int j = 0; j < n; j++) {
				px[j] = left + (float) (s.getX(j) - minX) * sx;
				py[j] = bottom - (float) (s.getY(j) - minY) * sy;
			}
			Path path = new Path();
			if (n > 0) {
				path.moveTo(px[0], py[0]);
			}
			for (int j = 0; j < n - 1; j++) {
				int a = Math.max(j - 1, 0), b = Math.min(j + 2, n - 1);
				float f = mSmoothness;
				float y1 = Math.max(top, Math.min(bottom, py[j] + (py[j + 1] - py[a]) * f));
				float y2 = Math.max(top, Math.min(bottom, py[j + 1] - (py[b] - py[j]) * f));
				path.cubicTo(px[j] + (px[j + 1] - px[a]) * f, y1, px[j + 1] - (px[b] - px[j]) * f, y2, px[j + 1], py[j + 1]);
			}
			mPaint.setColor(sr.getColor());
			mPaint.setStrokeWidth(sr.getLineWidth());
			canvas.drawPath(path, mPaint);
		}
	}
}
