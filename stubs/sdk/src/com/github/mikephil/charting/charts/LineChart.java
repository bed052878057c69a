// Stand-in for the chart library's line chart (not the real library). A plain View that draws
// nothing and takes no touches: it keeps the data set on it and its settings (axes, legend,
// description, view port, no-data text).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

	private LineData data;
	/**
	 * This listener is kept but never called, because this View takes no touches; the library
	 * calls it when a value is selected.
	 */
	private OnChartValueSelectedListener selectionListener;
	private final ViewPortHandler viewPortHandler = new ViewPortHandler();
	private final Description description = new Description();
	private final Legend legend = new Legend();
	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
	private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
	/**
	 * This text is empty by default, while the library shows a default message when there is no
	 * data.
	 */
	private String noDataText = "";
	private boolean touchEnabled = true;
	private boolean dragEnabled = true;
	private boolean scaleEnabled = true;
	private boolean pinchZoom;
	private boolean highlightPerDragEnabled = true;
	private boolean drawGridBackground;
	private float dragDecelerationFrictionCoef = 0.9f;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineData getData() {
		return data;
	}

	public void setData(LineData data) {
		this.data = data;
		invalidate();
	}

	/**
	 * This only redraws, while the library first recalculates the axes and offsets from the data.
	 */
	public void notifyDataSetChanged() {
		invalidate();
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
		this.selectionListener = listener;
	}

	public ViewPortHandler getViewPortHandler() {
		return viewPortHandler;
	}

	public void setNoDataText(String text) {
		this.noDataText = text;
	}

	public Description getDescription() {
		return description;
	}

	public Legend getLegend() {
		return legend;
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public void setTouchEnabled(boolean enabled) {
		this.touchEnabled = enabled;
	}

	public void setDragDecelerationFrictionCoef(float coef) {
		this.dragDecelerationFrictionCoef = coef;
	}

	public void setDragEnabled(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		this.scaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		this.pinchZoom = enabled;
	}

	public void setHighlightPerDragEnabled(boolean enabled) {
		this.highlightPerDragEnabled = enabled;
	}

	public void setDrawGridBackground(boolean enabled) {
		this.drawGridBackground = enabled;
	}

	/** No animation: the stand-in draws nothing. */
	public void animateX(int durationMillis) {
	}
}
