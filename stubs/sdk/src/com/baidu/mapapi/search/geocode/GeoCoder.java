// Stand-in for the map SDK's geocoder (not the real SDK). There is no place database and no
// network: reverseGeoCode answers the listener on the main looper with the coordinate asked about
// and an address text built from it ("纬度<lat>,经度<lng>"). A request without a coordinate answers
// RESULT_NOT_FOUND. After destroy() nothing more is delivered.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Locale;

public class GeoCoder {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null) {
			return false;
		}
		final LatLng ll = option.location;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnGetGeoCoderResultListener l = listener;
				if (destroyed || l == null) {
					return;
				}
				if (ll == null) {
					l.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(null, null,
							SearchResult.ERRORNO.RESULT_NOT_FOUND));
				} else {
					String address = String.format(Locale.US, "纬度%.6f,经度%.6f", ll.latitude, ll.longitude);
					l.onGetReverseGeoCodeResult(new ReverseGeoCodeResult(ll, address,
							SearchResult.ERRORNO.NO_ERROR));
				}
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
		listener = null;
	}
}
