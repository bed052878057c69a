/*
 * Extends the camera SDK's device info with three app-side strings: the group id and group name
 * the device is filed under, and a cover image address. All three are null until set.
 */
package cn.nj.suberbtechoa.model;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 摄像头列表的一行：设备信息加上它所在的分组和封面图
 */
public class EZDeviceInfoModel extends EZDeviceInfo {

	private String groupId;
	private String groupName;
	private String capture;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCapture() {
		return capture;
	}

	public void setCapture(String capture) {
		this.capture = capture;
	}
}
