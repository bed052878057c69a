/*
 * Sets up the EZOpenSDK library with P2P enabled and SDK logging off, and offers a debounce check
 * for taps.
 */
package cn.nj.suberbtechoa.utils;

import android.app.Application;

import com.videogo.openapi.EZOpenSDK;

/**
 * 萤石摄像头工具类
 */
public class EZUtil {

	private static void initSDK(Application application, String appKey) {
		EZOpenSDK.showSDKLog(false);
		// 启用EzvizAPI网络SDK的P2P功能
		EZOpenSDK.enableP2P(true);
		// 设置应用秘钥
		EZOpenSDK.initLib(application, appKey, "");

	}

	public static final String APPSECRET = "appSecret";
	public static final String APPKEY = "appKey";
	public static final String LINKACCOUNT = "linkAccount";
	public static final String LINKPASS = "linkPass";

	public static void init(Application application, String sdkKey) {
		initSDK(application, sdkKey);
	}
	
	private static final int MIN_DELAY_TIME = 1000;  // 两次点击间隔不能少于1000ms  
	private static long lastClickTime;  
	  
	/**
	 * Returns true when called less than 1000 ms after the previous call, and records the time
	 * either way. Taps 600 ms apart and then 900 ms later both return true. The first call returns
	 * false because lastClickTime starts at 0.
	 */
	public static boolean isFastClick() {  
	    boolean flag = true;  
	    long currentClickTime = System.currentTimeMillis();  
	    if ((currentClickTime - lastClickTime) >= MIN_DELAY_TIME) {   
	            flag = false;  
	        }  
	    lastClickTime = currentClickTime;  
	    return flag;  
	}  
}
