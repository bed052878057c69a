package cn.nj.suberbtechoa.camera;

import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设备的全天录像开关：读取和设置
 */
public class IsAllDayStatus {

	/**
	 * 读开关状态。成功：what 0，obj为"1"（开）或"0"（关）；失败：what -1，obj为提示
	 */
	public static void getStatus(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/fullday/record/switch/status", EZUtils.cloudParams(deviceSerial),
				new EZUtils.CloudCallback() {
					@Override
					public void onResult(boolean ok, JSONObject json) {
						if (ok) {
							JSONObject data = json.optJSONObject("data");
							String enable = data != null ? data.optString("enable", "0") : "0";
							handler.sendMessage(Message.obtain(handler, 0, enable));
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
	 * 打开或关闭全天录像。成功：what 1；失败：what -2，obj为Map{flag=要设置的状态, msg=提示}
	 */
	public static void setStatus(String deviceSerial, final boolean enable, final Handler handler) {
		RequestParams params = EZUtils.cloudParams(deviceSerial);
		params.put("enable", enable ? 1 : 0);
		EZUtils.cloudPost("/api/lapp/device/fullday/record/switch/set", params, new EZUtils.CloudCallback() {
			@Override
			public void onResult(boolean ok, JSONObject json) {
				if (ok) {
					handler.sendEmptyMessage(1);
				} else {
					fail(json.optString("msg"));
				}
			}

			@Override
			public void onError(String message) {
				fail(message);
			}

			private void fail(String message) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("flag", String.valueOf(enable));
				map.put("msg", message);
				handler.sendMessage(Message.obtain(handler, -2, map));
			}
		});
	}
}
