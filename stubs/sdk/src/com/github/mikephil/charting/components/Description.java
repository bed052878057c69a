// Stand-in for the chart library's description label (not the real library): an on/off flag.
package com.github.mikephil.charting.components;

public class Description {

	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
