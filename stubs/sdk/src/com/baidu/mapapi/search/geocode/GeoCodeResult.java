// Stand-in for the map SDK's forward geocode result (not the real SDK). The stand-in geocoder
// never does forward geocoding, so nothing produces one; it exists for the listener's signature.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

	private String address;

	public String getAddress() {
		return address;
	}
}
