/*
 * Starts the camera's Wi-Fi configuration with the name and password passed in, then either
 * submits the device to the server or waits for it to come online. onCreate starts three threads:
 * one calls startConfigWifi, one runs a 30-second countdown that unlocks submission, and, when
 * isAdd is false, one probes the device every three seconds. A submission posts the device fields
 * and, after a 401, retries once following a token exchange. A non-empty validateResult, or a
 * failure with status 0 while the device does not answer, sends the user to OptionWIFIQrcode.
 * Result code 10 tells the caller that setup is done, and onDestroy stops the configuration.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZOpenSDKListener;

import java.io.Serializable;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备添加：配置设备WIFI并提交设备信息
 */
public class OptionWIFIFinish extends Activity implements View.OnClickListener {
	/**
	 * Allows a single retry after a 401. It is reset on every success and on every failure that is
	 * not retried, so each new submission again gets one retry.
	 */
	private boolean submitRetried = false;
	/**
	 * 摄像头所属分组
	 */
	String groupId = "";
	String groupName = "";
	/**
	 * 设备序列号
	 */
	private String cameraNum;
	private ImageView imgBack;
	private RelativeLayout rll_submit;
	private TextView tv_num;
	private TextView tv_submitmessage;
	private String userId;
	private String gEnterpriseId;
	/** 是否添加设备 */
	private boolean isAdd;
	private Map<String, String> map;
	/** 加载数据对话框 */
	private Dialog progressDialog;

	private String ssid;
	private String pwd;

