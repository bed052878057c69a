// Stand-in for the camera SDK's UI helpers (not the real SDK).
package com.videogo.util;

import android.app.NotificationManager;
import android.content.Context;

public class Utils {

	/** Cancels every notification this app has posted. */
	public static void clearAllNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	/** The text of the given string resource followed by the error code, e.g. "播放失败(120002)". */
	public static String getErrorTip(Context context, int resId, int errorCode) {
		return context.getString(resId) + "(" + errorCode + ")";
	}
}
