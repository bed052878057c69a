// Stand-in for the camera SDK's entry point (not the real SDK). No cloud, no network, no video.
// getInstance() is null until initLib(). The SDK knows only the devices the app has put on Wi-Fi
// through startConfigWifi in this process: such a device is registered, online (status 1) with one
// camera (number 1). getDeviceInfo returns a known device and throws BaseException 120002 (device
// does not exist) for any other serial. probeDeviceInfo throws 120020 (online, already added) for
// a known device and 120023 (not online, not added) otherwise. There are no voice messages.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZLeaveMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EZOpenSDK {

	static final int ERROR_DEVICE_NOT_EXIST = 120002;
	static final int ERROR_DEVICE_ONLINE_ADDED = 120020;
	static final int ERROR_DEVICE_OFFLINE_NOT_ADDED = 120023;

	private static EZOpenSDK instance;

	private final Application application;
	private String appKey;
	private String accessToken;
	private final Map<String, EZDeviceInfo> devices = new LinkedHashMap<String, EZDeviceInfo>();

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

	public synchronized EZDeviceInfo getDeviceInfo(String deviceSerial) throws BaseException {
		EZDeviceInfo device = devices.get(deviceSerial);
		if (device == null) {
			throw new BaseException("device does not exist: " + deviceSerial, ERROR_DEVICE_NOT_EXIST);
		}
		return device;
	}

	synchronized boolean isKnown(String deviceSerial) {
		return devices.containsKey(deviceSerial);
	}

	/** Never returns normally: see the class comment for the two codes it throws. */
	public synchronized void probeDeviceInfo(String deviceSerial) throws BaseException {
		if (devices.containsKey(deviceSerial)) {
			throw new BaseException("device online, already added: " + deviceSerial, ERROR_DEVICE_ONLINE_ADDED);
		}
		throw new BaseException("device not online: " + deviceSerial, ERROR_DEVICE_OFFLINE_NOT_ADDED);
	}

	/**
	 * Puts the device on the network at once: reports connecting, connected and registered to the
	 * callback on the calling thread, and from then on the device is known (online).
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
			if (!devices.containsKey(deviceSerial)) {
				EZCameraInfo camera = new EZCameraInfo();
				camera.setDeviceSerial(deviceSerial);
				camera.setCameraNo(1);
				List<EZCameraInfo> cameras = new ArrayList<EZCameraInfo>();
				cameras.add(camera);
				EZDeviceInfo device = new EZDeviceInfo();
				device.setDeviceSerial(deviceSerial);
				device.setStatus(1);
				device.setCameraNum(1);
				device.setCameraInfoList(cameras);
				devices.put(deviceSerial, device);
			}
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
