// Stand-in for the chart library's x axis (not the real library): keeps position and label angle.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

	public enum XAxisPosition {
		TOP, BOTTOM
	}

	private XAxisPosition position = XAxisPosition.TOP;
	private float labelRotationAngle;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public void setLabelRotationAngle(float angle) {
		this.labelRotationAngle = angle;
	}
}
