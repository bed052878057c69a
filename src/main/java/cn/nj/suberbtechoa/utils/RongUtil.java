/*
 * Starts the Rong IM kit: init passes the given context and app key straight to RongIM.init.
 */
package cn.nj.suberbtechoa.utils;

import android.content.Context;

import io.rong.imkit.RongIM;

public class RongUtil {
	
	public static final String APPKEY = "Rong_appkey";
	public static final String SECRETKEY = "Rong_Secretkey";


	public static void init(Context context,String appKey){
		RongIM.init(context,appKey);
	}
}
