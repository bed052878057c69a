// Stand-in for the camera SDK's callbacks (not the real SDK).
package com.videogo.openapi;

public class EZOpenSDKListener {

	public interface EZStartConfigWifiCallback {
		void onStartConfigWifiCallback(String deviceSerial, EZConstants.EZWifiConfigStatus status);
	}

	public interface EZLeaveMessageFlowCallback {
		void onLeaveMessageFlowCallback(int messageId, byte[] bytes, int index, String errorMessage);
	}
}
