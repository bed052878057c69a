// Stand-in for the camera SDK's device bean (not the real SDK): keeps what is set and can travel
// in an Intent (Parcelable). Status 1 means online, 2 offline.
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Device fields plus an optional camera list, written to and read back from a Parcel in one fixed
 * order.
 */
public class EZDeviceInfo implements Parcelable {

	private String deviceSerial;
	private String deviceName;
	private String deviceType;
	private int status;
	private int isEncrypt;
	private int cameraNum;
	private List<EZCameraInfo> cameraInfoList;

	public EZDeviceInfo() {
	}

	protected EZDeviceInfo(Parcel in) {
		deviceSerial = in.readString();
		deviceName = in.readString();
		deviceType = in.readString();
		status = in.readInt();
		isEncrypt = in.readInt();
		cameraNum = in.readInt();
		if (in.readInt() == 1) {
			cameraInfoList = new ArrayList<EZCameraInfo>();
			in.readTypedList(cameraInfoList, EZCameraInfo.CREATOR);
		}
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getIsEncrypt() {
		return isEncrypt;
	}

	public void setIsEncrypt(int isEncrypt) {
		this.isEncrypt = isEncrypt;
	}

	public int getCameraNum() {
		return cameraNum;
	}

	public void setCameraNum(int cameraNum) {
		this.cameraNum = cameraNum;
	}

	public List<EZCameraInfo> getCameraInfoList() {
		return cameraInfoList;
	}

	public void setCameraInfoList(List<EZCameraInfo> cameraInfoList) {
		this.cameraInfoList = cameraInfoList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceSerial);
		dest.writeString(deviceName);
		dest.writeString(deviceType);
		dest.writeInt(status);
		dest.writeInt(isEncrypt);
		dest.writeInt(cameraNum);
		// A 0 or 1 flag goes ahead of the list so the Parcel constructor reads the list only after
		// a 1, and a null list comes back as null instead of empty.
		dest.writeInt(cameraInfoList == null ? 0 : 1);
		if (cameraInfoList != null) {
			dest.writeTypedList(cameraInfoList);
		}
	}

	public static final Creator<EZDeviceInfo> CREATOR = new Creator<EZDeviceInfo>() {
		@Override
		public EZDeviceInfo createFromParcel(Parcel in) {
			return new EZDeviceInfo(in);
		}

		@Override
		public EZDeviceInfo[] newArray(int size) {
			return new EZDeviceInfo[size];
		}
	};
}
