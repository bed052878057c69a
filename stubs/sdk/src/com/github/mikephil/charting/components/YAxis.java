// Stand-in for the chart library's y axis (not the real library).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT, RIGHT
	}

	private final AxisDependency side;

	public YAxis(AxisDependency side) {
		this.side = side;
	}

	/** Starting at zero sets the axis minimum to 0. */
	public void setStartAtZero(boolean startAtZero) {
		if (startAtZero) {
			setAxisMinValue(0f);
		}
	}
}
