// Stand-in for the chart library's line series (not the real library): keeps the label, the
// points and the style settings; nothing is drawn.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {

	private final String label;
	private List<Entry> values;
	private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	private int color;
	private int circleColor;
	private float lineWidth = 1f;
	private float circleRadius = 4f;
	private int fillAlpha = 85;
	private boolean drawCircleHole = true;

	public LineDataSet(List<Entry> values, String label) {
		this.values = values == null ? new ArrayList<Entry>() : values;
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public List<Entry> getValues() {
		return values;
	}

	/**
	 * Unlike the library, this recomputes no minimum or maximum.
	 */
	public void setValues(List<Entry> values) {
		this.values = values == null ? new ArrayList<Entry>() : values;
	}

	public void setAxisDependency(YAxis.AxisDependency dependency) {
		this.axisDependency = dependency;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int color) {
		this.circleColor = color;
	}

	/**
	 * The width is stored raw, while the library converts it from dp and clamps it to 0.2..10.
	 */
	public void setLineWidth(float width) {
		this.lineWidth = width;
	}

	public void setCircleRadius(float radius) {
		this.circleRadius = radius;
	}

	public void setFillAlpha(int alpha) {
		this.fillAlpha = alpha;
	}

	public void setDrawCircleHole(boolean enabled) {
		this.drawCircleHole = enabled;
	}
}
