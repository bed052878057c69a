// Stand-in for the chart library's line chart data (not the real library): the series in the
// order given plus value-text settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

	private final List<LineDataSet> dataSets;
	private int valueTextColor;
	private float valueTextSize;
	private boolean highlightEnabled = true;

	public LineData(LineDataSet... dataSets) {
		this.dataSets = new ArrayList<LineDataSet>(Arrays.asList(dataSets));
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public LineDataSet getDataSetByIndex(int index) {
		return index < 0 || index >= dataSets.size() ? null : dataSets.get(index);
	}

	/** The stand-in computes no ranges, so there is nothing to recalculate. */
	public void notifyDataChanged() {
	}

	public void setValueTextColor(int color) {
		this.valueTextColor = color;
	}

	public void setValueTextSize(float size) {
		this.valueTextSize = size;
	}

	public void setHighlightEnabled(boolean enabled) {
		this.highlightEnabled = enabled;
	}
}
