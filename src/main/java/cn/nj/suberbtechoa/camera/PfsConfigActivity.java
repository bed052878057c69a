/*
 * Shows a live camera stream in a 16:9 SurfaceView and lets the user turn and size a Tline
 * overlay, then loads and saves that placement as line and direction coordinates given as
 * fractions of the view. onCreate wires the views, starts playback through an EZPlayer and calls
 * GetConfig. GetConfig turns the stored line back into a base angle, chosen with one of four radio
 * buttons, plus a fine offset shown on the RangeSeekBar in 10-degree steps. The player reports
 * progress, success and failure through handleMessage on mHandler, which drives the loading
 * overlay and, for a rejected verify code, fetches a new one with getCameraCode and restarts
 * playback. svWidth and svHeight stay 0 until the first layout pass, and every conversion between
 * pixels and fractions depends on them.
 */
package cn.nj.suberbtechoa.camera;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.utils.UIUtil;
import cn.nj.suberbtechoa.widget.OnRangeRulerChangeListener;
import cn.nj.suberbtechoa.widget.RangeSeekBar;
import cn.nj.suberbtechoa.widget.Tline;
import cn.nj.suberbtechoa.widget.loading.LoadingTextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.errorlayer.ErrorInfo;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.Utils;

import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放实时视频
 * 
 * */

