package cn.nj.suberbtechoa.camera;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import org.apache.http.Header;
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
		if (EzvizApplication.accessToken != null && !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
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
				callback.onError("连接服务器失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jsonObject = new JSONObject(new String(responseBody));
					callback.onResult("200".equals(jsonObject.optString("code")), jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
					callback.onError("解析数据失败");
				}
			}
		});
	}
}
