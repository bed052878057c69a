// Stand-in for the map SDK's overlay (not the real SDK): something added to a BaiduMap; remove()
// takes it off that map.
package com.baidu.mapapi.map;

public class Overlay {

	BaiduMap map;

	Overlay() {
	}

	public void remove() {
		if (map != null) {
			map.removeOverlay(this);
			map = null;
		}
	}
}
