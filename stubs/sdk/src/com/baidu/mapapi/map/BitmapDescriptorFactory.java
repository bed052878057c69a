// Stand-in for the map SDK's marker image factory (not the real SDK): no bitmap is decoded.
package com.baidu.mapapi.map;

public class BitmapDescriptorFactory {

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
