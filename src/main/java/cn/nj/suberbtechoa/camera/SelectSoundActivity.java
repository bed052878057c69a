package cn.nj.suberbtechoa.camera;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.videogo.openapi.bean.EZDeviceInfo;

/**
 * 选择活动检测提醒的提示音：提示音、报警音、静音
 */
public class SelectSoundActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView iv_tishi, iv_baojing, iv_jingyin;
	private EZDeviceInfo mDeviceInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_sound);
		mDeviceInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		// type为当前显示的提示音文字
		String type = getIntent().getStringExtra("type");
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.rl_tishi).setOnClickListener(this);
		findViewById(R.id.rl_baojing).setOnClickListener(this);
		findViewById(R.id.rl_jingyin).setOnClickListener(this);
		iv_tishi = (ImageView) findViewById(R.id.iv_tishi);
		iv_baojing = (ImageView) findViewById(R.id.iv_baojing);
		iv_jingyin = (ImageView) findViewById(R.id.iv_jingyin);
		showSelected(type);
	}

	private void showSelected(String type) {
		iv_tishi.setVisibility("提示音".equals(type) ? View.VISIBLE : View.INVISIBLE);
		iv_baojing.setVisibility("报警音".equals(type) ? View.VISIBLE : View.INVISIBLE);
		iv_jingyin.setVisibility("静音".equals(type) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		// 与设置页读回的alarmSoundMode一致：0提示音，1报警音，2静音
		case R.id.rl_tishi:
			setSound("提示音", 0);
			break;
		case R.id.rl_baojing:
			setSound("报警音", 1);
			break;
		case R.id.rl_jingyin:
			setSound("静音", 2);
			break;
		default:
			break;
		}
	}

	private void setSound(String type, int mode) {
		showSelected(type);
		MoveTiXing.setSound(mDeviceInfo.getDeviceSerial(), mode, handler_setSound);
	}

	Handler handler_setSound = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ToastUtils.showToast(SelectSoundActivity.this, msg.obj.toString());
			if (msg.what == 4) {
				finish();
			}
			return false;
		}
	});
}
