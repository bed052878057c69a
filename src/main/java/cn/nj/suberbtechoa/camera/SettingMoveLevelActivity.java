/*
 * Shows a camera's motion-detection alert settings and lets the user switch alerts on or off or
 * open screens for sensitivity, alarm sound and alert time period. onCreate reads the device,
 * camera and defence extras from the launching intent, then initView binds the views and registers
 * a connectivity receiver that onDestroy unregisters. Each onResume asks CameraStatus and
 * MoveTiXing for fresh status, sensitivity and time period, and the replies arrive as messages on
 * the handler fields, which fill in the labels. Toggling the switch first fetches the device
 * status and only then, if it differs from the switch, sends the new alert state.
 */
package cn.nj.suberbtechoa.camera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.model.CameraStatus;
import cn.nj.suberbtechoa.model.TimeQuantum;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.SwitchButton;

import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.DateTimeUtil;

import java.util.Map;

/**
 * 设置移动侦测灵敏度
 * @file SettingMoveLevelActivity.java 
 */
@SuppressLint({ "HandlerLeak", "Override" })
public class SettingMoveLevelActivity extends FragmentActivity implements
		android.view.View.OnClickListener {

	// Defence flag from the intent; only "1" starts the switch checked, and any other value or a
	// missing extra leaves it as the layout set it.
	private String defence;

	// Holds the detail rows, shown only while alerts are on.
	private LinearLayout layout_item;

	private RelativeLayout layout_closetime, layout_tx_shengyin;

	private RelativeLayout layout_movetx;

	private TextView tv_tx_shengyin, tv_tx_movetx,tv_closetime;

	private SwitchButton sb_tx_on_off;

	NetReceiver mReceiver = new NetReceiver();

	IntentFilter mFilter = new IntentFilter();

	private EZDeviceInfo mDeviceInfo = null;
	private EZCameraInfo mCameraInfo = null;

	// Null until handler_Shijianduan stores the first reply, so opening the time screen earlier
	// passes a null extra.
	private TimeQuantum timeQuantum;//移动侦测时间段

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_luxiang_huodong);
		Intent intent = getIntent();
		if (intent != null) {
			mCameraInfo = (EZCameraInfo) intent
					.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
			mDeviceInfo = (EZDeviceInfo) intent
					.getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
			defence = intent
					.getStringExtra("defence");
		}
		initView();
	}

	private void initView() {
		// Registered here and unregistered in onDestroy, so the two calls must stay paired across
		// the activity's lifetime.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");// 动态注册广播
		registerReceiver(mReceiver, mFilter);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout_closetime = (RelativeLayout) findViewById(R.id.layout_closetime);
		tv_closetime=(TextView)findViewById(R.id.tv_closetime);
		layout_item = (LinearLayout) findViewById(R.id.layout_item);
		layout_tx_shengyin = (RelativeLayout) findViewById(R.id.layout_tx_shengyin);
		tv_tx_shengyin= (TextView) findViewById(R.id.tv_tx_shengyin);
		layout_movetx = (RelativeLayout) findViewById(R.id.layout_movetx);
		layout_movetx.setOnClickListener(this);
		layout_closetime.setOnClickListener(this);
		layout_tx_shengyin.setOnClickListener(this);
		tv_tx_movetx = (TextView) findViewById(R.id.tv_tx_movetx);
		sb_tx_on_off = (SwitchButton) findViewById(R.id.sb_tx_on_off);
		// The initial visibility follows the switch after the defence flag is applied.
		if ("1".equals(defence)) {
			sb_tx_on_off.setChecked(true);
		}
		if (sb_tx_on_off.isChecked()) {
			layout_item.setVisibility(View.VISIBLE);
		} else {
			layout_item.setVisibility(View.GONE);
		}
		sb_tx_on_off
				.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(SwitchButton buttonView,
							boolean isChecked) {
						// The switch does not send the new state directly: it reads the device's
						// current defence first and handler_huodongtixin decides whether a change
						// is needed.
						CameraStatus.getStatus(mDeviceInfo.getDeviceSerial(),
								handler_huodongtixin);
					}
				});

	
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mDeviceInfo is dereferenced here and in the switch listener, so the launching intent has
		// to carry the device info extra.
		CameraStatus.getStatus(mDeviceInfo.getDeviceSerial(),handler_CarmerStatus);
		MoveTiXing.getLevel(mDeviceInfo.getDeviceSerial(), handler_MoveLevel);
		MoveTiXing.getShijianduan(mDeviceInfo.getDeviceSerial(), handler_Shijianduan);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.layout_closetime:
			Intent intent3 = new Intent(SettingMoveLevelActivity.this,
					SettingTimeQuantumActivity.class);
			// The current time goes with each child screen as queryDate.
			intent3.putExtra("queryDate",DateTimeUtil.getNow());
			intent3.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent3.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			intent3.putExtra("timeQuantum", timeQuantum);
			startActivity(intent3);
			break;
		case R.id.layout_movetx:
			Intent intent = new Intent(SettingMoveLevelActivity.this,
					SelectLevelActivity.class);
			// The label currently shown is passed as type, so the child screen receives the
			// displayed sensitivity text.
			intent.putExtra("type",
					tv_tx_movetx.getText().toString());
			intent.putExtra("queryDate",
					DateTimeUtil.getNow());
			intent.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			startActivity(intent);
			break;
		case R.id.layout_tx_shengyin:
			Intent intent2 = new Intent(SettingMoveLevelActivity.this,
					SelectSoundActivity.class);
			intent2.putExtra("type",
					tv_tx_shengyin.getText().toString());
			intent2.putExtra("queryDate",
					DateTimeUtil.getNow());
			intent2.putExtra("com.videogo.EXTRA_DEVICE_INFO", mDeviceInfo);
			intent2.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
			startActivity(intent2);
			break;
		default:
			break;
		}

	}

	Handler handler_movetx = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Code 3 reports a successful change: the toast and the detail rows follow the switch
			// as it now stands.
			if (msg.what == 3) {
				ToastUtils.showToast(SettingMoveLevelActivity.this,
						(sb_tx_on_off.isChecked() ? "开启" : "已关闭")
								+ "活动检测提醒"
								+ (sb_tx_on_off.isChecked() ? "成功！" : "！"));
				if (sb_tx_on_off.isChecked()) {
					layout_item.setVisibility(View.VISIBLE);
				} else {
					layout_item.setVisibility(View.GONE);
				}
			} else if (msg.what == -3) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				boolean flag = Boolean.parseBoolean(map
						.get("flag"));
				// On failure the switch is reset from the returned flag, e.g. flag "true" sets it
				// unchecked.
				sb_tx_on_off.setChecked(!flag);
				ToastUtils.showToast(SettingMoveLevelActivity.this,
						map.get("msg"));
			}
			return false;
		}
	});

	Handler handler_MoveLevel = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Maps the 0–6 sensitivity code to three labels, e.g. "3" gives 中 and "6" gives 高;
			// codes outside 0–6 keep the default 低.
			if (msg.what == 0) {
				String sensitivity = msg.obj.toString();
				String sensitivityStr="低";
				if ("0".equals(sensitivity)||"1".equals(sensitivity)) {
					sensitivityStr="低";
				}else if ("2".equals(sensitivity)||"3".equals(sensitivity)||"4".equals(sensitivity)) {
					sensitivityStr="中";
				}else if ("5".equals(sensitivity)||"6".equals(sensitivity)) {
					sensitivityStr="高";
				}
				tv_tx_movetx.setText(sensitivityStr);
			} else if (msg.what == -1) {
			}
			return false;
		}
	});
	
	Handler handler_huodongtixin = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = (Map<String, String>) msg.obj;
				// Only "1" counts as on; a missing key or any other value is treated as off.
				String defence = params.get("defence");
				boolean defenceOn = false;
				if ("1".equals(defence)) {
					defenceOn = true;
				}
				// Example: device defence "0" while the switch is checked calls setMoveTx with
				// true, whose reply goes to handler_movetx; if they already match, only the rows
				// are updated.
				if (defenceOn!=sb_tx_on_off.isChecked()) {
					MoveTiXing.setMoveTx(mDeviceInfo.getDeviceSerial(),
							sb_tx_on_off.isChecked(), handler_movetx);
				} else {
					layout_item.setVisibility(sb_tx_on_off.isChecked() ? View.VISIBLE : View.GONE);
				}
			} else if (msg.what == -1) {
				// Code -1 carries an error text that is shown as a toast.
				String message = msg.obj.toString();
				ToastUtils.showToast(SettingMoveLevelActivity.this, message);
			}
			return false;
		}
	});
	
	Handler handler_CarmerStatus = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				@SuppressWarnings("unchecked")
				Map<String, String> params = (Map<String, String>) msg.obj;
				String alarmSoundMode = params
						.get("alarmSoundMode");
				// Sound mode 0, 1 and 2 get their own labels; a missing or other value blanks the
				// label.
				if("0".equals(alarmSoundMode)){
					tv_tx_shengyin.setText("提示音");
				}else if ("1".equals(alarmSoundMode)) {
					tv_tx_shengyin.setText("报警音");
				}else if ("2".equals(alarmSoundMode)) {
					tv_tx_shengyin.setText("静音");
				}else {
					tv_tx_shengyin.setText("");
				}
			}
			return false;
		}
	});
	
	Handler handler_Shijianduan = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Code 6 carries the TimeQuantum that the time screen is later launched with.
			if (msg.what == 6) {
				timeQuantum = (TimeQuantum) msg.obj;
				if ("1".equals(timeQuantum.getEnable())) {
					// When enabled, only the stop time is shown, prefixed with 明天 when isSecond is
					// true, e.g. 明天 07:00.
					tv_closetime.setText((timeQuantum.isSecond()?"明天 ":"")+timeQuantum.getStopTime());
				} else {
					// A disabled period of 00:00 to 00:00 shows 无; any other disabled period shows
					// 未设置.
					if ("00:00".equals(timeQuantum.getStartTime())&&"00:00".equals(timeQuantum.getStopTime())) {
						tv_closetime.setText("无");
					}else {
						tv_closetime.setText("未设置");
					}
				}
			} else if (msg.what == -6) {
				
			}
			return false;
		}
	});

	@Override
	protected void onDestroy() {
		// Undoes the registration made in initView before the activity is torn down.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
}
