/*
 * Keeps one shared object that starts a single location request with the application context. On
 * the first result the listener stops the client and clears the field, so a later init call can
 * start a new request.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 应用级定位：取得定位权限后启动一次定位，使定位服务就绪，各页面之后的定位和上传位置不会失败
 */
public class BDLocation {

	private static BDLocation instance;

	private LocationClient mLocClient;

	private BDLocation() {
	}

	public static synchronized BDLocation getInstance() {
		if (instance == null) {
			instance = new BDLocation();
		}
		return instance;
	}

	/**
	 * 启动一次定位（已在定位中时不重复启动），得到结果后停止
	 */
	public void init(Context context) {
		// A non-null client means a request is still pending, so repeat calls return without
		// starting another.
		if (mLocClient != null) {
			return;
		}
		// Using the application context keeps the client from holding on to the calling Activity.
		mLocClient = new LocationClient(context.getApplicationContext());
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(com.baidu.location.BDLocation location) {
				if (mLocClient != null) {
					mLocClient.stop();
					// Clearing the field re-arms init for the next call.
					mLocClient = null;
				}
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll");// 设置坐标类型
		option.setScanSpan(0);// 只定位一次
		mLocClient.setLocOption(option);
		mLocClient.start();
	}
}
