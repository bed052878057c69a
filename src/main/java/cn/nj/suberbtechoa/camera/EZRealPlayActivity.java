/*
 * Plays a camera's live stream on a SurfaceView through the SDK's EZPlayer, with play/stop and
 * three quality levels. startRealPlay sets mStatus to 1 and starts the player, and the player's
 * messages arrive in handleMessage. Message 102 sets the status to 3. Message 103 stops playback
 * and passes the error code to updateRealPlayFailUI. For the two verify-code errors, the cached
 * code is dropped and getCameraCode fetches the enterprise's codes from the app server, stores the
 * matching one and starts playback again. finish hands the chosen level back to the caller when it
 * changed.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时预览：播放/停止和清晰度切换。返回时把所选清晰度交回列表（结果码101）
 */
public class EZRealPlayActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, Handler.Callback {
	/**
	 * Allows one token exchange and retry per run of 401 failures in getCameraCode. A success or a
	 * second failure resets it.
	 */
	private boolean cameraCodeRetried = false;

	/** 与EZCameraListFragment.RESULT_CODE一致 */
	public static final int RESULT_CODE = 101;

	private RelativeLayout mRealPlayLoadingRl;
	private TextView mRealPlayPlayLoading;
	private TextView mRealPlayTipTv;
	private Button btn_play;

