package com.selmemex.max.helper;

import android.content.Context;
import android.graphics.Typeface;

import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.HistoryMonth;
import com.selmemex.max.global.Global;
import com.mibevik.wristband.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Datasets and renderers of the Progress and Activity charts. A chart of n points divides the
 * width between the LEFT and RIGHT margins into n equal slots, point i in slot i (the slot
 * ActivityFragment maps a touch to).
 */
public class ChartHelper {

	public static final float SMOTHNESS = 0.2F;

	// chart margins in pixels, scaled with the text by setTextSize
	public static int LEFT = 48;
	public static int RIGHT = 12;

	private static float textSize = 12;

	private static final int COLOR_LABEL = 0xFF757575;
	private static final int COLOR_BURN = 0xFFF57C00;
	private static final int COLOR_STEP = 0xFF1E6FB8;
	private static final int COLOR_SLEEP = 0xFF5E35B1;

	/** 12 px at 160 dpi, in proportion elsewhere. */
	public static void setTextSize(int densityDpi) {
		textSize = 12 * densityDpi / 160F;
		LEFT = (int) (textSize * 4);
		RIGHT = (int) textSize;
	}

	/** 0 awake (also an hour without sleep record), 1 light sleep, 2 deep sleep. */
	public static int getSleepPattern(int grade) {
		if (grade <= 0) {
			return 0;
		}
		return grade <= 5 ? 1 : 2;
	}

	// type 1 burn, 2 steps, 3 sleep pattern
	public static XYMultipleSeriesDataset setDataset_chart_activity(Context context, List<HistoryHour> historyList, int type) {
		return getDataset(getHourValues(historyList, type));
	}

	/** Hour i sits at the start of slot i, where ActivityFragment draws the touched hour's marker. */
	public static XYMultipleSeriesRenderer setRenderer_chart_activity(Context context, List<HistoryHour> historyList, Typeface face, int count, int type) {
		XYMultipleSeriesRenderer renderer;
		if (type == 3) {
			renderer = getSleepPatternRenderer(context, face, count);
		} else {
			renderer = getRenderer(face, getHourLabels(count), Double.NaN, type == 1 ? COLOR_BURN : COLOR_STEP);
		}
		renderer.setXAxisMin(0);
		renderer.setXAxisMax(count);
		return renderer;
	}

	public static XYMultipleSeriesDataset setDataset_chart_progress_day_awake(Context context, List<HistoryHour> historyList) {
		return getDataset(getHourValues(historyList, 2));
	}

	// lastHour: 23, one point per hour from 0
	public static XYMultipleSeriesRenderer setRenderer_chart_progress_day_awake(Context context, Typeface face, int lastHour) {
		return getRenderer(face, getHourLabels(lastHour + 1), Double.NaN, COLOR_STEP);
	}

