// Stand-in for the map SDK's gesture settings (not the real SDK): keeps the flag only.
package com.baidu.mapapi.map;

public class UiSettings {

	private boolean scrollGesturesEnabled = true;

	UiSettings() {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		this.scrollGesturesEnabled = enabled;
	}
}
