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
 * 选择移动侦测灵敏度：低、中、高
 */
public class SelectLevelActivity extends FragmentActivity implements View.OnClickListener {

	private ImageView iv_low, iv_mid, iv_high;
	private EZDeviceInfo mDeviceInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_level);
		mDeviceInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_DEVICE_INFO");
		// type为当前显示的灵敏度文字
		String type = getIntent().getStringExtra("type");
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.rl_low).setOnClickListener(this);
		findViewById(R.id.rl_mid).setOnClickListener(this);
		findViewById(R.id.rl_high).setOnClickListener(this);
		iv_low = (ImageView) findViewById(R.id.iv_low);
		iv_mid = (ImageView) findViewById(R.id.iv_mid);
		iv_high = (ImageView) findViewById(R.id.iv_high);
		showSelected(type);
	}

	private void showSelected(String type) {
		iv_low.setVisibility("低".equals(type) ? View.VISIBLE : View.INVISIBLE);
		iv_mid.setVisibility("中".equals(type) ? View.VISIBLE : View.INVISIBLE);
		iv_high.setVisibility("高".equals(type) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		// 低0，中3，高6（读回时0-1为低，2-4为中，5-6为高）
		case R.id.rl_low:
			setLevel("低", "0");
			break;
		case R.id.rl_mid:
			setLevel("中", "3");
			break;
		case R.id.rl_high:
			setLevel("高", "6");
			break;
		default:
			break;
		}
	}

	private void setLevel(String type, String value) {
		showSelected(type);
		MoveTiXing.setLevel(mDeviceInfo.getDeviceSerial(), value, handler_setLevel);
	}

	Handler handler_setLevel = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			ToastUtils.showToast(SelectLevelActivity.this, msg.obj.toString());
			if (msg.what == 2) {
				finish();
			}
			return false;
		}
	});
}
