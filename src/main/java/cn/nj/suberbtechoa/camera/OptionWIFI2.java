/*
 * Collects the Wi-Fi name and password for the camera whose serial number arrives in the "num"
 * extra, then passes them on to OptionWIFIFinish together with the other incoming extras. onCreate
 * reads the extras and pre-fills the name field with the phone's current Wi-Fi network. onClick
 * probes the device through the Open SDK before it checks the fields. When the next screen returns
 * result code 10 under request code 1, this screen returns 10 to its own caller and closes, so a
 * finished setup closes the whole chain.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZOpenSDKListener;

import java.io.Serializable;
import java.util.Map;

/**
 * 设备添加：输入WIFI信息
 */
public class OptionWIFI2 extends Activity implements View.OnClickListener {
	/**
	 * 设备序列号
	 */
	private String cameraNum;
	private MyEditText et_ssid;
	private MyEditText et_pwd;
	private RelativeLayout rll_submit;
	/**
	 * 加载数据对话框
	 */
	private Dialog progressDialog;
	/**
	 * Passed on unchanged to the next screen, where it decides whether the device is submitted to
	 * the server or only joins Wi-Fi.
	 */
	private boolean isAdd;
	/**
	 * Device details as a string map; OptionWIFIFinish reads the keys xlh, name, phone, yzm and xh
	 * from it.
	 */
	private Map<String, String> map;
	/**
	 * 摄像头所属分组编号
	 */
	String groupId = "";
	/**
	 * 摄像头所属分组名称
	 */
	String groupName = "";
	/**
	 * WIFI配置回调
	 */
	EZOpenSDKListener.EZStartConfigWifiCallback mEZStartConfigWifiCallback = new EZOpenSDKListener.EZStartConfigWifiCallback() {
		// Only logs the three configuration stages the SDK reports; any other status is ignored.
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
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wifi_option);
		// 获取设备序列号
		cameraNum = getIntent().getStringExtra("num");
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		// Unchecked cast to Map<String,String>; if the extra is missing, map stays null and is
		// forwarded as null.
		map = (Map<String, String>) getIntent().getSerializableExtra("item");
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		et_ssid = (MyEditText) findViewById(R.id.et_ssid);
		et_pwd = (MyEditText) findViewById(R.id.et_pwd);
		String wifiName = TextUtils.getNotEmptyString(AndroidUtils
				.getConnectWifiSsid(OptionWIFI2.this));
		// The SSID field is pre-filled only when the lookup gives a non-empty name; otherwise the
		// user types it in.
		if (!"".equals(wifiName)) {
			et_ssid.setText(wifiName);

		}
		findViewById(R.id.imgBack).setOnClickListener(this);
		rll_submit = (RelativeLayout) findViewById(R.id.rll_submit);
		rll_submit.setOnClickListener(this);
		// 加载数据对话框
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力设置中");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rll_submit:
			// 验证设备是否在线
			try {
				// Without an SDK instance the probe is skipped and the flow goes straight to field
				// validation; a probe that returns without throwing also continues.
				if (EzvizApplication.getOpenSDK() != null) {
					EzvizApplication.getOpenSDK().probeDeviceInfo(cameraNum);
				}
			} catch (BaseException e) {
				// The error code is turned into text and its first character is dropped before
				// comparing, so a code of 120020 is compared as 20020. On a match, the break
				// leaves the switch and the next screen is not opened; any other code falls
				// through to validation.
				String errorStr = String.valueOf(e.getErrorCode());
				if (!"".equals(errorStr)) {
					errorStr = errorStr.substring(1);
					if ("20020".equalsIgnoreCase(errorStr)
							|| "20022".equals(errorStr)) {
						ToastUtils.showToast(OptionWIFI2.this, "设备在线!");
						break;
					}
				}
			}
			String ssid = et_ssid.getText().toString();
			String pwd = et_pwd.getText().toString();
			// Both fields must be non-empty; the text is not trimmed, so a name made only of
			// spaces passes.
			if ("".equals(ssid)) {
				ToastUtils.showToast(OptionWIFI2.this, "请输入WIFI名称!");
				break;
			}
			if ("".equals(pwd)) {
				ToastUtils.showToast(OptionWIFI2.this, "请输入WIFI密码!");
				break;
			}
			// 跳转到WIFI配置完成界面
			Intent intent = new Intent(OptionWIFI2.this,
					OptionWIFIFinish.class);
			intent.putExtra("num", cameraNum);
			intent.putExtra("ssid", ssid);
			intent.putExtra("pwd", pwd);
			intent.putExtra("item", (Serializable) map);
			intent.putExtra("isAdd", isAdd);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupName);
			// Request code 1 is what onActivityResult matches before it forwards result 10.
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * 处理设备连接结果
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Created while the activity is constructed, so it handles messages on the main
			// thread. Message 0 sets result 10 and closes the screen; -1 only shows a timeout
			// toast. In both cases a showing progress dialog is dismissed.
			if (msg.what == 0) {
				setResult(10);
				finish();
				ToastUtils.showToast(OptionWIFI2.this, "连接成功");
			} else if (msg.what == -1) {
				ToastUtils.showToast(OptionWIFI2.this, "连接超时,请重新尝试!");
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			return false;
		}

	});

	/**
	 * 启动一个线程 停止设备WIFI配置
	 */
	private void stopWifiConfigOnThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				EzvizApplication.getOpenSDK().stopConfigWiFi();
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
			// Uses the same test as onClick. On 20020 or 20022, message 0 goes to handler and true
			// is returned; a successful probe or any other code returns false.
			String errorStr = String.valueOf(e.getErrorCode());
			if (!"".equals(errorStr)) {
				errorStr = errorStr.substring(1);
				if ("20020".equalsIgnoreCase(errorStr)
						|| "20022".equals(errorStr)) {
					handler.sendEmptyMessage(0);
					flag = true;
				}
			}
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The next screen returns 10 when setup finished, and this screen then returns 10 to its
		// own caller.
		if(requestCode==1&&resultCode==10){
			setResult(10);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
