// Stand-in for the map SDK's outline style (not the real SDK): width and colour.
package com.baidu.mapapi.map;

public class Stroke {

	public final int strokeWidth;
	public final int color;

	public Stroke(int strokeWidth, int color) {
		this.strokeWidth = strokeWidth;
		this.color = color;
	}
}
