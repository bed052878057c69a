// Stand-in for the camera SDK's camera (channel) bean (not the real SDK): keeps what is set and
// can travel in an Intent (Parcelable).
package com.videogo.openapi.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes its six fields to a Parcel in the same order the Parcel constructor reads them back, so a
 * field added to one must be added to the other at the same position.
 */
public class EZCameraInfo implements Parcelable {

	private String deviceSerial;
	private int cameraNo;
	private String cameraName;
	private int isShared;
	private String cameraCover;
	private int videoLevel;

	public EZCameraInfo() {
	}

	protected EZCameraInfo(Parcel in) {
		deviceSerial = in.readString();
		cameraNo = in.readInt();
		cameraName = in.readString();
		isShared = in.readInt();
		cameraCover = in.readString();
		videoLevel = in.readInt();
	}

	public String getDeviceSerial() {
		return deviceSerial;
	}

	public void setDeviceSerial(String deviceSerial) {
		this.deviceSerial = deviceSerial;
	}

	public int getCameraNo() {
		return cameraNo;
	}

	public void setCameraNo(int cameraNo) {
		this.cameraNo = cameraNo;
	}

	public String getCameraName() {
		return cameraName;
	}

	public void setCameraName(String cameraName) {
		this.cameraName = cameraName;
	}

	public int getIsShared() {
		return isShared;
	}

	public void setIsShared(int isShared) {
		this.isShared = isShared;
	}

	public String getCameraCover() {
		return cameraCover;
	}

	public void setCameraCover(String cameraCover) {
		this.cameraCover = cameraCover;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceSerial);
		dest.writeInt(cameraNo);
		dest.writeString(cameraName);
		dest.writeInt(isShared);
		dest.writeString(cameraCover);
		dest.writeInt(videoLevel);
	}

	public static final Creator<EZCameraInfo> CREATOR = new Creator<EZCameraInfo>() {
		@Override
		public EZCameraInfo createFromParcel(Parcel in) {
			return new EZCameraInfo(in);
		}

		@Override
		public EZCameraInfo[] newArray(int size) {
			return new EZCameraInfo[size];
		}
	};
}
