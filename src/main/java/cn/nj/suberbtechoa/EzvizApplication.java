/*
 * Runs once per process before any activity starts and keeps itself in a static field for
 * getInstance. Each SDK is initialized only when its app key was saved earlier in the myuser
 * preferences; with empty keys neither SDK is set up here. The public static fields are app-wide
 * shared state.
 */
package cn.nj.suberbtechoa;

import android.app.Application;
import android.content.SharedPreferences;

import cn.nj.suberbtechoa.utils.EZUtil;
import cn.nj.suberbtechoa.utils.RongUtil;
import cn.nj.suberbtechoa.utils.TextUtils;

import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 应用入口：保存应用实例，启动时用已保存的 key 初始化融云和摄像头 SDK
 */
public class EzvizApplication extends Application {

	private static EzvizApplication instance;

	/**
	 * 摄像头平台的 accessToken，由 TokenControllerTest 取得
	 */
	public static String accessToken = "";

	/**
	 * 当前选中的摄像头设备
	 */
	public static EZDeviceInfo deviceInfo;

	/**
	 * 公告搜索框的标记：为 false 时下一次文字变化不搜索，只把它置回 true（MainActivity 切换页签时清掉）
	 */
	public static boolean isReq = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this assignment runs.
		instance = this;
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		// 融云：登录后保存的 app key
		String rongAppKey = sp.getString(RongUtil.APPKEY, "");
		if (!TextUtils.isEmptyString(rongAppKey)) {
			RongUtil.init(this, rongAppKey);
		}
		// 摄像头：绑定企业时保存的 app key
		String ezAppKey = sp.getString(EZUtil.APPKEY, "");
		if (!TextUtils.isEmptyString(ezAppKey)) {
			EZUtil.init(this, ezAppKey);
		}
	}

	public static EzvizApplication getInstance() {
		return instance;
	}

	/**
	 * 摄像头 SDK，未初始化时为 null
	 */
	public static EZOpenSDK getOpenSDK() {
		return EZOpenSDK.getInstance();
	}

	/**
	 * 配网等接口也由同一个 SDK 对象提供
	 */
	public static EZOpenSDK getAPISDK() {
		// Returns the same singleton as getOpenSDK, so the two accessors are interchangeable.
		return EZOpenSDK.getInstance();
	}
}
