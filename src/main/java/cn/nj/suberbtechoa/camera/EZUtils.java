/*
 * Shared helpers for the camera cloud API. cloudParams builds the base parameters. cloudPost sends
 * them to ContentLink.URL_EZ_CAMERA plus a path and calls CloudCallback.onResult, where ok means
 * code "200", or onError with a fixed message. The nested callbacks adapt that reply for callers:
 * StatusCallback, SwitchCallback and ResultCallback forward it to a Handler with fixed what
 * values, and ListCallback fills a list and adapter directly.
 */
package cn.nj.suberbtechoa.camera;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摄像头工具：取设备的摄像头，调摄像头云平台的接口
 */
public class EZUtils {

	/**
	 * 格式化存储卡的结果
	 */
	public interface FormatStorage {
		/**
		 * Gets the ok flag of the format request, or a message when the request or its parsing
		 * failed.
		 */
		void onSucess(boolean isSucess);

		void onError(String message);
	}

	/**
	 * 设备的第camera_index个摄像头，没有时为null
	 */
	public static EZCameraInfo getCameraInfoFromDevice(EZDeviceInfo deviceInfo, int camera_index) {
		if (deviceInfo == null || deviceInfo.getCameraInfoList() == null) {
			return null;
		}
		// An index below zero or past the end returns null instead of throwing; for example, index
		// 0 on an empty camera list gives null.
		if (camera_index < 0 || camera_index >= deviceInfo.getCameraInfoList().size()) {
			return null;
		}
		return deviceInfo.getCameraInfoList().get(camera_index);
	}

	/**
	 * 格式化设备的第一张存储卡（microSD卡）
	 */
	public static void formatStorage(String deviceSerial, final FormatStorage formatStorage) {
		RequestParams params = cloudParams(deviceSerial);
		params.put("diskIndex", 1);
		cloudPost("/api/lapp/device/format/disk", params, new CloudCallback() {
			@Override
			public void onResult(boolean ok, JSONObject json) {
				formatStorage.onSucess(ok);
			}

			@Override
			public void onError(String message) {
				formatStorage.onError(message);
			}
		});
	}

	/**
	 * 摄像头云平台接口的应答：code为"200"时ok为true
	 */
	public interface CloudCallback {
		void onResult(boolean ok, JSONObject json);

		void onError(String message);
	}

	/**
	 * 云平台接口的公共参数：有令牌时带accessToken，再加设备序列号
	 */
	public static RequestParams cloudParams(String deviceSerial) {
		RequestParams params = new RequestParams();
		// The token is left out when it is empty, for example after goToLoginAgain cleared it. The
		// request is still sent.
		if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		// A null serial leaves the parameter out.
		if (deviceSerial != null) {
			params.put("deviceSerial", deviceSerial);
		}
		return params;
	}

