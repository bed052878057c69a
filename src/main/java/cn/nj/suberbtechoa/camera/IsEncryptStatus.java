/*
 * Wraps four camera-cloud calls: reading the isEncrypt flag from device info, turning encryption
 * on, turning it off, and mirroring the picture. Each call reports to the caller's Handler. The on
 * and off calls share success what 1 but fail with -2 and -3, so a handler can tell which one
 * failed.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;

import com.loopj.android.http.RequestParams;

/**
 * 设备的视频加密：读取、开启、关闭；画面翻转
 */
public class IsEncryptStatus {

	/**
	 * 读加密状态。成功：what 0，obj为"1"（已加密）或"0"；失败：what -1，obj为提示
	 */
	public static void getStatus(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/info", EZUtils.cloudParams(deviceSerial),
				new EZUtils.StatusCallback(handler, "isEncrypt"));
	}

	/**
	 * 开启加密。成功：what 1；失败：what -2（加密仍关闭），obj为提示
	 */
	public static void openStatus(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/encrypt/on", EZUtils.cloudParams(deviceSerial),
				new EZUtils.ResultCallback(handler, 1, -2));
	}

	/**
	 * 用设备验证码关闭加密。成功：what 1；失败：what -3（加密仍开启），obj为提示
	 */
	public static void closeStatus(String deviceSerial, String validateCode, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		// The validate code is sent exactly as given; it is not checked here.
		params.put("validateCode", validateCode);
		EZUtils.cloudPost("/api/lapp/device/encrypt/off", params, new EZUtils.ResultCallback(handler, 1, -3));
	}

	/**
	 * 画面翻转（中心镜像）。成功：what 1；失败：what -1，obj为提示
	 */
	public static void fanzhuan(String deviceSerial, int cameraNo, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		params.put("channelNo", cameraNo);
		params.put("command", 2);
		// Failure here uses -1, the same what as getStatus's failure, so a handler serving both
		// cannot tell them apart by what alone.
		EZUtils.cloudPost("/api/lapp/device/ptz/mirror", params, new EZUtils.ResultCallback(handler, 1, -1));
	}
}
