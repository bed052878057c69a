// Stand-in for the camera SDK's live player (not the real SDK). It plays nothing and draws nothing
// on the surface. startRealPlay sends the handler 102 (play started) when the camera cloud has the
// device online, otherwise 103 (play failed) with an ErrorInfo of code 120002 (device does not exist).
package com.videogo.openapi;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.errorlayer.ErrorInfo;

public class EZPlayer {

	private static final int MSG_PLAY_SUCCESS = 102;
	private static final int MSG_PLAY_FAIL = 103;

	private final EZOpenSDK sdk;
	private final String deviceSerial;
	private final int cameraNo;
	private Handler handler;
	private SurfaceHolder surfaceHolder;
	private String verifyCode;
	private boolean playing;
	private boolean soundOn;

	EZPlayer(EZOpenSDK sdk, String deviceSerial, int cameraNo) {
		this.sdk = sdk;
		this.deviceSerial = deviceSerial;
		this.cameraNo = cameraNo;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSurfaceHold(SurfaceHolder holder) {
		this.surfaceHolder = holder;
	}

	public void setPlayVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
	}

	public boolean startRealPlay() {
		playing = sdk.isKnown(deviceSerial);
		if (handler != null) {
			if (playing) {
				handler.obtainMessage(MSG_PLAY_SUCCESS).sendToTarget();
			} else {
				handler.obtainMessage(MSG_PLAY_FAIL, new ErrorInfo(EZOpenSDK.ERROR_DEVICE_NOT_EXIST,
						"device does not exist")).sendToTarget();
			}
		}
		return playing;
	}

	public boolean stopRealPlay() {
		playing = false;
		soundOn = false;
		return true;
	}

	public void release() {
		stopRealPlay();
		handler = null;
		surfaceHolder = null;
	}

	public boolean openSound() {
		soundOn = playing;
		return soundOn;
	}
}