	private EZPlayer mEZPlayer = null;
	/** 0初始，1开始中，2已停止，3播放中 */
	private int mStatus = 0;
	private SurfaceView mRealPlaySv = null;
	private SurfaceHolder mRealPlaySh = null;
	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;
	/** 用户选择的清晰度，-1为未改变 */
	private int mVideoLevel = -1;
	private String gEnterpriseId;
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ez_realplay);
		SharedPreferences spf = getSharedPreferences("myuser", MODE_PRIVATE);
		// The enterprise id stored under "myuser"; it defaults to an empty string and is only used
		// when fetching verify codes.
		gEnterpriseId = spf.getString("my_enterprise_id", "");
		Intent intent = getIntent();
		if (intent != null) {
			mCameraInfo = intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		}
		mHandler = new Handler(this);

		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(this);
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		if (mCameraInfo != null) {
			txt_title.setText(mCameraInfo.getCameraName());
		}
		mRealPlayLoadingRl = (RelativeLayout) findViewById(R.id.realplay_loading_rl);
		mRealPlayPlayLoading = (TextView) findViewById(R.id.realplay_loading);
		mRealPlayTipTv = (TextView) findViewById(R.id.realplay_tip_tv);
		mRealPlaySv = (SurfaceView) findViewById(R.id.realplay_sv);
		mRealPlaySh = mRealPlaySv.getHolder();
		mRealPlaySh.addCallback(this);
		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		findViewById(R.id.btn_level_flunet).setOnClickListener(this);
		findViewById(R.id.btn_level_balanced).setOnClickListener(this);
		findViewById(R.id.btn_level_hd).setOnClickListener(this);

		// 设备不在线时不播放
		if (mDeviceInfo == null || mDeviceInfo.getStatus() == 1) {
			startRealPlay();
		} else {
			setRealPlayFailUI(getString(R.string.realplay_fail_device_not_exist));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.btn_play:
			// Acts as a toggle: while starting or playing it stops and shows the idle overlay; in
			// the initial or stopped state it starts.
			if (mStatus == 3 || mStatus == 1) {
				stopRealPlay();
				setStopLoading();
			} else {
				startRealPlay();
			}
			break;
		case R.id.btn_level_flunet:
			setVideoLevel(0);
			break;
		case R.id.btn_level_balanced:
			setVideoLevel(1);
			break;
		case R.id.btn_level_hd:
			setVideoLevel(2);
			break;
		default:
			break;
		}
	}

	/**
	 * 切换清晰度（0流畅，1均衡，2高清）后重新开始播放
	 */
	private void setVideoLevel(int level) {
		if (mCameraInfo == null) {
			return;
		}
		mVideoLevel = level;
		mCameraInfo.setVideoLevel(level);
		// Stopping first sets mStatus to 2, so startRealPlay's guard against states 1 and 3 does
		// not skip the restart.
		stopRealPlay();
		startRealPlay();
	}

	@Override
	public void finish() {
		// 清晰度改过时，把设备序列号、通道号和清晰度交回列表
		if (mVideoLevel != -1 && mCameraInfo != null) {
			Intent data = new Intent();
			data.putExtra("com.videogo.EXTRA_DEVICE_ID", mCameraInfo.getDeviceSerial());
			data.putExtra("com.videogo.EXTRA_CAMERA_NO", mCameraInfo.getCameraNo());
			data.putExtra("video_level", mVideoLevel);
			setResult(RESULT_CODE, data);
		}
		super.finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the stream when the screen is left, unless it is already stopped. Nothing restarts
		// it in onStart, so the user presses play again.
		if (mStatus != 2) {
			stopRealPlay();
			setStopLoading();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mEZPlayer != null) {
			// Frees the player. startRealPlay only creates a new one when the field is null.
			mEZPlayer.release();
			mEZPlayer = null;
		}
	}

	private void startRealPlay() {
		// Repeat starts are ignored while starting or playing, which is why every restart path
		// stops first.
		if (mStatus == 3 || mStatus == 1) {
			return;
		}
		if (!ConnectionDetector.isNetworkAvailable(this)) {
			setRealPlayFailUI(getString(R.string.realplay_play_fail_becauseof_network));
			return;
		}
		mStatus = 1;
		mRealPlayLoadingRl.setVisibility(View.VISIBLE);
		mRealPlayTipTv.setVisibility(View.GONE);
		mRealPlayPlayLoading.setVisibility(View.VISIBLE);
		// The loading text starts at 0% and moves to 40%, 60% and 80% as messages 125 to 127
		// arrive.
		mRealPlayPlayLoading.setText("0%");
		btn_play.setText("停止");
		if (mCameraInfo != null) {
			// The player is created lazily, once per activity, for this serial and camera number,
			// and is reused across stops, starts and level changes.
			if (mEZPlayer == null) {
				mEZPlayer = EzvizApplication.getOpenSDK().createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
			}
			if (mEZPlayer == null) {
				return;
			}
			// 加密的设备要先设置验证码
			if (mDeviceInfo != null && mDeviceInfo.getIsEncrypt() == 1) {
				// Encrypted devices get the code cached in DataManager. When nothing is cached
				// this is null, and a verify-code error then goes through getCameraCode.
				mEZPlayer.setPlayVerifyCode(DataManager.getInstance().getDeviceSerialVerifyCode(mCameraInfo.getDeviceSerial()));
			}
			// The handler and the surface are set before starting, so progress and result messages
			// reach handleMessage and frames have a target.
			mEZPlayer.setHandler(mHandler);
			mEZPlayer.setSurfaceHold(mRealPlaySh);
			mEZPlayer.startRealPlay();
		}
	}

	private void stopRealPlay() {
		// The status becomes 2 even without a player, so onStop does not stop a second time.
		mStatus = 2;
		if (mEZPlayer != null) {
			mEZPlayer.stopRealPlay();
		}
	}

	private void setStopLoading() {
		mRealPlayLoadingRl.setVisibility(View.VISIBLE);
		mRealPlayTipTv.setVisibility(View.GONE);
		mRealPlayPlayLoading.setVisibility(View.GONE);
		btn_play.setText("播放");
	}

	private void setRealPlayFailUI(String errorStr) {
		mRealPlayLoadingRl.setVisibility(View.VISIBLE);
		mRealPlayTipTv.setVisibility(View.VISIBLE);
		mRealPlayTipTv.setText(errorStr);
		mRealPlayPlayLoading.setVisibility(View.GONE);
		btn_play.setText("播放");
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Player messages that arrive after finish has begun are dropped.
		if (isFinishing()) {
			return false;
		}
		switch (msg.what) {
		// 播放成功
		case 102:
			mStatus = 3;
			if (mEZPlayer != null) {
				// Sound is opened only once playback is confirmed.
				mEZPlayer.openSound();
			}
			mRealPlayLoadingRl.setVisibility(View.INVISIBLE);
			break;
		// 播放失败
		case 103:
			int errorCode = 0;
			if (msg.obj != null) {
				// Without an ErrorInfo the code stays 0, which falls through to the generic tip.
				errorCode = ((ErrorInfo) msg.obj).errorCode;
			}
			// Stopping moves the status off 1, so the play button and the refetch path can start
			// again.
			stopRealPlay();
			updateRealPlayFailUI(errorCode);
			break;
		case 125:
			mRealPlayPlayLoading.setText("40%");
			break;
		case 126:
			mRealPlayPlayLoading.setText("60%");
			break;
		case 127:
			mRealPlayPlayLoading.setText("80%");
			break;
		default:
			break;
		}
		return false;
	}

	private void updateRealPlayFailUI(int errorCode) {
		String errorStr = null;
		switch (errorCode) {
		case 380045:
			errorStr = getString(R.string.remoteplayback_over_link);
			break;
		case 400034:
			errorStr = getString(R.string.realplay_fail_connect_device);
			break;
		// 需要验证码或验证码错误时，重新取验证码后再播放
		case 400035:
		case 400036:
			// Drops the cached code so the next start cannot reuse it. errorStr stays null, so the
			// idle overlay is shown until the refetch restarts playback.
			DataManager.getInstance().setDeviceSerialVerifyCode(mCameraInfo.getDeviceSerial(), null);
			getCameraCode(gEnterpriseId);
			break;
		case 400901:
			errorStr = getString(R.string.realplay_fail_device_not_exist);
			break;
		case 400902:
			// Clears the camera token and logs out, returning before any overlay change.
			ActivityUtils.goToLoginAgain(this);
			return;
		default:
			// Any other code gets the SDK's generic failure tip built from the code.
			errorStr = Utils.getErrorTip(this, R.string.realplay_play_fail, errorCode);
			break;
		}
		if (!TextUtils.isEmpty(errorStr)) {
			setRealPlayFailUI(errorStr);
		} else {
			setStopLoading();
		}
	}

	/**
	 * 从平台取企业摄像头的验证码，找到本设备的验证码后重新播放
	 */
	private void getCameraCode(final String parmEnterpriseId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		// Posts to the app's own server at ContentLink.URL_PATH, not to the camera cloud.
		String url = ContentLink.URL_PATH + "/phone/SysEye/ENTSysEyeCamera.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", parmEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 it exchanges the token and repeats the same request. A second
				// failure only resets the flag, leaving the idle overlay on screen.
				if (statusCode == 401 && !cameraCodeRetried) {
					cameraCodeRetried = true;
					AsyncHttpUtils.ExchangeToken(EZRealPlayActivity.this);
					getCameraCode(parmEnterpriseId);
				} else {
					cameraCodeRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				cameraCodeRetried = false;
				if (statusCode == 200) {
					try {
						JSONObject jsonObject = new JSONObject(new String(responseBody));
						// The root array is read only when result equals this constant. Each entry
						// pairs a cameraNum with its cameraCode.
						if ("10000001".equals(jsonObject.getString("result"))) {
							JSONArray rootArray = jsonObject.getJSONArray("root");
							for (int i = 0; i < rootArray.length(); i++) {
								String cameraNum = rootArray.getJSONObject(i).optString("cameraNum");
								String cameraCode = rootArray.getJSONObject(i).optString("cameraCode");
								// Entries are matched on the device serial. A match stores the
								// code and starts playback; the status is 2 after the failed play,
								// so the start goes through.
								if (cameraNum.equals(mCameraInfo.getDeviceSerial())) {
									DataManager.getInstance().setDeviceSerialVerifyCode(cameraNum, cameraCode);
									startRealPlay();
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// When the surface is recreated, for example on returning to the screen, the existing
		// player is moved onto it.
		if (mEZPlayer != null) {
			mEZPlayer.setSurfaceHold(holder);
		}
		mRealPlaySh = holder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mEZPlayer != null) {
			// Detaches the player before the surface goes away, and clears the holder so
			// startRealPlay passes null until a new one exists.
			mEZPlayer.setSurfaceHold(null);
		}
		mRealPlaySh = null;
	}
}
