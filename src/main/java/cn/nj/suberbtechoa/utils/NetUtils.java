/*
 * Answers whether the device currently has a connected active network.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络工具
 */
public class NetUtils {

	/**
	 * 当前是否有可用的网络连接
	 */
	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that exists but is not connected yet, both count as offline.
		return info != null && info.isConnected();
	}
}
