/*
 * Tracks connectivity: on each CONNECTIVITY_ACTION broadcast it stores the NetUtils result in the
 * static isConected and shows a warning toast when disconnected. Other actions are ignored, and
 * the field stays false until the first broadcast.
 */
package cn.nj.suberbtechoa.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetReceiver extends BroadcastReceiver {
	public NetReceiver() {

	}

	public static boolean isConected;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			boolean isConnected = false;
			isConnected = NetUtils.isNetworkConnected(context);
			if (isConnected) {
				isConected = true;
			} else {
				isConected = false;
				ToastUtils.showToast(context, "十有八九断网啦，赶紧去设置看下吧！");
			}
		}
	}

}
