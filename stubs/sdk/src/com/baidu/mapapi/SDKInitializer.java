// Stand-in for the map SDK's initializer in com.baidu.mapapi (not the real SDK).
// It only remembers the application context; there is no key check and no native library.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context == null ? null : context.getApplicationContext();
	}
}
