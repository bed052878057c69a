/*
 * Wraps camera-cloud calls for motion-detection alerts: sensitivity, alert sound, arming switch
 * and arming schedule. Each call reports to the caller's Handler with its own pair of what values
 * (0/-1, 2/-2, 3/-3, 4/-4, 5/-5, 6/-6), so one Handler can serve all of them. The schedule travels
 * as a TimeQuantum. A stop time past midnight is stored without the NEXT_DAY prefix, plus a
 * second-day flag, and the prefix is added back when saving.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;
import android.os.Message;

import cn.nj.suberbtechoa.model.TimeQuantum;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * 活动检测提醒（移动侦测）：开关、灵敏度、提示音、布防时间段
 */
public class MoveTiXing {

	/** 跨天的结束时间在平台上以此开头，如"n06:00"为次日06:00 */
	private static final String NEXT_DAY = "n";

	/**
	 * 读移动侦测灵敏度。成功：what 0，obj为"0"到"6"；失败：what -1，obj为提示
	 */
	public static void getLevel(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/algorithm/config/get", EZUtils.cloudParams(deviceSerial),
				new EZUtils.CloudCallback() {
					@Override
					public void onResult(boolean ok, JSONObject json) {
						JSONObject data = json.optJSONObject("data");
						// Unlike StatusCallback, a missing data object counts as a failure here; a
						// missing value field sends an empty string.
						if (ok && data != null) {
							handler.sendMessage(Message.obtain(handler, 0, data.optString("value")));
						} else {
							handler.sendMessage(Message.obtain(handler, -1, json.optString("msg")));
						}
					}

					@Override
					public void onError(String message) {
						handler.sendMessage(Message.obtain(handler, -1, message));
					}
				});
	}

	/**
	 * 设置移动侦测灵敏度（"0"到"6"）。成功：what 2，obj为提示；失败：what -2，obj为提示
	 */
	public static void setLevel(String deviceSerial, String value, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		// The sensitivity string is sent unchanged; its range is not checked here.
		params.put("value", value);
		EZUtils.cloudPost("/api/lapp/device/algorithm/config/set", params, new EZUtils.ResultCallback(handler, 2, -2));
	}

	/**
	 * 设置提示音（0提示音，1报警音，2静音）。成功：what 4，obj为提示；失败：what -4，obj为提示
	 */
	public static void setSound(String deviceSerial, int type, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		// The sound type is sent unchanged; its range is not checked here.
		params.put("type", type);
		EZUtils.cloudPost("/api/lapp/device/alarm/sound/set", params, new EZUtils.ResultCallback(handler, 4, -4));
	}

	/**
	 * 打开或关闭活动检测提醒（布防）。成功：what 3；失败：what -3，obj为Map{flag=要设置的状态, msg=提示}
	 */
	public static void setMoveTx(String deviceSerial, final boolean isDefence, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		params.put("isDefence", isDefence ? 1 : 0);
		EZUtils.cloudPost("/api/lapp/device/defence/set", params,
				new EZUtils.SwitchCallback(handler, 3, -3, isDefence));
	}

	/**
	 * 读布防时间段。成功：what 6，obj为TimeQuantum；失败：what -6，obj为提示
	 */
	public static void getShijianduan(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/defence/plan/get", EZUtils.cloudParams(deviceSerial),
				new EZUtils.CloudCallback() {
					@Override
					public void onResult(boolean ok, JSONObject json) {
						JSONObject data = json.optJSONObject("data");
						if (ok && data != null) {
							TimeQuantum timeQuantum = new TimeQuantum();
							// Missing fields default to enable "0" and start and stop times
							// "00:00". period has no default and becomes an empty string.
							timeQuantum.setEnable(data.optString("enable", "0"));
							timeQuantum.setPeriod(data.optString("period"));
							timeQuantum.setStartTime(data.optString("startTime", "00:00"));
							String stopTime = data.optString("stopTime", "00:00");
							timeQuantum.setSecond(stopTime.startsWith(NEXT_DAY));
							// For example, "n06:00" sets isSecond true with stop time "06:00",
							// while "22:00" sets false and is kept as it is.
							timeQuantum.setStopTime(stopTime.startsWith(NEXT_DAY) ? stopTime.substring(NEXT_DAY.length()) : stopTime);
							handler.sendMessage(Message.obtain(handler, 6, timeQuantum));
						} else {
							handler.sendMessage(Message.obtain(handler, -6, json.optString("msg")));
						}
					}

					@Override
					public void onError(String message) {
						handler.sendMessage(Message.obtain(handler, -6, message));
					}
				});
	}

	/**
	 * 保存布防时间段。成功：what 5，obj为提示；失败：what -5，obj为提示
	 */
	public static void setShijianduan(String deviceSerial, TimeQuantum timeQuantum, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		params.put("enable", timeQuantum.getEnable());
		params.put("period", timeQuantum.getPeriod());
		params.put("startTime", timeQuantum.getStartTime());
		// Reverses the split on read: isSecond true with "06:00" is sent as "n06:00".
		params.put("stopTime", (timeQuantum.isSecond() ? NEXT_DAY : "") + timeQuantum.getStopTime());
		EZUtils.cloudPost("/api/lapp/device/defence/plan/set", params, new EZUtils.ResultCallback(handler, 5, -5));
	}
}