	/**
	 * 向摄像头云平台（ContentLink.URL_EZ_CAMERA）POST，应答在主线程回调
	 */
	public static void cloudPost(String path, RequestParams params, final CloudCallback callback) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(ContentLink.URL_EZ_CAMERA + path, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Every transport failure, including non-2xx replies, reaches the caller as this
				// fixed text; the status and body are dropped.
				callback.onError("连接服务器失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					// code is compared as a string, and optString also turns a numeric 200 into
					// "200", so either form counts as ok.
					callback.onResult("200".equals(jsonObject.optString("code")), jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not a JSON object becomes this parse-error message.
					callback.onError("解析数据失败");
				}
			}
		});
	}

	/**
	 * 读状态的应答：成功发what 0，obj为data里field的值（没有时为"0"）；失败发what -1，obj为提示
	 */
	static class StatusCallback implements CloudCallback {
		private Handler handler;
		private String field;

		StatusCallback(Handler handler, String field) {
			this.handler = handler;
			this.field = field;
		}

		@Override
		public void onResult(boolean ok, JSONObject json) {
			if (ok) {
				JSONObject data = json.optJSONObject("data");
				// A missing data object or field yields "0". For example, data {"enable":1} sends
				// "1" and an empty data sends "0".
				String value = data != null ? data.optString(field, "0") : "0";
				handler.sendMessage(Message.obtain(handler, 0, value));
			} else {
				// The failure text is the reply's msg, or an empty string when the reply has none.
				handler.sendMessage(Message.obtain(handler, -1, json.optString("msg")));
			}
		}

		@Override
		public void onError(String message) {
			handler.sendMessage(Message.obtain(handler, -1, message));
		}
	}

	/**
	 * 开关设置的应答：成功发空消息okWhat；失败发failWhat，obj为Map{flag=要设置的状态, msg=提示}
	 */
	static class SwitchCallback implements CloudCallback {
		private Handler handler;
		private int okWhat;
		private int failWhat;
		private boolean flag;

		SwitchCallback(Handler handler, int okWhat, int failWhat, boolean flag) {
			this.handler = handler;
			this.okWhat = okWhat;
			this.failWhat = failWhat;
			this.flag = flag;
		}

		@Override
		public void onResult(boolean ok, JSONObject json) {
			if (ok) {
				handler.sendEmptyMessage(okWhat);
			} else {
				// A reply that is not ok goes through onError, so both failure kinds deliver the
				// same Map shape.
				onError(json.optString("msg"));
			}
		}

		@Override
		public void onError(String message) {
			Map<String, String> map = new HashMap<String, String>();
			// flag carries the requested state as "true" or "false", letting the handler tell
			// which change failed.
			map.put("flag", String.valueOf(flag));
			map.put("msg", message);
			handler.sendMessage(Message.obtain(handler, failWhat, map));
		}
	}

	/**
	 * 设置的应答：成功发okWhat，失败发failWhat，obj都是提示文字（成功时平台没给提示则为"设置成功"）
	 */
	static class ResultCallback implements CloudCallback {
		private Handler handler;
		private int okWhat;
		private int failWhat;

		ResultCallback(Handler handler, int okWhat, int failWhat) {
			this.handler = handler;
			this.okWhat = okWhat;
			this.failWhat = failWhat;
		}

		@Override
		public void onResult(boolean ok, JSONObject json) {
			String msg = json.optString("msg");
			// Only a successful reply gets the default text; a failed reply without msg sends an
			// empty string.
			if (ok && "".equals(msg)) {
				msg = "设置成功";
			}
			handler.sendMessage(Message.obtain(handler, ok ? okWhat : failWhat, msg));
		}

		@Override
		public void onError(String message) {
			handler.sendMessage(Message.obtain(handler, failWhat, message));
		}
	}

	/**
	 * 列表的应答：清空data，把应答data数组的每一项经row转成一行，刷新adapter；
	 * 没有行时显示tv_empty（成功时为emptyText，失败时为提示）
	 */
	abstract static class ListCallback implements CloudCallback {
		private List<Map<String, String>> data;
		private BaseAdapter adapter;
		private TextView tv_empty;
		private String emptyText;

		ListCallback(List<Map<String, String>> data, BaseAdapter adapter, TextView tv_empty, String emptyText) {
			this.data = data;
			this.adapter = adapter;
			this.tv_empty = tv_empty;
			this.emptyText = emptyText;
		}

		/** 应答data数组中的一项对应的一行 */
		protected abstract Map<String, String> row(JSONObject obj);

		@Override
		public void onResult(boolean ok, JSONObject json) {
			// Clearing comes first, so a failed reply also empties the list on screen.
			data.clear();
			JSONArray arr = json.optJSONArray("data");
			if (ok && arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					// Each element goes through row; an element that is not an object arrives
					// there as null.
					data.add(row(arr.optJSONObject(i)));
				}
				tv_empty.setText(emptyText);
			} else {
				tv_empty.setText(json.optString("msg", "获取数据失败"));
			}
			adapter.notifyDataSetChanged();
			// Visibility is decided after the refill, so a successful empty array shows emptyText.
			tv_empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onError(String message) {
			// A transport error leaves data and the adapter unchanged, so earlier rows stay
			// visible along with the message.
			tv_empty.setText(message);
			tv_empty.setVisibility(View.VISIBLE);
		}
	}
}
