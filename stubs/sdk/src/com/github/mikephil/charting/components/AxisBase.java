// Stand-in for the chart library's axis settings (not the real library): keeps the settings;
// nothing is drawn.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase {

	private boolean enabled = true;
	private Typeface typeface;
	private float textSize = 10f;
	private boolean drawGridLines = true;
	private boolean granularityEnabled;
	private IAxisValueFormatter valueFormatter;
	private float axisMinimum = Float.NaN;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * The size is stored as given, while the library clamps it to 6..24 and converts it from dp to
	 * pixels.
	 */
	public void setTextSize(float size) {
		this.textSize = size;
	}

	public void setDrawGridLines(boolean enabled) {
		this.drawGridLines = enabled;
	}

	public void setGranularityEnabled(boolean enabled) {
		this.granularityEnabled = enabled;
	}

	public void setValueFormatter(IAxisValueFormatter formatter) {
		this.valueFormatter = formatter;
	}

	public void setAxisMinValue(float min) {
		this.axisMinimum = min;
	}
}
