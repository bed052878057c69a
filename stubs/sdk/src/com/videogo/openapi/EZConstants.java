// Stand-in for the camera SDK's constants (not the real SDK): the Wi-Fi configuration steps.
package com.videogo.openapi;

public class EZConstants {

	public enum EZWifiConfigStatus {
		DEVICE_WIFI_CONNECTING, DEVICE_WIFI_CONNECTED, DEVICE_PLATFORM_REGISTED
	}
}
