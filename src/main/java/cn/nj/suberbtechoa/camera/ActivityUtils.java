/*
 * Clears the camera access token and then runs the app's logout, so the user has to sign in again.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

/**
 * 摄像头页面的跳转工具
 */
public class ActivityUtils {

	/**
	 * 摄像头的登录失效（或已退出）时，清除摄像头的令牌并回到登录页重新登录
	 */
	public static void goToLoginAgain(Activity activity) {
		EzvizApplication.accessToken = "";
		UserLoginUtil.outLogin(activity);
	}
}
