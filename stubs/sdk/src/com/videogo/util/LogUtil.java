// Stand-in for the camera SDK's logger (not the real SDK): writes to the Android debug log.
package com.videogo.util;

import android.util.Log;

public class LogUtil {

	public static void debugLog(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
