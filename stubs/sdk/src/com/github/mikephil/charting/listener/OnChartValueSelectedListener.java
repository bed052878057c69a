// Stand-in for the chart library's selection callback (not the real library). The stand-in chart
// draws nothing and takes no touches, so it never calls it.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, Highlight h);

	void onNothingSelected();
}
