/*
 * Keeps a process-wide cache from device serial to video verify code in a singleton that
 * getInstance creates lazily. All three methods are synchronized, so reads and updates from
 * different threads do not interleave.
 */
package cn.nj.suberbtechoa.camera;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存设备的视频加密验证码（序列号 -> 验证码）
 */
public class DataManager {

	private static DataManager mInstance = null;

	private Map<String, String> mDeviceSerialVerifyCodeMap = new HashMap<String, String>();

	public static synchronized DataManager getInstance() {
		if (mInstance == null) {
			mInstance = new DataManager();
		}
		return mInstance;
	}

	/**
	 * 取设备的验证码，没有缓存时为null
	 */
	public synchronized String getDeviceSerialVerifyCode(String deviceSerial) {
		return mDeviceSerialVerifyCodeMap.get(deviceSerial);
	}

	/**
	 * 缓存设备的验证码，传null清除
	 */
	public synchronized void setDeviceSerialVerifyCode(String deviceSerial, String verifyCode) {
		// Passing null removes the entry, so a later get returns null and never a stale code.
		if (verifyCode == null) {
			mDeviceSerialVerifyCodeMap.remove(deviceSerial);
		} else {
			mDeviceSerialVerifyCodeMap.put(deviceSerial, verifyCode);
		}
	}
}
