// Stand-in for the map SDK's overlay description (not the real SDK): BaiduMap.addOverlay turns it
// into the matching Overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay();
}