	/**
	 * Set to true once the countdown reaches 0 and never reset; submit clicks before then are
	 * ignored without any message.
	 */
	Boolean isclick = false;
	/**
	 * WIFI配置回调
	 */
	EZOpenSDKListener.EZStartConfigWifiCallback mEZStartConfigWifiCallback = new EZOpenSDKListener.EZStartConfigWifiCallback() {
		// Only logs the configuration stages; nothing else in the flow waits on this callback.
		@Override
		public void onStartConfigWifiCallback(String deviceSerial,
				EZConstants.EZWifiConfigStatus status) {
			if (status == EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTING) {
				Log.v("tag", "connection");
			} else if (status == EZConstants.EZWifiConfigStatus.DEVICE_WIFI_CONNECTED) {
				Log.v("tag", "DEVICE_WIFI_CONNECTED");
			} else if (status == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED) {
				Log.v("tag", "DEVICE_PLATFORM_REGISTED");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_wifi_finish);
		// 获取参数信息
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String enterpriseId = sp.getString("my_enterprise_id", "");
		this.gEnterpriseId = enterpriseId;
		userId = sp.getString("my_user_id", "");
		// 获取设备序列号
		cameraNum = getIntent().getStringExtra("num");
		ssid = getIntent().getStringExtra("ssid");
		pwd = getIntent().getStringExtra("pwd");
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		map = (Map<String, String>) getIntent().getSerializableExtra("item");
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tv_num = (TextView) findViewById(R.id.tv_num);
		rll_submit = (RelativeLayout) findViewById(R.id.rll_submit);
		// The submit area gets a listener only when a device is being added; in the join-only flow
		// the screen closes through handler2 instead.
		if (isAdd) {
			rll_submit.setOnClickListener(this);
		}
		tv_submitmessage = (TextView) findViewById(R.id.tv_submitmessage);
		// 加载数据对话框
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		// 30秒倒计时，结束后才允许提交
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Sends 31 messages, from 30 down to 0, one second apart, so the label reads 30s,
				// 29s, … 1s and then 完成 after about 30 seconds. An interruption only skips that
				// one sleep.
				for (int i = 30; i >= 0; i--) {
					try {
						Message message = Message.obtain();
						message.what = i;
						handler.sendMessage(message);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();

		if (!isAdd) {
			tv_submitmessage.setText("Wi-Fi连接");
			// Polls at most 20 times, three seconds apart, for about a minute. A matching probe
			// has already sent 0 to handler2 inside checkConnectioned, and here the configuration
			// is also stopped. After 20 misses, -1 reports a timeout.
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean flag = false;
					for (int i = 0; i < 20; i++) {
						flag = checkConnectioned(cameraNum);
						if (flag) {
							// 停止WIFI配置
							stopWifiConfigOnThread();
							break;
						}
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if (!flag) {
						handler2.sendEmptyMessage(-1);
					}

				}
			}).start();
		}

		// 配置设备入网
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the main thread; if getAPISDK returns null, configuration is not
				// started, but the countdown and the poller still run.
				if (EzvizApplication.getAPISDK() != null) {
					EzvizApplication.getAPISDK().startConfigWifi(
							OptionWIFIFinish.this, cameraNum, ssid, pwd,
							mEZStartConfigWifiCallback);
				}
			}
		}).start();

	}

	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Created during construction, so countdown messages are handled on the main thread,
			// where tv_num can be updated.
			tv_num.setText(msg.what == 0 ? "完成" : msg.what + "s");

			if (msg.what == 0) {
				isclick = true;
			}
			return false;

		}
	});
	/**
	 * 设备连接结果：成功或超时
	 */
	Handler handler2 = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// 0 means a probe matched: the screen returns 10 and closes. -1 only shows the timeout
			// toast and leaves the screen open.
			if (msg.what == 0) {
				setResult(10);
				finish();
				ToastUtils.showToast(OptionWIFIFinish.this, "连接成功");
			} else if (msg.what == -1) {
				ToastUtils.showToast(OptionWIFIFinish.this, "连接超时,请重新尝试!");
			}
			return false;
		}

	});

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.imgBack:

			finish();
			break;
		case R.id.rll_submit:

			if (isAdd) {
				// Reads the serial from xlh, the validation code from yzm and the type from xh. A
				// missing key gives null, and submitData leaves out only an empty type, not a null
				// one.
				String deviceSerial=map.get("xlh");
				String name=map.get("name");
				String phone=map.get("phone");
				String yzm=map.get("yzm");
				String type=map.get("xh");
				if (isclick) {
					progressDialog.show();
					submitData(deviceSerial, name, phone, yzm, type);
				}

			} else {
				setResult(10);
				finish();
			}

			break;

		}
	}

	/**
	 * 启动一个线程 停止设备WIFI配置
	 */
	private void stopWifiConfigOnThread() {
		// Stopping runs on its own thread; it is started both when the poller finds the device and
		// from onDestroy.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (EZOpenSDK.getInstance() != null) {
					EzvizApplication.getOpenSDK().stopConfigWiFi();
				}
			}
		}).start();
	}

	/**
	 * 验证设备是否正确连接上
	 * 
	 * @param cameraNum
	 *            ：设备序列号
	 * @return true:已连接，false:未连接
	 */
	private boolean checkConnectioned(String cameraNum) {
		boolean flag = false;
		try {
			EzvizApplication.getOpenSDK().probeDeviceInfo(cameraNum);
		} catch (BaseException e) {
			// Same test as in OptionWIFI2: the code's text loses its first character, so 120020 is
			// compared as 20020. 20020 or 20022 sends 0 to handler2 and returns true; success
			// without an exception, or any other code, returns false. Called only from worker
			// threads.
			String errorStr = String.valueOf(e.getErrorCode());
			if (!"".equals(errorStr)) {
				errorStr = errorStr.substring(1);
				if ("20020".equalsIgnoreCase(errorStr)
						|| "20022".equals(errorStr)) {
					handler2.sendEmptyMessage(0);
					flag = true;
				}
			}
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including after a successful save or join, so configuration is
		// asked to stop whenever the screen goes away.
		stopWifiConfigOnThread();

	}

	/**
	 * 提交数据到Server端
	 *
	 * @param pDeviceSerial 设备序列号
	 * @param name 设备名称
	 * @param phone 手机号
	 * @param pValidateCode 设备验证码
	 * @param pType 设备类型，为空时不提交
	 */
	@SuppressWarnings("deprecation")
	private void submitData(final String pDeviceSerial, final String name,
			final String phone, final String pValidateCode,
			final String pType) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH
				+ "/phone/saveSysEyeCameraWithGroupInfo.action";
		RequestParams params = new RequestParams();

		params.put("enterprisePkId", gEnterpriseId);
		params.put("deviceSerial", pDeviceSerial);
		params.put("userPkId", userId);

		// 设备名称
		params.put("setName", name);
		// 分组名
		params.put("groupName", groupName);
		// 分组id
		params.put("groupId", groupId);
		params.put("validateCode", pValidateCode);
		// 设置设备类型
		if (!"".equals(pType)) {
			params.put("cameraType", pType);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Reset first so that a later submission gets its own retry.
				submitRetried = false;

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// Any success status other than 200 only closes the dialog and leaves the screen
				// as it is.
				if (statusCode == 200) {

					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject
								.getString("validateResult");
						// An empty validateResult means the device was saved, and result 10 closes
						// the chain. Any other text is shown as the error, and OptionWIFIQrcode
						// opens with the same extras plus the password again under "password". A
						// missing key or bad JSON is only printed, which leaves the screen open
						// with the dialog closed.
						if ("".equalsIgnoreCase(return_status)) {
							ToastUtils.showToast(OptionWIFIFinish.this, "保存成功！");
							setResult(10);
							finish();
						} else {
							ToastUtils.showToast(OptionWIFIFinish.this,
									return_status);
							Intent intent = new Intent(OptionWIFIFinish.this,
									OptionWIFIQrcode.class);
							intent.putExtra("num", cameraNum);
							intent.putExtra("ssid", ssid);
							intent.putExtra("pwd", pwd);
							intent.putExtra("item", (Serializable)map);
							intent.putExtra("isAdd",isAdd);
							intent.putExtra("groupId",groupId);
							intent.putExtra("groupName",groupName);
							intent.putExtra("password", pwd);
							startActivityForResult(intent, 1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable e) {

				e.printStackTrace();
				// A second 401, on the retry, falls to the else branch because submitRetried is
				// still true.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					// On 401, exchange the token and resubmit once with the same arguments. The
					// progress dialog stays up across the retry.
					AsyncHttpUtils.ExchangeToken(OptionWIFIFinish.this);
					// 验证通过后,再次调用服务
					submitData(pDeviceSerial, name, phone, pValidateCode, pType);
				} else {
					submitRetried = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The probe goes to the network, so it runs on its own thread, as the polling
					// does. If the device matches, handler2 gets 0 and this screen finishes with
					// result 10 regardless of the HTTP failure.
					final int failStatus = statusCode;
					new Thread(new Runnable() {
						@Override
						public void run() {
							boolean flag = checkConnectioned(cameraNum);
							// 判断设备是否真实连接
							if (failStatus == 0 && !flag) {
								// The toast and the navigation are posted to the main thread
								// because this code runs on the probe thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ToastUtils.showToast(OptionWIFIFinish.this, "设备不在线");
										Intent intent = new Intent(OptionWIFIFinish.this,
												OptionWIFIQrcode.class);
										intent.putExtra("num", cameraNum);
										intent.putExtra("ssid", ssid);
										intent.putExtra("pwd", pwd);
										intent.putExtra("item", (Serializable)map);
										intent.putExtra("isAdd",isAdd);
										intent.putExtra("groupId",groupId);
										intent.putExtra("groupName",groupName);
										intent.putExtra("password", pwd);
										startActivityForResult(intent, 1);
									}
								});
							}
						}
					}).start();

				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 10 from OptionWIFIQrcode under request code 1 is passed on to this screen's
		// caller.
		if(requestCode==1&&resultCode==10){
			setResult(10);
			finish();
		}
	}

}
