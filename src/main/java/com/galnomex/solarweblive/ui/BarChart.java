package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Collections;
import java.util.List;

import chart.axis.AxisScale;
import chart.axis.Chart;
import chart.axis.LabelStyle;
import chart.axis.ObservableList;
import shared.chart.core.model.Bar;
import shared.chart.core.model.DataSeries;

/**
 * Draws one series of values as bars over a time axis, with a label under each bar. The bars' x
 * positions come from the time axis' scale, their heights from the value axis' scale, and the
 * labels from the time axis' formatter. applyColorFilter() and resetColorFilter() switch between
 * night and day colours.
 */
public class BarChart extends View implements ObservableList.ChangeListener<Bar> {

	/**
	 * Each axis gets this view's invalidate as its callback, so a change the axis reports redraws
	 * the chart.
	 */
	private final Chart xAxis = new Chart(Chart.MODE_TIME, Chart.Orientation.Horizontal, this::invalidate);
	private final Chart yAxis = new Chart(Chart.MODE_NORMAL, Chart.Orientation.Vertical, this::invalidate);
	/**
	 * The series reports every change to this view through onChanged, which sets both axes' ranges
	 * again.
	 */
	private final Series series = new Series(new DataSeries(this));

	private final Paint barPaint = new Paint();
	private final LabelStyle labelStyle = new LabelStyle();

	// Inverts the RGB channels and leaves alpha unchanged, as the sun arc does at night.
	private final ColorMatrixColorFilter nightFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
			-1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
			0.0f, -1.0f, 0.0f, 1.0f, 1.0f,
			0.0f, 0.0f, -1.0f, 1.0f, 1.0f,
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f }));

	public BarChart(Context context) {
		super(context);
		initPaints();
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		barPaint.setStyle(Paint.Style.FILL);
		labelStyle.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelStyle.paint.setColor(Color.BLACK);
		labelStyle.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public List<Chart> getXAxes() {
		return Collections.singletonList(xAxis);
	}

	public List<Series> getSeriesList() {
		return Collections.singletonList(series);
	}

	/**
	 * Any change of the points sets both axes' ranges again: the days' span on the time axis, and 0
	 * up to the largest value on the value axis, or 0..1 when all values are 0.
	 */
	@Override
	public void onChanged(Bar newItem, Bar oldItem, int index) {
		DataSeries points = series.getDataSeries();
		if (points.isEmpty())
			return;

		double[] times = new double[points.size()];
		// Starting at 0 keeps 0 inside the value axis, so negative values never move its bottom
		// below 0.
		double maxValue = 0;
		for (int i = 0; i < times.length; i++) {
			times[i] = points.get(i).getTime();
			maxValue = Math.max(maxValue, points.get(i).getValue(0));
		}
		xAxis.getDataHolder().setPositions(times);
		// The first time seeds min and max because the points keep insertion order, not time
		// order.
		double minTime = times[0];
		double maxTime = times[0];
		for (double time : times) {
			minTime = Math.min(minTime, time);
			maxTime = Math.max(maxTime, time);
		}
		xAxis.setRange(minTime, maxTime);
		yAxis.setRange(0, maxValue > 0 ? maxValue : 1);
	}

	public void applyColorFilter() {
		barPaint.setColorFilter(nightFilter);
		labelStyle.paint.setColorFilter(nightFilter);
		invalidate();
	}

	public void resetColorFilter() {
		barPaint.setColorFilter(null);
		labelStyle.paint.setColorFilter(null);
		invalidate();
	}

	/**
	 * Bars take 60% of their slot; a bar of value 0 is drawn one dp high, so placeholder bars show
	 * as flat lines.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		DataSeries points = series.getDataSeries();
		if (points.isEmpty())
			return;

		AxisScale xScale = xAxis.getScale();
		AxisScale yScale = yAxis.getScale();
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingRight() - left;
		// Labels get a strip 1.5 text heights tall under the bars. For example, 12sp at density 2
		// is 24 px of text in a 36 px strip.
		float labelHeight = labelStyle.paint.getTextSize() * 1.5f;
		float bottom = getHeight() - getPaddingBottom() - labelHeight;
		// Each point gets width / size pixels, and a bar fills 60% of that, so half a bar is 30%.
		// For example, 300 px and 5 points give 60 px slots, halfBar 18 and 36 px bars.
		float halfBar = width / points.size() * 0.3f;
		// One dp, in pixels.
		float minHeight = getResources().getDisplayMetrics().density;

		for (Bar bar : points) {
			float x = left + (float) xScale.normalize(bar.getTime()) * width;
			// normalize gives 0 at the bottom of the range and 1 at the top, but screen y grows
			// downward, so the value is measured up from bottom.
			float barTop = bottom - (float) yScale.normalize(bar.getValue(0)) * (bottom - top);
			// A colour of 0 means none was set on the bar.
			barPaint.setColor(bar.getColor() != 0 ? bar.getColor() : Color.GRAY);
			// Taking the smaller y keeps every bar at least minHeight tall.
			canvas.drawRect(x - halfBar, Math.min(barTop, bottom - minHeight), x + halfBar, bottom, barPaint);

			// One LabelStyle serves every bar, so its text is set, measured and laid out again for
			// each one.
			labelStyle.text = xAxis.getLabels().format(bar.getTime());
			labelStyle.measure(null);
			// The label box is as wide as the bar and as tall as the label strip.
			labelStyle.layout((int) (x - halfBar), (int) bottom, (int) (x + halfBar), (int) (bottom + labelHeight), null);
			labelStyle.draw(canvas, null);
		}
	}

	/**
	 * The one series this chart draws; its points are its bars.
	 */
	public static final class Series {
		private final DataSeries dataSeries;

		Series(DataSeries dataSeries) {
			this.dataSeries = dataSeries;
		}

		public DataSeries getDataSeries() {
			return dataSeries;
		}

		public List<Bar> getBars() {
			return dataSeries;
		}
	}
}
