// Stand-in for the map SDK's marker overlay (not the real SDK): keeps position, icon and rotation.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private float rotate;

	Marker(LatLng position, BitmapDescriptor icon, float rotate) {
		this.position = position;
		this.icon = icon;
		this.rotate = rotate;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setRotate(float rotate) {
		this.rotate = rotate;
	}

	public float getRotate() {
		return rotate;
	}
}
