/*
 * Shows a device's name, serial, type and online state, and opens the recorder settings or traffic
 * chart screens for it. onCreate reads the device from a nested Bundle and displays it at once
 * using its first camera. It then starts a background thread that fetches full device info from
 * the SDK. The handler replaces mDeviceInfo and mCameraInfo on the main thread and redraws. Both
 * navigation rows stay blocked until mDeviceInfo has a serial.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.EzvizApplication;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 设备设置：显示设备信息，进入录像机设置和客流统计
 */
public class EZDeviceSettingActivity extends Activity implements View.OnClickListener {

	private TextView tv_device_name, tv_device_serial, tv_device_type, tv_device_status;
	private RelativeLayout rl_device_setting, rl_pfs_chart;

	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ez_device_setting);
		// The device arrives inside a Bundle stored under the key "Bundle", not as a direct extra.
		// Without it, nothing is shown and no fetch starts.
		Bundle bundle = getIntent().getBundleExtra("Bundle");
		if (bundle != null) {
			mDeviceInfo = bundle.getParcelable("com.videogo.EXTRA_DEVICE_INFO");
		}
		((ImageView) findViewById(R.id.imgBack)).setOnClickListener(this);
		tv_device_name = (TextView) findViewById(R.id.tv_device_name);
		tv_device_serial = (TextView) findViewById(R.id.tv_device_serial);
		tv_device_type = (TextView) findViewById(R.id.tv_device_type);
		tv_device_status = (TextView) findViewById(R.id.tv_device_status);
		rl_device_setting = (RelativeLayout) findViewById(R.id.rl_device_setting);
		rl_device_setting.setOnClickListener(this);
		rl_pfs_chart = (RelativeLayout) findViewById(R.id.rl_pfs_chart);
		rl_pfs_chart.setOnClickListener(this);

		if (mDeviceInfo != null) {
			// Only the camera at index 0 is used. For a device with no cameras, mCameraInfo stays
			// null, the serial is taken from the device, and no network fetch starts.
			mCameraInfo = EZUtils.getCameraInfoFromDevice(mDeviceInfo, 0);
			showDeviceInfo();
			if (mCameraInfo != null) {
				getDeviceInfo(mCameraInfo.getDeviceSerial());
			}
		}
	}

	private void showDeviceInfo() {
		String name = mCameraInfo != null ? mCameraInfo.getCameraName() : null;
		// An empty or missing camera name falls back to the device name. mDeviceInfo must be
		// non-null here; onCreate checks it first, and the handler only calls this after setting
		// it.
		tv_device_name.setText(name != null && !"".equals(name) ? name : mDeviceInfo.getDeviceName());
		tv_device_serial.setText(mCameraInfo != null ? mCameraInfo.getDeviceSerial() : mDeviceInfo.getDeviceSerial());
		tv_device_type.setText(mDeviceInfo.getDeviceType());
		// Status 1 shows as online, and every other value shows as offline.
		tv_device_status.setText(mDeviceInfo.getStatus() == 1 ? "在线" : "离线");
	}

	/**
	 * 列表里的设备只带摄像头序列号，设置要用完整的设备信息，从SDK取（网络调用，在子线程里）
	 */
	private void getDeviceInfo(final String deviceSerial) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// what 0 carries the fetched EZDeviceInfo in obj, and what -1 marks an SDK
				// exception. Sending the result through the handler moves the UI update onto the
				// main thread.
				Message msg = Message.obtain();
				try {
					msg.what = 0;
					msg.obj = EzvizApplication.getOpenSDK().getDeviceInfo(deviceSerial);
				} catch (BaseException e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A success whose result is null is treated like a failure and shows the connection
			// toast.
			if (msg.what == 0 && msg.obj != null) {
				mDeviceInfo = (EZDeviceInfo) msg.obj;
				// 保留列表里的摄像头名称
				EZCameraInfo cameraInfo = EZUtils.getCameraInfoFromDevice(mDeviceInfo, 0);
				if (cameraInfo != null) {
					// The fetched camera keeps the name from the incoming camera, so the name
					// shown before the fetch stays the same after it.
					if (mCameraInfo != null && mCameraInfo.getCameraName() != null) {
						cameraInfo.setCameraName(mCameraInfo.getCameraName());
					}
					mCameraInfo = cameraInfo;
				}
				showDeviceInfo();
			} else {
				ToastUtils.showToast(EZDeviceSettingActivity.this, "连接服务器失败！");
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
		case R.id.rl_device_setting: {
			// A click made before the device info has a serial only shows a wait toast. The next
			// screen is not opened.
			if (mDeviceInfo == null || mDeviceInfo.getDeviceSerial() == null) {
				ToastUtils.showToast(this, "正在获取设备信息，请稍候");
				return;
			}
			Intent intent = new Intent(this, SettingLuXiangActivity.class);
			// Both the device and its first camera are passed to the next screen under the same
			// extra keys that EZRealPlayActivity reads.
			intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			startActivity(intent);
			break;
		}
		case R.id.rl_pfs_chart: {
			if (mDeviceInfo == null || mDeviceInfo.getDeviceSerial() == null) {
				ToastUtils.showToast(this, "正在获取设备信息，请稍候");
				return;
			}
			Intent intent = new Intent(this, PfsChartActivity.class);
			intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
}
