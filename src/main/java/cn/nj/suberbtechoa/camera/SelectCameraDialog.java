/*
 * Declares the callback a screen implements to receive a device and the index of the camera picked
 * on it.
 */
package cn.nj.suberbtechoa.camera;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 选择通道（摄像头）
 */
public class SelectCameraDialog {

	/**
	 * 选中设备的第camera_index个摄像头
	 */
	public interface CameraItemClick {
		void onCameraItemClick(EZDeviceInfo deviceInfo, int camera_index);
	}
}
