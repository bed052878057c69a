// Stand-in for the chart library's zoom/pan state (not the real library): keeps the matrix given.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.view.View;

public class ViewPortHandler {

	private final Matrix matrix = new Matrix();

	public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
		matrix.set(newMatrix);
		if (invalidate) {
			chart.invalidate();
		}
		return newMatrix;
	}
}
