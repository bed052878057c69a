// Stand-in for the camera SDK's checked error (not the real SDK): a message and a numeric code.
package com.videogo.exception;

public class BaseException extends Exception {

	private final int errorCode;

	public BaseException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
