/*
 * Reads and sets a device's full-day recording switch through EZUtils.cloudPost. Results reach the
 * caller's Handler as what 0 or -1 for reading and 1 or -2 for setting.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;

import com.loopj.android.http.RequestParams;

/**
 * 设备的全天录像开关：读取和设置
 */
public class IsAllDayStatus {

	/**
	 * 读开关状态。成功：what 0，obj为"1"（开）或"0"（关）；失败：what -1，obj为提示
	 */
	public static void getStatus(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/fullday/record/switch/status", EZUtils.cloudParams(deviceSerial),
				new EZUtils.StatusCallback(handler, "enable"));
	}

	/**
	 * 打开或关闭全天录像。成功：what 1；失败：what -2，obj为Map{flag=要设置的状态, msg=提示}
	 */
	public static void setStatus(String deviceSerial, final boolean enable, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		// The switch is sent as 1 for on and 0 for off.
		params.put("enable", enable ? 1 : 0);
		EZUtils.cloudPost("/api/lapp/device/fullday/record/switch/set", params,
				new EZUtils.SwitchCallback(handler, 1, -2, enable));
	}
}