public class PfsConfigActivity extends Activity implements
		SurfaceHolder.Callback, View.OnClickListener, Handler.Callback { 
	/**
	 * Set before the single 401 retry in getCameraCode so that a second 401 does not loop; any
	 * success or the next failure clears it.
	 */
	private boolean cameraCodeRetried = false;
	
	/**
	 * Static, so it outlives this activity. While false, the next seekbar change only clears
	 * addDegree and sets it back to true instead of rotating; it starts false, so the first change
	 * after the class loads is not applied.
	 */
	public static boolean isrotate = false;

	ImageView imgBack;

	RadioButton rb_0degree, rb_90degree, rb_180degree, rb_270degree;
	private Button btn_saveconfig;

	RangeSeekBar mRangeSeekBar;
	Tline tline;
	Button btn_stretch,btn_contraction;
	/**
	 * angelstart is the rotation the Tline view was last animated to, baseDegree is the quarter
	 * turn picked by the radio buttons, and addDegree is the seekbar offset in degrees; the angle
	 * saved and restored is baseDegree + addDegree.
	 */
	int angelstart=0,baseDegree=0,addDegree=0;
	/**
	 * Pixel width of the video area and that width times 9/16, captured once by the layout
	 * listener below; both are 0 until then.
	 */
	float svHeight,svWidth;;

	private String gEnterpriseId;// 企业ID
	
	private RelativeLayout mRealPlayLoadingRl;
    private ImageView mRealPlayPlayIv;
    private LoadingTextView mRealPlayPlayLoading;
    private TextView mRealPlayTipTv;

	/** 播放用的播放器 */
	private EZPlayer mEZPlayer = null;
	/** 码流播放状态 */
	private int mStatus = 0;
	/** 实时播放的SurfaceView */
	private SurfaceView mRealPlaySv = null;
	/** 播放控件显示区域的SurfaceHolder */
	private SurfaceHolder mRealPlaySh = null;
	/** 设备信息实例 */
	private EZDeviceInfo mDeviceInfo = null;
	/** 摄像头信息 */
	private EZCameraInfo mCameraInfo = null;

	/**
	 * Set to portrait and never changed in this class, so the setup block at the end of onCreate
	 * always runs.
	 */
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	// 内存中的消息处理操作
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 影藏Activity本身的TitleBar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_pfs_config);
		
		// The enterprise id is later sent by getCameraCode when the player rejects the verify
		// code.
		SharedPreferences spf = this.getSharedPreferences("myuser", MODE_PRIVATE);// 实例化SharedPreferences对象
		gEnterpriseId = spf.getString("my_enterprise_id", "");

		Intent intent = getIntent();
		if (intent != null) {
			// Either extra may be absent; the start condition below and startRealPlay test both
			// for null.
			mCameraInfo = intent
					.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = intent
					.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		}

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		
		mRealPlayPlayIv = (ImageView) findViewById(R.id.realplay_play_iv);
        mRealPlayPlayLoading = (LoadingTextView) findViewById(R.id.realplay_loading);
        mRealPlayTipTv = (TextView) findViewById(R.id.realplay_tip_tv);
        mRealPlaySv = (SurfaceView) findViewById(R.id.realplay_sv);
        
        // 按屏幕宽度以16:9设置实时播放窗口的大小
        ViewGroup.LayoutParams lp = mRealPlaySv.getLayoutParams();
        // Height follows the screen width at 16:9 with integer division, e.g. a width of 1080
        // gives 9720 / 16 = 607.
        lp.height = UIUtil.getScreenWidth(this) * 9 / 16;
        mRealPlaySv.setLayoutParams(lp);
        
        
        mRealPlaySh = mRealPlaySv.getHolder();
        // Registering this activity lets surfaceCreated and surfaceDestroyed attach and detach the
        // player's surface as the view comes and goes.
        mRealPlaySh.addCallback(this);
        
        mRealPlayLoadingRl = (RelativeLayout) findViewById(R.id.realplay_loading_rl);

		mRangeSeekBar = (RangeSeekBar) findViewById(R.id.seekbar_angle);

		rb_0degree = (RadioButton) findViewById(R.id.rb_0degree);
		rb_90degree = (RadioButton) findViewById(R.id.rb_90degree);
		rb_180degree = (RadioButton) findViewById(R.id.rb_180degree);
		rb_270degree = (RadioButton) findViewById(R.id.rb_270degree);

		btn_saveconfig = (Button) findViewById(R.id.btn_saveconfig);
		btn_saveconfig.setOnClickListener(this);

		rb_0degree.setOnClickListener(this);
		rb_90degree.setOnClickListener(this);
		rb_180degree.setOnClickListener(this);
		rb_270degree.setOnClickListener(this);

		// 内存中的消息处理操作
		mHandler = new Handler(this);
		
		btn_stretch = (Button) findViewById(R.id.btn_stretch);
		btn_contraction = (Button) findViewById(R.id.btn_contraction);

		// Each seekbar step adds 10 degrees to baseDegree, e.g. base 90 with progress 3 animates
		// tline to 120 and stores addDegree 30. addDegree is cleared first, so it stays 0 when a
		// change is skipped.
		mRangeSeekBar
				.setOnRangeRulerChangeListener(new OnRangeRulerChangeListener() {

					@Override
					public void onValueChanged(int progress) {
						addDegree = 0;
						if(isrotate){
							rotate(tline, angelstart, baseDegree + progress * 10);
							tline.rotatedLength(angelstart, baseDegree + progress * 10, svHeight / svWidth, svWidth, svHeight);
							addDegree = progress * 10;
						}
						if (!isrotate) {
							isrotate = true;
						}
					}
				});

		mRealPlaySv.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Removed on the first call, so the sizes are captured once and later
						// layout changes do not update them.
						mRealPlaySv.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						// The height is derived from the width rather than measured, e.g. a width
						// of 1080 gives 607.5.
						svHeight = (float) mRealPlaySv.getMeasuredWidth()
								* 9f / 16f;
						svWidth = (float) mRealPlaySv.getMeasuredWidth();
					}
				});

		tline = (Tline) findViewById(R.id.tline);

		btn_stretch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the full angle baseDegree + addDegree, the same sum that is saved.
				tline.increaselength(baseDegree+addDegree, svWidth, svHeight);
			}
		});
		
		btn_contraction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tline.decreaselength();
			}
		});

		if (mOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			Handler handler = new Handler();
			// Hides the soft keyboard after a 200 ms delay, using the surface view's window token.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mRealPlaySv != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mRealPlaySv.getWindowToken(), 0);
					}
				}
			}, 200);
			
			// 开始播放
            if (mCameraInfo == null || mDeviceInfo == null || mDeviceInfo.getStatus() == 1) {
                // Playback starts when camera or device info is missing or the device reports
                // status 1. mStatus is 0 on create, and this class sets it to 1 while starting, 3
                // on success and 2 on stop; 4 and 5 are also accepted here.
                if (mStatus == 0 || mStatus == 4 || mStatus == 5) {
                	startRealPlay();
                }
            } else {
                if (mStatus != 2) {
                    stopRealPlay();
                }
                // Any other device status shows the not-exist text instead of playing.
                setRealPlayFailUI(this.getString(R.string.realplay_fail_device_not_exist));
            }
            
			// Loads the saved line whether or not playback started; the request reads the serial
			// from mDeviceInfo.
			GetConfig();
		}

	}

	/**
	 * Animates the view's rotation over one second and records the end angle in angelstart, so the
	 * next call starts where this one ends; e.g. after 90, pressing rb_0degree animates from 90
	 * back to 0.
	 */
	public void rotate(View v, int fromDegrees, int toDegrees) {
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(v, "rotation",
				fromDegrees, toDegrees);

		objectAnimator.setDuration(1000);
		objectAnimator.start();
		angelstart = toDegrees;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rb_0degree:
			// If resetting the seekbar to 0 reports a change, the listener sees isrotate false, so
			// it only clears addDegree and sets the flag again rather than rotating a second time.
			// The other three buttons follow the same sequence with their own base.
			isrotate = true;
			baseDegree = 0;
			tline.rotatedLength(angelstart, baseDegree, svHeight / svWidth,
					svWidth, svHeight);
			rotate(tline, angelstart, baseDegree);
			isrotate = false;
			mRangeSeekBar.setCurrentProgress(0);
			break;
		case R.id.rb_90degree:
			isrotate = true;
			baseDegree = 90;
			tline.rotatedLength(angelstart, baseDegree, svHeight / svWidth,
					svWidth, svHeight);
			rotate(tline, angelstart, baseDegree);
			isrotate = false;
			mRangeSeekBar.setCurrentProgress(0);
			break;
		case R.id.rb_180degree:
			isrotate = true;
			baseDegree = 180;
			tline.rotatedLength(angelstart, baseDegree, svHeight / svWidth,
					svWidth, svHeight);
			rotate(tline, angelstart, baseDegree);
			isrotate = false;
			mRangeSeekBar.setCurrentProgress(0);
			break;
		case R.id.rb_270degree:
			isrotate = true;
			baseDegree = 270;
			tline.rotatedLength(angelstart, baseDegree, svHeight / svWidth,
					svWidth, svHeight);
			rotate(tline, angelstart, baseDegree);
			isrotate = false;
			mRangeSeekBar.setCurrentProgress(0);
			break;
		case R.id.btn_saveconfig:

			// The line is centred in the view and spans tline's horizontal length at the current
			// angle; the direction runs from the centre along the vertical length, at right angles
			// to the line. All values are fractions of svWidth or svHeight.
			JSONObject line = new JSONObject();
			JSONObject direction = new JSONObject();

			try {
				line.put("x1", calcuLineXY("x1",
						tline.getTlineInfo().getmHorizonLineLength(),
						baseDegree + addDegree));
				line.put("y1", calcuLineXY("y1",
						tline.getTlineInfo().getmHorizonLineLength(),
						baseDegree + addDegree));
				line.put("x2", calcuLineXY("x2",
						tline.getTlineInfo().getmHorizonLineLength(),
						baseDegree + addDegree));
				line.put("y2", calcuLineXY("y2",
						tline.getTlineInfo().getmHorizonLineLength(),
						baseDegree + addDegree));
				// The direction start is sent as 0,0, while GetConfig places it at the view centre
				// whatever is stored.
				direction.put("x1", 0);
				direction.put("y1", 0);
				direction.put("x2", calcuDirXY("x2",
						tline.getTlineInfo().getmVerticalLineLength(),
						baseDegree + addDegree));
				direction.put("y2", calcuDirXY("y2",
						tline.getTlineInfo().getmVerticalLineLength(),
						baseDegree + addDegree));
			} catch (JSONException e) {
				// Only logged; whatever was put before the exception is still sent.
				e.printStackTrace();
			}

			// SaveConfig closes the activity only when the server answers code 200.
			SaveConfig(line.toString(), direction.toString());
			break;

		default:
			break;
		}

	}
	
	/**
	 * Needs mHandler and mRealPlaySh to be set. The player is created once and reused, and its
	 * messages come back through handleMessage.
	 */
	private void startRealPlay() {
        // 正在开始或已在播放时不重复开始
        if (mStatus == 3 || mStatus == 1) {
            return;
        }

        // Without a network the failure text is shown and mStatus keeps its previous value.
        if (!ConnectionDetector.isNetworkAvailable(this)) {
            setRealPlayFailUI(this.getString(R.string.realplay_play_fail_becauseof_network));
            return;
        }

        // Marked as starting before the player exists, so a second call during startup returns
        // early.
        mStatus = 1;
        setRealPlayLoadingUI();

        if (mCameraInfo != null) {
            if (mEZPlayer == null) {
                // 创建播放器
                mEZPlayer = EzvizApplication.getOpenSDK().createPlayer(mCameraInfo.getDeviceSerial(), mCameraInfo.getCameraNo());
            }
            // If no player could be created or device info is missing, mStatus stays 1 and the
            // loading overlay stays up without a progress value.
            if (mEZPlayer == null || mDeviceInfo == null) {
                return;
            }
            // Encrypted devices need the verify code cached in DataManager under the device
            // serial; getCameraCode fills that cache.
            if (mDeviceInfo.getIsEncrypt() == 1) {
                mEZPlayer.setPlayVerifyCode(DataManager.getInstance().getDeviceSerialVerifyCode(mCameraInfo.getDeviceSerial()));
            }

            mEZPlayer.setHandler(mHandler);
            mEZPlayer.setSurfaceHold(mRealPlaySh);
            mEZPlayer.startRealPlay();
        }
        
        // Progress starts at 0%, and messages 125 to 127 later move it to 40, 60 and 80.
        updateLoadingProgress(0);
    }
	
	/**
	 * The tag keeps the last value set, and the delayed task adds a random 0 to 19 only if no
	 * newer value replaced it. For example, 40 may show as 40 to 59% after 500 ms, but if 60 was
	 * set in the meantime that bump is skipped.
	 */
	private void updateLoadingProgress(final int progress) {
        mRealPlayPlayLoading.setTag(progress);
        mRealPlayPlayLoading.setText(progress + "%");
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRealPlayPlayLoading != null) {
                    Integer tag = (Integer) mRealPlayPlayLoading.getTag();
                    if (tag != null && tag == progress) {
                        Random r = new Random();
                        mRealPlayPlayLoading.setText((progress + r.nextInt(20)) + "%");
                    }
                }
            }
        }, 500);
    }
	
	 /**
     * 关闭播放
     */
    private void stopRealPlay() {
        // Marked stopped even when there is no player, which lets startRealPlay run again later.
        mStatus = 2;
        if (mEZPlayer != null) {
            mEZPlayer.stopRealPlay();
        }
    }
	
	/**
     * 设置播放失败UI
     */
    private void setRealPlayFailUI(String errorStr) {
        setLoadingFail(errorStr);
    }
    /**
     * 设置实时播放加载UI
     */
    private void setRealPlayLoadingUI() {
    	setStartloading();
    }
    
    private void setLoadingSuccess() {
        mRealPlayLoadingRl.setVisibility(View.INVISIBLE);
    }
    
    /**
     * 开始加载
     */
    private void setStartloading() {
    	 mRealPlayLoadingRl.setVisibility(View.VISIBLE);
         mRealPlayPlayLoading.setVisibility(View.VISIBLE);
    }
    
    /**
     * 加载失败
     */
    public void setLoadingFail(String errorStr) {
    	 mRealPlayLoadingRl.setVisibility(View.VISIBLE);
         mRealPlayTipTv.setVisibility(View.VISIBLE);
         mRealPlayTipTv.setText(errorStr);
         mRealPlayPlayLoading.setVisibility(View.GONE);
         mRealPlayPlayIv.setVisibility(View.GONE);
    }
    
    /**
     * 处理消息
     */
    @SuppressLint("NewApi")
	@Override
    public boolean handleMessage(Message msg) {
        // Messages that arrive after finish are dropped. Returning false in every case lets the
        // Handler also run its own handleMessage.
        if (isFinishing()) {
            return false;
        }

        switch (msg.what) {

            // 播放成功
            case 102:
                handlePlaySuccess(msg);
                break;
            // 播放失败
            case 103:
                handlePlayFail(msg.obj);
                break;
            
            // These three codes only move the progress text to 40, 60 and 80 percent.
            case 125:
            	updateLoadingProgress(40);
                break;
            case 126:
            	updateLoadingProgress(60);
            	break;
            case 127:
            	updateLoadingProgress(80);
            	break;

            default:
                break;
        }

        return false;
    }
    
    /**
     * 处理播放成功消息
     */
    private void handlePlaySuccess(Message msg) {
        // Marking the stream as playing stops startRealPlay from restarting it; sound is then
        // opened and the overlay hidden.
        mStatus = 3;
        // 开启音频
        setRealPlaySound();
        setLoadingSuccess();
    }
    
    /**
     * 处理播放失败消息
     */
    private void handlePlayFail(Object obj) {
        // A null message object leaves code 0, which falls to the default tip in
        // updateRealPlayFailUI.
        int errorCode = 0;
        if (obj != null) {
            ErrorInfo errorInfo = (ErrorInfo) obj;
            errorCode = errorInfo.errorCode;
        }
        // Stopping first sets mStatus to 2, so a later startRealPlay, e.g. after a new verify code
        // arrives, is not blocked.
        stopRealPlay();
        updateRealPlayFailUI(errorCode);
    }
    
    /**
     * 打开音频播放
     */
    private void setRealPlaySound() {
        if (mEZPlayer != null) {
            mEZPlayer.openSound();
        }
    }
    
    /**
     * 更新播放失败UI
     * 
     * @param errorCode 播放失败错误码
     */
    private void updateRealPlayFailUI(int errorCode) {
        // When errorStr stays null, no text is shown and setStopLoading shows only the play icon.
        String errorStr = null;
        switch (errorCode) {
            // These two codes produce no text.
            case 101011:
            case 120005:
             
                break;
            case 380045:
                errorStr = this.getString(R.string.remoteplayback_over_link);
                break;
            case 400034:
                errorStr = this.getString(R.string.realplay_fail_connect_device);
                break;
            // 需要验证码或验证码错误时,重新获取验证码
            case 400035:
            case 400036:
            		
            		// getCameraCode only sends the request. Its reply arrives after the cached
            		// code below has been cleared, then stores the new code and restarts playback.
            		getCameraCode(gEnterpriseId);
            		DataManager.getInstance().setDeviceSerialVerifyCode(mCameraInfo.getDeviceSerial(), null);

                break;
            case 400901:
                if (mCameraInfo != null) {
                    mCameraInfo.setIsShared(0);
                }

                errorStr = this.getString(R.string.realplay_fail_device_not_exist);
               break;
            case 400902:
                // Returns without touching the loading overlay.
                ActivityUtils.goToLoginAgain(this); // 需要重新登陆
                return;
            case 400903:
                errorStr = "请在萤石客户端关闭终端绑定";
                break;
            default:
                // Other codes get a generic tip that the SDK utility builds from the code.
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
     * Asks the server for the enterprise's camera list. The reply pairs cameraNum with cameraCode,
     * and only the entry that matches the current device serial is cached.
     */
    private void getCameraCode(final String parmEnterpriseId) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/SysEye/ENTSysEyeCamera.action";
		RequestParams params = new RequestParams();
		params.put("enterpriseId", parmEnterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once. Other
				// failures are only logged.
				if (statusCode == 401 && !cameraCodeRetried) {
					cameraCodeRetried = true;
					// token失效,刷新token
					AsyncHttpUtils.ExchangeToken(PfsConfigActivity.this);
					// 重新调一遍请求
					getCameraCode(parmEnterpriseId);
				} else {
					cameraCodeRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Clearing the guard lets a later 401 retry again.
				cameraCodeRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");

						// The value is not used, but getString throws when "message" is absent,
						// which skips the whole reply.
						jsonObject.getString("message");

						// Only this result string counts as success; any other leaves the cache
						// unchanged.
						if ("10000001".equals(return_status)) {
							JSONArray rootArray = jsonObject.getJSONArray("root");
							for (int i = 0; i < rootArray.length(); i++) {
								String cameraNum = rootArray.getJSONObject(i).get("cameraNum").toString();
								String cameraCode = rootArray.getJSONObject(i).get("cameraCode").toString();
								
								
								if(cameraNum.equals(mCameraInfo.getDeviceSerial())){
									DataManager.getInstance().setDeviceSerialVerifyCode(mCameraInfo.getDeviceSerial(), cameraCode);
									
									if (null != mEZPlayer) {
										// mStatus is 2 after the failure, so startRealPlay goes
										// ahead and passes the new code to the player.
										startRealPlay();
									}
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
    
    /**
     * 设置没有播放的UI
     */
    public void setStopLoading() {
        // Used when a failure has no text: the overlay shows the play icon instead of a message or
        // progress.
        mRealPlayLoadingRl.setVisibility(View.VISIBLE);
        mRealPlayTipTv.setVisibility(View.GONE);
        mRealPlayPlayLoading.setVisibility(View.GONE);
        mRealPlayPlayIv.setVisibility(View.VISIBLE);
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops before releasing, then drops the reference so the surface callbacks see no player.
        stopRealPlay();
        if (mEZPlayer != null) {
            mEZPlayer.release();
            mEZPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A recreated surface is handed to an existing player, and the holder is kept for the next
        // startRealPlay.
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
        // Detaches the player from the surface being destroyed so it does not draw to it.
        if (mEZPlayer != null) {
            mEZPlayer.setSurfaceHold(null);
        }
        mRealPlaySh = null;
    }

	/**
	 * Fetches the stored line for channel 1 of the device, scales its fractions to pixels of the
	 * video area, and derives baseDegree and addDegree from the slope before drawing it with
	 * tline.initData.
	 */
	private void GetConfig() {

		AsyncHttpClient client = new AsyncHttpClient();

		String url = ContentLink.URL_EZ_CAMERA_PFS_GET_CONFIG;

		RequestParams params = new RequestParams();

		// The token is sent only when it is set.
		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken))
			params.put("accessToken", EzvizApplication.accessToken);

		params.put("deviceSerial", mDeviceInfo.getDeviceSerial());
		params.put("channelNo", 1);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				ToastUtils.showToast(PfsConfigActivity.this, "获取配置失败");
				// On failure the controls fall back to 0 degrees.
				setRadioButton(0);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				if (statusCode == 200) {

					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("code");
						String return_info = jsonObject.getString("msg");

						if ("200".equals(return_status)) {
							JSONObject data = jsonObject.optJSONObject("data");
							JSONObject line = data.optJSONObject("line");
							JSONObject direction = data
									.optJSONObject("direction");

							float x1line = 0, x2line = 0, y1line = 0, y2line = 0, x1direction = 0, x2direction = 0, y1direction = 0, y2direction = 0;
							// Stored values are fractions of the view, e.g. x1 0.25 with width
							// 1080 becomes 270 px.
							x1line =Float.parseFloat(line.optString("x1")) * svWidth;
									
							y1line = Float.parseFloat(line.optString("y1")) * svHeight;
							x2line = Float.parseFloat(line.optString("x2")) * svWidth;
									
							y2line = Float.parseFloat(line.optString("y2")) * svHeight;
							// The direction always starts at the view centre.
							x1direction = 0.5f * svWidth;
							y1direction = 0.5f * svHeight;
							x2direction = Float.parseFloat(direction.optString("x2")) * svWidth;
									
							y2direction = Float.parseFloat(direction.optString("y2")) * svHeight;

							int tempDegree = 0;
							// Exactly horizontal or vertical lines map straight to a base, in
							// screen coordinates where y grows downward; addDegree keeps its
							// current value in these branches.
							if ((y2line == y1line) && (x2line - x1line) < 0)
								baseDegree = 180;
							else if ((y2line == y1line) && (x2line - x1line) > 0)
								baseDegree = 0;
							else if ((x2line == x1line) && (y2line - y1line) > 0)
								baseDegree = 90;
							else if ((x2line == x1line) && (y2line - y1line) < 0)
								baseDegree = 270;
							else {

								// atan gives -90 to 90 degrees, rounded to a whole number, and the
								// sign of the result together with y2 - y1 places it in 0..359.
								// For example, dx 100 and dy -30 give atan -17, which becomes 343.
								tempDegree =  (int) Math.rint(Math.toDegrees(Math
										.atan((y2line - y1line)
												/ (x2line - x1line))));
								
								if (tempDegree > 0)
									tempDegree = (y2line > y1line) ? tempDegree
											: (tempDegree + 180);
								else
									tempDegree = (y2line > y1line) ? (tempDegree + 180)
											: (tempDegree + 360);
								// Each 45-degree bucket picks a base and keeps the rest as a
								// signed offset: 343 is bucket 7, so baseDegree 0 and addDegree
								// -17; 100 is bucket 2, so 90 and 10.
								int index = tempDegree / 45;
								switch (index) {
								case 0:
								case 7:
									baseDegree = 0;
									addDegree = index == 0 ? tempDegree
											: (tempDegree - 360);
									break;
								case 1:
								case 2:
									baseDegree = 90;
									addDegree = tempDegree - 90;
									break;
								case 3:
								case 4:
									baseDegree = 180;
									addDegree = tempDegree - 180;
									break;
								case 5:
								case 6:
									baseDegree = 270;
									addDegree = tempDegree - 270;
									break;

								}
							}

							// Passes the total angle, which may be negative, e.g. -17, so
							// setRadioButton can check the matching base and set the seekbar.
							setRadioButton(baseDegree + addDegree);
							// Draws the saved line and direction in pixel coordinates.
							tline.initData(x1line, y1line, x2line, y2line,
									x1direction, y1direction, x2direction,
									y2direction);
						} else {
							// Any code other than 200 shows the server's msg and leaves the
							// controls unchanged.
							ToastUtils.showToast(PfsConfigActivity.this,
									return_info);
						}
					} catch (JSONException e) {
						setRadioButton(0);
						ToastUtils.showToast(PfsConfigActivity.this, "获取配置失败");
					}
				}
			}
		});

	}

	/**
	 * Posts the line and direction JSON strings for channel 1. The server's msg is always shown,
	 * and the activity closes only when code is 200.
	 */
	private void SaveConfig(String line, String direction) {

		AsyncHttpClient client = new AsyncHttpClient();

		String url = ContentLink.URL_EZ_CAMERA_PFS_SAVE_CONFIG;

		RequestParams params = new RequestParams();

		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken))
			params.put("accessToken", EzvizApplication.accessToken);

		params.put("deviceSerial", mDeviceInfo.getDeviceSerial());
		params.put("line", line);
		params.put("direction", direction);
		params.put("channelNo", 1);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				ToastUtils.showToast(PfsConfigActivity.this, "保存失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// Other HTTP statuses delivered to onSuccess are ignored.
				if (statusCode == 200) {

					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("code");
						String return_info = jsonObject.getString("msg");

						ToastUtils.showToast(PfsConfigActivity.this,
								return_info);
						if ("200".equals(return_status))
							finish();
					} catch (JSONException e) {

						ToastUtils.showToast(PfsConfigActivity.this, "保存失败");
					}
				}
			}
		});

	}

	/**
	 * Java division truncates toward zero, so totals from -44 up to 44 fall in bucket 0: -17
	 * checks rb_0degree and sets the seekbar to -1. Totals outside -44..359 match no case, so the
	 * radio buttons stay as they are and the seekbar goes to 0.
	 */
	private void setRadioButton(int progress) {
		int tline_progress = 0;
		int index = progress / 45;
		switch (index) {
		case 0:
		case 7:
			rb_0degree.setChecked(true);
			tline_progress = index == 0 ? progress : (progress-360);
			break;
		case 1:
		case 2:
			rb_90degree.setChecked(true);
			tline_progress = progress - 90;
			break;
		case 3:
		case 4:
			rb_180degree.setChecked(true);
			tline_progress = progress - 180;
			break;
		case 5:
		case 6:
			rb_270degree.setChecked(true);
			tline_progress = progress - 270;
			break;

		}
		// The seekbar counts in 10-degree steps, so the offset is truncated: 23 degrees shows as
		// 2.
		mRangeSeekBar.setCurrentProgress(tline_progress / 10);
	}

	/**
	 * Gives an endpoint of a line of the given length, centred in the view at the given angle, as
	 * a fraction of the view rounded to 7 decimals and returned as text. With width 1080, height
	 * 607.5, length 540 and angle 0, the results are x1 0.25, y1 0.5, x2 0.75 and y2 0.5. An
	 * unknown type gives an empty string.
	 */
	public String calcuLineXY(String type, float lineLength, int angle) {

		String tt = "";
		if (type.equals("x1")) {
			tt = tt+Math.round((svWidth / 2 - lineLength / 2
					* Math.cos(Math.toRadians(angle)))/svWidth*10000000)/10000000f;
		} else if (type.equals("y1")) {
			tt = tt+Math.round((svHeight / 2 - lineLength / 2
					* Math.sin(Math.toRadians(angle)))/svHeight*10000000)/10000000f;
		} else if (type.equals("x2")) {
			tt = tt+Math.round((svWidth / 2 + lineLength / 2
					* Math.cos(Math.toRadians(angle)))/svWidth*10000000)/10000000f;
		} else if (type.equals("y2")) {
			tt = tt+Math.round((svHeight / 2 + lineLength / 2
					* Math.sin(Math.toRadians(angle)))/svHeight*10000000)/10000000f;
		}

		return tt;
	}

	/**
	 * Gives the end of a vector from the view centre, turned 90 degrees from the line; at angle 0
	 * it points up, since y shrinks. With width 1080, height 607.5 and length 100, x2 is 0.5 and
	 * y2 is 203.75 / 607.5, stored as about 0.3353909. Types other than x2 and y2 give an empty
	 * string.
	 */
	public String calcuDirXY(String type, float lineLength, int angle) {
		String tt = "";
		
		if (type.equals("x2")) {

			tt = tt+Math.round((svWidth / 2 + lineLength
					* Math.sin(Math.toRadians(angle)))/svWidth*10000000)/10000000f;
		} else if (type.equals("y2")) {
			tt = tt+Math.round((svHeight / 2 - lineLength
					* Math.cos(Math.toRadians(angle)))/svHeight*10000000)/10000000f;
		}

		return tt;
	}

}
