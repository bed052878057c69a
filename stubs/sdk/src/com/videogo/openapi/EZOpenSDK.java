// Stand-in for the camera SDK's entry point (not the real SDK). No video. getInstance() is null until
// initLib(). The SDK knows the devices that the camera cloud holds: getDeviceInfo asks the cloud
// (/api/lapp/device/info with the access token) at initLib's apiUrl, or, when that is empty as the app
// gives it, at the cloud the app itself uses (ContentLink.URL_EZ_CAMERA). A device it answers has one
// camera (number 1); a refusal is thrown as BaseException with the cloud's code plus 100000, e.g. 120002
// (device does not exist). probeDeviceInfo throws 120020 (online, already added) for a device put on
// Wi-Fi through startConfigWifi in this process or online in the cloud, and 120023 (not online, not
// added) otherwise. There are no voice messages.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import cn.nj.suberbtechoa.ContentLink;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZLeaveMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EZOpenSDK {

	/** Added to the cloud's code of a refusal; alone, the cloud could not be reached. */
	static final int ERROR_CLOUD = 100000;
	static final int ERROR_DEVICE_NOT_EXIST = 120002;
	static final int ERROR_DEVICE_ONLINE_ADDED = 120020;
	static final int ERROR_DEVICE_OFFLINE_NOT_ADDED = 120023;

	private static EZOpenSDK instance;

	private final Application application;
	private String appKey;
	private String apiUrl;
	private String accessToken;
	private final Set<String> onWifi = new HashSet<String>();

	private EZOpenSDK(Application application, String appKey) {
		this.application = application;
		this.appKey = appKey;
	}

	public static synchronized boolean initLib(Application application, String appKey, String apiUrl) {
		if (instance == null) {
			instance = new EZOpenSDK(application, appKey);
		} else {
			instance.appKey = appKey;
		}
		instance.apiUrl = apiUrl;
		return true;
	}

	public static synchronized EZOpenSDK getInstance() {
		return instance;
	}

	public static void showSDKLog(boolean show) {
	}

	public static void enableP2P(boolean enable) {
	}

	public synchronized void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public synchronized void logout() {
		accessToken = null;
	}

	/** Asks the cloud; blocks for the round trip. */
	public EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
		JSONObject data = cloud("/api/lapp/device/info", deviceSerial);
		EZCameraInfo camera = new EZCameraInfo();
		camera.setDeviceSerial(deviceSerial);
		camera.setCameraNo(1);
		camera.setCameraName(data.optString("deviceName"));
		List<EZCameraInfo> cameras = new ArrayList<EZCameraInfo>();
		cameras.add(camera);
		EZDeviceInfo device = new EZDeviceInfo();
		device.setDeviceSerial(deviceSerial);
		device.setDeviceName(data.optString("deviceName"));
		device.setDeviceType(data.optString("model"));
		device.setStatus(data.optInt("status") == 1 ? 1 : 2);
		device.setIsEncrypt(data.optInt("isEncrypt"));
		device.setCameraNum(1);
		device.setCameraInfoList(cameras);
		return device;
	}

	/** Whether the cloud has the device online. */
	boolean isKnown(String deviceSerial) {
		try {
			return getDeviceInfo(deviceSerial).getStatus() == 1;
		} catch (BaseException e) {
			return false;
		}
	}

	/** Never returns normally: see the class comment for the two codes it throws. */
	public void probeDeviceInfo(String deviceSerial) throws BaseException {
		boolean configured;
		synchronized (this) {
			configured = onWifi.contains(deviceSerial);
		}
		if (configured || isKnown(deviceSerial)) {
			throw new BaseException("device online, already added: " + deviceSerial, ERROR_DEVICE_ONLINE_ADDED);
		}
		throw new BaseException("device not online: " + deviceSerial, ERROR_DEVICE_OFFLINE_NOT_ADDED);
	}

	/** POSTs the access token and the serial to a path of the cloud; the data of its answer when the code is "200". */
	private JSONObject cloud(String path, String deviceSerial) throws BaseException {
		String base;
		String token;
		synchronized (this) {
			base = apiUrl == null || apiUrl.isEmpty() ? ContentLink.URL_EZ_CAMERA : apiUrl;
			token = accessToken == null ? "" : accessToken;
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(("accessToken=" + URLEncoder.encode(token, "UTF-8") + "&deviceSerial="
					+ URLEncoder.encode(deviceSerial == null ? "" : deviceSerial, "UTF-8")).getBytes("UTF-8"));
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			JSONObject answer = new JSONObject(body.toString("UTF-8"));
			if (!"200".equals(answer.optString("code"))) {
				throw new BaseException(answer.optString("msg"), ERROR_CLOUD + answer.optInt("code"));
			}
			return answer.getJSONObject("data");
		} catch (IOException | JSONException e) {
			throw new BaseException("camera cloud not reached: " + e, ERROR_CLOUD);
		}
	}

	/**
	 * Puts the device on the network at once: reports connecting, connected and registered to the
	 * callback on the calling thread; from then on probeDeviceInfo finds it online.
	 */
	public boolean startConfigWifi(Context context, String deviceSerial, String ssid, String password,
			EZOpenSDKListener.EZStartConfigWifiCallback callback) {
		if (deviceSerial == null || deviceSerial.length() == 0) {
			return false;
		}
		if (callback != null) {
			callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING);
			callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED);
		}
		synchronized (this) {
			onWifi.add(deviceSerial);
		}
		if (callback != null) {
			callback.onStartConfigWifiCallback(deviceSerial, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
		}
		return true;
	}

	public boolean stopConfigWiFi() {
		return true;
	}

	public List<EZLeaveMessage> getLeaveMessageList(String deviceSerial, int pageIndex, int pageSize,
			Calendar beginTime, Calendar endTime) throws BaseException {
		getDeviceInfo(deviceSerial);
		return new ArrayList<EZLeaveMessage>();
	}

	/** There is never voice data, so the callback is not called. */
	public void getLeaveMessageData(Handler handler, EZLeaveMessage message,
			EZOpenSDKListener.EZLeaveMessageFlowCallback callback) {
	}

	public EZPlayer createPlayer(String deviceSerial, int cameraNo) {
		return new EZPlayer(this, deviceSerial, cameraNo);
	}
}
