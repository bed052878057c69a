// Stand-in for the camera SDK's error description sent with a failed-play message (not the real SDK).
package com.videogo.errorlayer;

public class ErrorInfo {

	public int errorCode;
	public String description;

	public ErrorInfo(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}
}
