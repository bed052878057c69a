/*
 * Shows and changes settings for one video recorder whose EZDeviceInfo and EZCameraInfo arrive as
 * intent extras. On creation it fills in the name, type and serial, registers a connectivity
 * receiver, and starts async queries for all-day recording, encryption, firmware version and PFS
 * support; each resume also refreshes the defence status. Results come back as Messages to one
 * Handler per feature, which sets switches or shows toasts. Flipping a switch first re-reads the
 * device state, and a set request goes out only when the device and the switch disagree. A
 * firmware upgrade starts a background loop that posts what=1 to handler once a second, and each
 * such message calls getUpgradeStatus until progress reaches 100 or stopPolling is set.
 */
package cn.nj.suberbtechoa.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CameraStatus;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SwitchButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.DateTimeUtil;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录像机设置界面
 */
public class SettingLuXiangActivity extends FragmentActivity implements
		View.OnClickListener {

	/** 录像机名称 */
	private TextView tv_name;

	/** 录像机型号 */
	private TextView tv_xh;
	/** 录像机序列号 */
	private TextView tv_bb;
	/** 全天录像开关 */
	private SwitchButton sb_isAllday;
	/** 根据移动侦测录像状态开关 */
	private SwitchButton sb_movetx_on_off;
	/** 加密传输开关 */
	private SwitchButton sb_jiamitx_on_off;
	/**
	 * Clicking this row leads into the upgrade checks in onClick; tv_version shows the version
	 * text filled in by getVersion.
	 */
	private RelativeLayout layout_version;
	TextView tv_version;
	/** 移动侦测状态提示 */
	private TextView tv_movestatus;
	/** 移动侦测状态而跳转 */
	private RelativeLayout layout_movestatus;
	/** 画面翻转 */
	private RelativeLayout layout_xuanzhuan;
	/** 格式化SD卡 */
	private RelativeLayout layout_format;
	
	/** PFS配置入口 */
	RelativeLayout  rl_pfs_config;

	/**
	 * 网络变化监听类
	 */
	NetReceiver mReceiver = new NetReceiver();
	/**
	 * The connectivity action is added to this filter in initView before registration, and the
	 * receiver is unregistered in onDestroy.
	 */
	IntentFilter mFilter = new IntentFilter();

	/**
	 * Both are read from the intent in onCreate. mDeviceInfo is dereferenced throughout initView
	 * with no null check, so the device extra must be present.
	 */
	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;

	/**
	 * Created only after an upgrade request succeeds, so it stays null until then; that is why
	 * onDestroy checks it.
	 */
	ProgressDialog progressDialog;
	/**
	 * Holds the last progress value from an upgrade status response; MyThread keeps looping while
	 * it is below 100.
	 */
	int progress = 0;
	/**
	 * Set to stop MyThread's polling loop.
	 */
	private volatile boolean stopPolling = false;
	/**
	 * True while a getValidateCode request is being resent after a 401.
	 */
	private boolean validateCodeRetried = false;
	/**
	 * Both are set by getVersion. Before that response arrives isNeedUpgrade is still 0, so a
	 * click on the version row only shows the "already latest" toast.
	 */
	int isUpgrading;
	int isNeedUpgrade = 0;

	/**
	 * Taken from the CameraStatus result. "0" displays as closed and any other value as open, and
	 * the value is forwarded to SettingMoveLevelActivity.
	 */
	private String defence;

	/**
	 * 全天录像状态的获取与设置结果
	 */
	Handler handler_isAllday = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Codes: 0 carries the device state as a string, 1 means a set succeeded, -1 is
			// ignored, and -2 carries a map with "flag" and "msg".
			if (msg.what == 0) {// 获取状态成功，
				String enable = msg.obj.toString();
				// Any value other than "1", including "0" or an empty string, unchecks the switch.
				if ("1".equals(enable)) {
					sb_isAllday.setChecked(true);
				} else {
					sb_isAllday.setChecked(false);
				}
			} else if (msg.what == 1) {// 设置状态成功
				// The toast text follows the switch's current position; for example, a checked
				// switch shows "开启全天录像成功！".
				ToastUtils.showToast(
						SettingLuXiangActivity.this,
						(sb_isAllday.isChecked() ? "开启" : "已关闭") + "全天录像"
								+ (sb_isAllday.isChecked() ? "成功！" : "！"));
			} else if (msg.what == -1) {
				// 不处理
			} else if (msg.what == -2) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				// The switch is set to the opposite of flag. parseBoolean returns false for null
				// or for anything other than "true", so a missing flag leaves the switch checked.
				boolean flag = Boolean.parseBoolean(map.get("flag"));
				sb_isAllday.setChecked(!flag);
				ToastUtils.showToast(SettingLuXiangActivity.this,
						map.get("msg"));
			}
			// Returning false also runs the Handler's own handleMessage, which these anonymous
			// Handlers do not override.
			return false;
		}
	});

	/**
	 * 开关切换后，与设备当前的全天录像状态比较，不一致时再设置
	 */
	Handler handler_isAllday2 = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Reached after the user flips the all-day switch; the device state read here is
			// compared with the new switch position.
			if (msg.what == 0) {// 获取状态成功，
				String enable = msg.obj.toString();
				boolean isenable = false;
				if ("1".equals(enable)) {
					isenable = true;
				}
				// For example, if the device reports "0" and the switch is now checked,
				// setStatus(serial, true, handler_isAllday) is sent and its result lands in
				// handler_isAllday. If the device reports "1" and the switch is checked, nothing
				// is sent.
				if (isenable != sb_isAllday.isChecked()) {
					IsAllDayStatus
							.setStatus(mDeviceInfo.getDeviceSerial(),
									sb_isAllday.isChecked(), handler_isAllday);
				}

			} else if (msg.what == -1) {
				// When the query fails, only the message is shown, and the switch stays where the
				// user put it.
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingLuXiangActivity.this, message);
			}

			return false;
		}
	});

	Handler handler_isEncrypt = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Uses the same codes as handler_isAllday, except that -2 forces the switch off and -3
			// forces it on, each with a toast.
			if (msg.what == 0) {// 获取状态成功，
				String enable = msg.obj.toString();
				if ("1".equals(enable)) {
					sb_jiamitx_on_off.setChecked(true);
				} else {
					sb_jiamitx_on_off.setChecked(false);
				}
			} else if (msg.what == 1) {
				ToastUtils.showToast(
						SettingLuXiangActivity.this,
						(sb_jiamitx_on_off.isChecked() ? "开启" : "已关闭") + "视频加密"
								+ (sb_jiamitx_on_off.isChecked() ? "成功！" : "！"));
			} else if (msg.what == -1) {
				// 不处理
			} else if (msg.what == -2) {// 关闭加密
				String message = msg.obj.toString();
				sb_jiamitx_on_off.setChecked(false);
				ToastUtils.showToast(SettingLuXiangActivity.this, message);
			} else if (msg.what == -3) {// 开启加密
				// getValidateCode sends -3 when closing cannot proceed, which puts the switch back
				// to on.
				String message = msg.obj.toString();
				sb_jiamitx_on_off.setChecked(true);
				ToastUtils.showToast(SettingLuXiangActivity.this, message);
			}
			return false;
		}
	});
	Handler handler_isEncrypt2 = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {// 获取状态成功，
				String enable = msg.obj.toString();
				boolean isEncrypt = false;
				if ("1".equals(enable)) {
					isEncrypt = true;
				}
				// Turning encryption on calls openStatus directly. Turning it off first fetches a
				// validate code from the app server through getValidateCode, which then calls
				// closeStatus.
				if (isEncrypt != sb_jiamitx_on_off.isChecked()) {// 状态不一致
					if (sb_jiamitx_on_off.isChecked()) {
						IsEncryptStatus.openStatus(
								mDeviceInfo.getDeviceSerial(),
								handler_isEncrypt);
					} else {
						getValidateCode(mDeviceInfo.getDeviceSerial());
					}
				}
			} else if (msg.what == -1) {
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingLuXiangActivity.this, message);
			}

			return false;
		}
	});

	Handler handler_CarmerStatus = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				// The map must contain "defence"; a missing key gives null, which displays as open
				// because it is not "0".
				defence = map.get("defence");
				tv_movestatus.setText("0".equals(defence) ? "关闭" : "开启");
			}
			return false;
		}
	});

	Handler handler_fanzhuan = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Only what=1 counts as success; every other code expects msg.obj to be a non-null
			// message.
			if (msg.what == 1) {
				ToastUtils.showToast(SettingLuXiangActivity.this, "翻转成功");
			} else {
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingLuXiangActivity.this, message);
			}

			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_luxiang);
		Intent intent = this.getIntent();
		if (intent != null) {
			// These extra keys are also used when the device is forwarded to
			// SettingMoveLevelActivity and PfsConfigListActvitity.
			mCameraInfo = intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = intent.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		}
		initView();
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		// This registration is paired with unregisterReceiver in onDestroy.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(mReceiver, mFilter);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_xh = (TextView) findViewById(R.id.tv_xh);
		tv_bb = (TextView) findViewById(R.id.tv_bb);
		tv_name.setText(mDeviceInfo.getDeviceName());
		tv_xh.setText(mDeviceInfo.getDeviceType());
		tv_bb.setText(mDeviceInfo.getDeviceSerial());

		// 全天录像开关开启和关闭
		sb_isAllday = (SwitchButton) findViewById(R.id.sb_isallday_on_off);
		layout_version = (RelativeLayout) findViewById(R.id.layout_version);
		layout_version.setOnClickListener(this);
		tv_version = (TextView) findViewById(R.id.tv_version);
		sb_isAllday
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {
						// Flipping the switch does not set the state directly; it queries the
						// current state, and handler_isAllday2 decides whether to send a change.
						IsAllDayStatus.getStatus(
								mDeviceInfo.getDeviceSerial(), handler_isAllday2);
					}
				});

		layout_movestatus = (RelativeLayout) findViewById(R.id.layout_movestatus);
		layout_movestatus.setOnClickListener(this);
		layout_xuanzhuan = (RelativeLayout) findViewById(R.id.layout_xuanzhuan);
		layout_xuanzhuan.setOnClickListener(this);
		layout_format = (RelativeLayout) findViewById(R.id.layout_format);
		layout_format.setOnClickListener(this);

		tv_movestatus = (TextView) findViewById(R.id.tv_movestatus);

		rl_pfs_config = (RelativeLayout) findViewById(R.id.rl_pfs_config);
		rl_pfs_config.setOnClickListener(this);
		// 移动侦测开关
		sb_movetx_on_off = (SwitchButton) findViewById(R.id.sb_movetx_on_off);
		sb_movetx_on_off
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {

					}
				});

		// 加密传输开关
		sb_jiamitx_on_off = (SwitchButton) findViewById(R.id.sb_jiamitx_on_off);
		sb_jiamitx_on_off
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {
						// Same query-then-compare pattern as all-day recording, routed to
						// handler_isEncrypt2.
						IsEncryptStatus.getStatus(
								mDeviceInfo.getDeviceSerial(), handler_isEncrypt2);
					}
				});
		// Initial loads go to the plain handlers, which only set the switches and never send set
		// requests.
		IsAllDayStatus.getStatus(mDeviceInfo.getDeviceSerial(), handler_isAllday);
		IsEncryptStatus.getStatus(mDeviceInfo.getDeviceSerial(),
				handler_isEncrypt);
		getVersion(this, mDeviceInfo.getDeviceSerial());
		checkSupportPfs(mDeviceInfo.getDeviceSerial());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from SettingMoveLevelActivity refreshes the defence
		// text.
		CameraStatus.getStatus(mDeviceInfo.getDeviceSerial(),
				handler_CarmerStatus);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_format:{
			
			// Uses the camera's serial rather than the device's. On success a new thread posts 22
			// or 33 to handler, and onError posts 33 directly; the toasts are then shown by
			// handler.
			EZUtils.formatStorage(mCameraInfo.getDeviceSerial(),new EZUtils.FormatStorage() {
				
				@Override
				public void onSucess(final boolean isSucess) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								if (isSucess) {
									handler.sendEmptyMessage(22);
								} else {
									handler.sendEmptyMessage(33);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				
				@Override
				public void onError(String message) {
					handler.sendEmptyMessage(33);
				}
			});
			
		}
			
			break;
		case R.id.layout_movestatus:
			Intent intent = new Intent(this, SettingMoveLevelActivity.class);
			intent.putExtra("queryDate", DateTimeUtil.getNow());
			intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			intent.putExtra("defence", defence);
			startActivity(intent);

			break;
		case R.id.layout_version:
			// The needs-upgrade check comes before the upgrading check, so with isNeedUpgrade 0
			// the "already latest" toast wins even when isUpgrading is 1.
			if (isNeedUpgrade == 0) {
				ToastUtils.showToast(SettingLuXiangActivity.this, "已是最新版本，无需更新固件");
				return;
			}
			if (isUpgrading == 1) {// 正在更新中
				ToastUtils.showToast(SettingLuXiangActivity.this, "正在更新固件中");
				return;
			}
			UpgradeVersion(SettingLuXiangActivity.this,
					mDeviceInfo.getDeviceSerial());
			break;
		case R.id.layout_xuanzhuan:
			// Uses the first camera in the device's camera list, so that list must not be empty.
			IsEncryptStatus.fanzhuan(mDeviceInfo.getDeviceSerial(), mDeviceInfo
					.getCameraInfoList().get(0).getCameraNo(), handler_fanzhuan);
			break;
		case R.id.rl_pfs_config:
			Intent intentcfs = new Intent(this, PfsConfigListActvitity.class);
			intentcfs.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intentcfs.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			startActivity(intentcfs);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// stopPolling ends the MyThread loop, and removeCallbacksAndMessages drops any queued
		// what=1 so no status request is sent after destruction. The dialog is dismissed so it
		// does not outlive the window.
		this.unregisterReceiver(mReceiver);
		stopPolling = true;
		handler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Posts the camera number to the app server to get the validate code that closeStatus needs to
	 * turn encryption off.
	 */
	private void getValidateCode(final String cameraNum) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getValidateCode.action";
		RequestParams params = new RequestParams();
		params.put("cameraNum", cameraNum);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once with the
				// same camera number.
				if (statusCode == 401 && !validateCodeRetried) {
					// The flag is set before resending, so a second 401 goes to the else branch;
					// it is reset on any success or final failure. For example, 401 leads to a
					// token exchange and a resend; another 401 sends -3 with "关闭视频加密失败！".
					validateCodeRetried = true;
					AsyncHttpUtils.ExchangeToken(SettingLuXiangActivity.this);
					getValidateCode(cameraNum);
				} else {
					validateCodeRetried = false;
					handler_isEncrypt.obtainMessage(-3, "关闭视频加密失败！").sendToTarget();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				validateCodeRetried = false;
				// A success callback with a status other than 200, or a JSON error, posts nothing,
				// so the switch stays off while the device keeps its encryption state.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");
						// Only this result code leads to closeStatus. Any other result leaves
						// device encryption as it was, turns the switch back on and shows the message.
						if (return_status.equalsIgnoreCase("10000001")) {
							String validateCode = jsonObject
									.getString("validateCode");
							IsEncryptStatus.closeStatus(
									mDeviceInfo.getDeviceSerial(), validateCode,
									handler_isEncrypt);
						} else {
							handler_isEncrypt.obtainMessage(-3, message).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void getVersion(Context context, String deviceSerial) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The accessToken parameter is added only when it is non-null and non-empty; success is
		// judged by the string "code" equal to "200" inside the body.
		String url = ContentLink.URL_EZ_CAMERA + "/api/lapp/device/version/info";
		RequestParams params = new RequestParams();
		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.getString("code").equalsIgnoreCase(
								"200")) {
							JSONObject data = jsonObject.getJSONObject("data");

							String currentVersion = data
									.getString("currentVersion");
							tv_version.setText("当前版本号：" + currentVersion);
							// getInt throws JSONException when a key is missing; the catch below
							// only prints it, which leaves the previous values in place.
							isNeedUpgrade = data.getInt("isNeedUpgrade");

							isUpgrading = data.getInt("isUpgrading");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void UpgradeVersion(Context context, String deviceSerial) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Starts the firmware upgrade on the device. A success reply opens the progress dialog and
		// starts the polling thread.
		String url = ContentLink.URL_EZ_CAMERA + "/api/lapp/device/upgrade";
		RequestParams params = new RequestParams();
		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				ToastUtils.showToast(SettingLuXiangActivity.this, "摄像头更新失败");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.getString("code").equalsIgnoreCase(
								"200")) {
							ToastUtils
									.showToast(SettingLuXiangActivity.this, "开始更新");
							progressDialog = new ProgressDialog(
									SettingLuXiangActivity.this);
							progressDialog.setMessage("正在扫描...");
							progressDialog.setCancelable(true);
							progressDialog.show();

							// Reset before the thread starts, because an earlier poll that
							// finished, or an error reply, left it true.
							stopPolling = false;
							new Thread(new MyThread()).start();
						} else {
							ToastUtils.showToast(SettingLuXiangActivity.this,
									jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void getUpgradeStatus(Context context, String deviceSerial) {
		AsyncHttpClient client = new AsyncHttpClient();
		// Called once per what=1 message, about once a second while polling runs.
		String url = ContentLink.URL_EZ_CAMERA + "/api/lapp/device/upgrade/status";
		RequestParams params = new RequestParams();
		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.getString("code").equalsIgnoreCase(
								"200")) {
							// Progress is read from the top level of the body, not from a "data"
							// object; a value of 100 ends MyThread's loop at its next check.
							progress = jsonObject.getInt("progress");

							// Status 2 closes the dialog and stops polling.
							if (jsonObject.getInt("status") == 2) {// 结束
								stopPolling = true;
								progressDialog.dismiss();
							}
							getVersion(SettingLuXiangActivity.this, mDeviceInfo.getDeviceSerial());
						} else {
							// A non-"200" code ends polling and closes the dialog, then shows the
							// server's "msg".
							stopPolling = true;
							progressDialog.dismiss();
							ToastUtils.showToast(SettingLuXiangActivity.this,
									jsonObject.getString("msg"));
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	public void checkSupportPfs(String deviceSerial) {
		AsyncHttpClient client = new AsyncHttpClient();
		// A "200" code shows the PFS entry and any other code hides it. A failed request or
		// non-200 HTTP status leaves the layout's default visibility.
		String url = ContentLink.URL_EZ_CAMERA_PFS_SWITCH_STATUS;
		RequestParams params = new RequestParams();
		if (EzvizApplication.accessToken != null
				&& !"".equals(EzvizApplication.accessToken)) {
			params.put("accessToken", EzvizApplication.accessToken);
		}
		params.put("deviceSerial", deviceSerial);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						if (jsonObject.getString("code").equalsIgnoreCase(
								"200")) {
							// 支持PFS功能
							rl_pfs_config.setVisibility(View.VISIBLE);
						} else {
							rl_pfs_config.setVisibility(View.GONE);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * Created on the main thread, so its messages run there. what=1 is a polling tick from
	 * MyThread, and 22/33 are the storage format results.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				getUpgradeStatus(SettingLuXiangActivity.this, mDeviceInfo.getDeviceSerial());
			} else if (msg.what == 22) {// 初始化成功
				ToastUtils.showToast(SettingLuXiangActivity.this, "microSD卡初始化成功！");
			} else if (msg.what == 33) {
				ToastUtils.showToast(SettingLuXiangActivity.this, "microSD卡初始化失败！");
			}
			super.handleMessage(msg);

		}
	};

	/**
	 * Polls the upgrade status once a second through handler until progress reaches 100 or
	 * polling is stopped.
	 */
	class MyThread extends Thread {

		@Override
		public void run() {
			// The sleep comes first, so the first status request goes out about a second after the
			// upgrade starts. The condition is checked only after each message is sent, so
			// stopping can lag by up to one tick.
			while (progress < 100 && !stopPolling) {
				try {

					Thread.sleep(1000);

					// 在Android中不建议你在子线程中更新界面，我们通过Handler发送消息方式来更新界面
					// 创建一个消息
					Message msg = new Message();

					// what=1 makes handler call getUpgradeStatus on the main thread.
					msg.what = 1;

					// 发送给handler这条消息
					handler.sendMessage(msg);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
