// Stand-in for the chart library's legend settings (not the real library): keeps the settings;
// nothing is drawn.
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public class Legend {

	/**
	 * This enum lacks the library's NONE, EMPTY and DEFAULT forms.
	 */
	public enum LegendForm {
		SQUARE, CIRCLE, LINE
	}

	public enum LegendVerticalAlignment {
		TOP, CENTER, BOTTOM
	}

	public enum LegendHorizontalAlignment {
		LEFT, CENTER, RIGHT
	}

	public enum LegendOrientation {
		HORIZONTAL, VERTICAL
	}

	private LegendForm form = LegendForm.SQUARE;
	private Typeface typeface;
	private float textSize = 10f;
	private int textColor;
	private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
	private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
	private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
	private boolean drawInside;

	public void setForm(LegendForm form) {
		this.form = form;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * The size is stored raw, while the library clamps it to 6..24 and converts it from dp to
	 * pixels.
	 */
	public void setTextSize(float size) {
		this.textSize = size;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	public void setVerticalAlignment(LegendVerticalAlignment alignment) {
		this.verticalAlignment = alignment;
	}

	public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
		this.horizontalAlignment = alignment;
	}

	public void setOrientation(LegendOrientation orientation) {
		this.orientation = orientation;
	}

	public void setDrawInside(boolean drawInside) {
		this.drawInside = drawInside;
	}
}
