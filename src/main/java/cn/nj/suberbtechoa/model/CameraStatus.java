/*
 * Asks the camera cloud API for one device's info and reports back through an Android Handler. The
 * callback turns the result into a Message and posts it to the handler. The caller's handleMessage
 * therefore runs on the handler's thread and switches on what.
 */
package cn.nj.suberbtechoa.model;

import android.os.Handler;
import android.os.Message;

import cn.nj.suberbtechoa.camera.EZUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 摄像头状态（布撤防、告警声音等），从摄像头云平台查询
 */
public class CameraStatus {

	/**
	 * 查询设备状态。成功时发 what=0，obj 是 data 里各字段组成的 Map&lt;String, String&gt;
	 * （如 defence、alarmSoundMode）；失败时发 what=-1，obj 是提示信息。
	 */
	public static void getStatus(String deviceSerial, final Handler handler) {
		EZUtils.cloudPost("/api/lapp/device/info", EZUtils.cloudParams(deviceSerial), new EZUtils.CloudCallback() {

			@Override
			public void onResult(boolean ok, JSONObject json) {
				Message msg = handler.obtainMessage();
				if (ok) {
					Map<String, String> map = new HashMap<String, String>();
					// A success without a data object still sends what=0, with an empty map.
					JSONObject data = json.optJSONObject("data");
					if (data != null) {
						Iterator<String> keys = data.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							map.put(key, data.optString(key));
						}
					}
					msg.what = 0;
					msg.obj = map;
				} else {
					msg.what = -1;
					// optString yields an empty string when the response has no msg field.
					msg.obj = json.optString("msg");
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onError(String message) {
				Message msg = handler.obtainMessage();
				msg.what = -1;
				msg.obj = message;
				handler.sendMessage(msg);
			}
		});
	}
}