	public static XYMultipleSeriesDataset setDataset_chart_progress_day_asleep(Context context, List<HistoryHour> historyList) {
		return getDataset(getHourValues(historyList, 3));
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_day_asleep(Context context, Typeface face, int lastHour) {
		return getSleepPatternRenderer(context, face, lastHour + 1);
	}

	// also the month's dataset: steps of each day
	public static XYMultipleSeriesDataset setDataset_chart_progress_week_awake(Context context, List<HistoryDay> historyList) {
		double[] values = new double[historyList.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = historyList.get(i).getStep();
		}
		return getDataset(values);
	}

	// also the month's dataset: sleep quality (0 to 10) of each day
	public static XYMultipleSeriesDataset setDataset_chart_progress_week_asleep(Context context, List<HistoryDay> historyList) {
		double[] values = new double[historyList.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = historyList.get(i).getSleepQuality();
		}
		return getDataset(values);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_week_awake(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.DAY_OF_MONTH, "EEE"), Double.NaN, COLOR_STEP);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_week_asleep(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.DAY_OF_MONTH, "EEE"), 10, COLOR_SLEEP);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_month_awake(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.DAY_OF_MONTH, "d"), Double.NaN, COLOR_STEP);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_month_asleep(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.DAY_OF_MONTH, "d"), 10, COLOR_SLEEP);
	}

	// months without data are null in the list
	public static XYMultipleSeriesDataset setDataset_chart_progress_year_awake(Context context, List<HistoryMonth> historyList) {
		double[] values = new double[historyList.size()];
		for (int i = 0; i < values.length; i++) {
			HistoryMonth month = historyList.get(i);
			values[i] = month == null ? 0 : month.getStep();
		}
		return getDataset(values);
	}

	// the month's average sleep quality over its days with sleep
	public static XYMultipleSeriesDataset setDataset_chart_progress_year_asleep(Context context, List<HistoryMonth> historyList) {
		double[] values = new double[historyList.size()];
		for (int i = 0; i < values.length; i++) {
			HistoryMonth month = historyList.get(i);
			if (month != null && month.getDayAmount() != 0) {
				values[i] = (double) month.getTotoalSleepQuality() / month.getDayAmount();
			}
		}
		return getDataset(values);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_year_awake(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.MONTH, "MMM"), Double.NaN, COLOR_STEP);
	}

	public static XYMultipleSeriesRenderer setRenderer_chart_progress_year_asleep(Context context, Typeface face, int count, Calendar today) {
		return getRenderer(face, getDateLabels(today, count, Calendar.MONTH, "MMM"), 10, COLOR_SLEEP);
	}

	// ActivityFragment draws its first chart before it has a list (null)
	private static double[] getHourValues(List<HistoryHour> historyList, int type) {
		double[] values = new double[historyList == null ? 0 : historyList.size()];
		for (int i = 0; i < values.length; i++) {
			HistoryHour history = historyList.get(i);
			values[i] = type == 1 ? history.getBurn() : type == 2 ? history.getStep() : getSleepPattern(history.getSleepGrade());
		}
		return values;
	}

	private static XYMultipleSeriesDataset getDataset(double[] values) {
		XYSeries series = new XYSeries();
		for (int i = 0; i < values.length; i++) {
			series.add(i, values[i]);
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series);
		return dataset;
	}

	private static XYMultipleSeriesRenderer getSleepPatternRenderer(Context context, Typeface face, int count) {
		XYMultipleSeriesRenderer renderer = getRenderer(face, getHourLabels(count), 2, COLOR_SLEEP);
		renderer.addYTextLabel(0, context.getString(R.string.Awake));
		renderer.addYTextLabel(1, context.getString(R.string.Light));
		renderer.addYTextLabel(2, context.getString(R.string.Deep));
		return renderer;
	}

	/**
	 * x runs from -0.5 to labels.length - 0.5, point i in the middle of slot i; y from 0 to
	 * top (NaN: the data's top).
	 */
	private static XYMultipleSeriesRenderer getRenderer(Typeface face, String[] labels, double top, int color) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setTextTypeface(face);
		renderer.setLabelsTextSize(textSize);
		renderer.setLabelsColor(COLOR_LABEL);
		renderer.setMargins(new int[] { (int) textSize, LEFT, (int) (textSize * 2), RIGHT });
		renderer.setXAxisMin(-0.5);
		renderer.setXAxisMax(labels.length - 0.5);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(top);
		for (int i = 0; i < labels.length; i++) {
			renderer.addXTextLabel(i, labels[i]);
		}
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		seriesRenderer.setColor(color);
		seriesRenderer.setLineWidth(textSize / 4);
		renderer.addSeriesRenderer(seriesRenderer);
		return renderer;
	}

	private static String[] getHourLabels(int count) {
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			labels[i] = Global.df_1.format(i);
		}
		return labels;
	}

	/** count labels of the days (field DAY_OF_MONTH) or months (MONTH) ending with today's. */
	private static String[] getDateLabels(Calendar today, int count, int field, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
		String[] labels = new String[count];
		for (int i = 0; i < count; i++) {
			Calendar date = (Calendar) today.clone();
			date.add(field, i - count + 1);
			labels[i] = format.format(date.getTime());
		}
		return labels;
	}
}
