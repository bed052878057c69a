/*
 * Shows Wi-Fi setup instructions for a camera, with a 70-second countdown on the next-step button,
 * then passes the camera data on to OptionWIFI2. onCreate reads the intent extras, shows 70 in the
 * label and schedules a single TimerTask. That task loops on the timer thread, posting the
 * remaining milliseconds to the handler each second while flag is true; onPause and onDestroy
 * clear flag to stop it. The button opens OptionWIFI2 with request code 1, and this screen closes
 * with result 10 when that one returns 10.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;

import java.io.Serializable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 公共:WIFI提示
 *
 */
public class OptionWIFI extends Activity implements View.OnClickListener {

	private RelativeLayout rll_waitjump;
	private TextView textView;

	private String cameraNum;
	private String cameraName;
	private TextView tv_name;
	private TextView tv_xlh;

	// 显示
	private String showValue = "下一步,连接Wifi";
	/**
	 * The '&' is replaced by the seconds left, so onCreate first shows "下一步,连接Wifi(等待70S)".
	 */
	private String showValue2 = "下一步,连接Wifi(等待&S)";

	/**
	 * Tells the timer thread's loop whether to keep counting; set true in onCreate and false in
	 * onPause and onDestroy.
	 */
	private boolean flag;
	private Timer timer;
	private Map<String, String> map;
	private boolean isAdd;

	private TextView tv_first;
	private TextView tv_second;
	private TextView tv_third;
	
	/**
	 * Colour strings placed inside the HTML font tags built in initView.
	 */
	private String black="#444";
	private String chen="#E9967A";
	private String hui="#797979";
	
	String groupId ="";
	String groupName="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wifi_wait);
		
		flag = true;
		findViewById(R.id.imgBack).setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_xlh = (TextView) findViewById(R.id.tv_xlh);

		textView = (TextView) findViewById(R.id.tv_waitjump);
		rll_waitjump = (RelativeLayout) findViewById(R.id.rll_waitjump);
		rll_waitjump.setOnClickListener(this);
		cameraNum = getIntent().getStringExtra("num");
		cameraName = getIntent().getStringExtra("name");
		groupId = getIntent().getStringExtra("groupId");
		groupName = getIntent().getStringExtra("groupName");
		map = (Map<String, String>) getIntent().getSerializableExtra("item");
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		String newShow = showValue2.replace("&", "70");
		textView.setText(newShow);
		timer = new Timer();
		// Runs once after a one-second delay; the task loops by itself instead of being repeated
		// by the timer.
		timer.schedule(task, 1000);
		
		tv_first = (TextView) findViewById(R.id.tv_first);
		tv_second = (TextView) findViewById(R.id.tv_second);
		tv_third = (TextView) findViewById(R.id.tv_third);
		initView();
	}

	private void initView() {
		// Html.fromHtml turns the font tags into coloured spans, so each part of the instruction
		// gets its own colour.
		String t = "<font color=\""+black+"\">请将设备插上电后等待大约</font><font color=\""+chen+"\">30秒</font><font color=\""+black+"\">,直到设备启动完成</font><font color=\""+hui+"\">(已经连接电源的设备可直接执行第二条)</font>";
		tv_first.setText(Html.fromHtml(t));
		String t2 = "<font color=\""+black+"\">请重置设备(长按设备上的RESET按钮),语音提示,重置成功</font>";
		tv_second.setText(Html.fromHtml(t2));
		String t3 = "<font color=\""+chen+"\">等待2分钟</font><font color=\""+black+"\">,或者听到\"给设备进行Wifi配置\"的提示音后,可执行下一步操作</font>";
		tv_third.setText(Html.fromHtml(t3));
		
		tv_name.setText(cameraName);
		tv_xlh.setText(cameraNum);
	}

	// 70秒倒计时,每秒发送剩余毫秒数,到0为止
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// The count is decremented before it is sent, so the messages carry 69000, 68000 … 0
			// one second apart, 70 in all; after 0 is sent the loop exits.
			int remainingMillis = 70000;
			while (remainingMillis > 0 && flag) {
				remainingMillis -= 1000;
				Message message = Message.obtain();
				message.arg1 = remainingMillis;
				handler.sendMessage(message);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupted sleep is only logged, and the loop goes on while flag stays
					// true.
					e.printStackTrace();
				}
			}
		}
	};

	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// arg1 is in milliseconds, so 23000 shows "等待23S" and 0 restores the plain text.
			int remainingMillis = msg.arg1;
			if (remainingMillis == 0) {
				textView.setText(showValue);
			} else {
				String newShow = showValue2.replace("&", String.valueOf(remainingMillis / 1000));
				textView.setText(newShow);
			}
			return false;
		}
	});

	/**
	 * 界面销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		flag = false;
		// cancel prevents further scheduling, while the loop that is already running stops at its
		// next check of flag.
		timer.cancel();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The task is not rescheduled on resume, so after a pause the button keeps the plain text.
		flag = false;
		textView.setText(showValue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rll_waitjump:
			Intent intent = new Intent(this, OptionWIFI2.class);
			intent.putExtra("num", cameraNum);
			intent.putExtra("item", (Serializable)map);
			intent.putExtra("isAdd", isAdd);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupName);
			// 单维数据传递
			startActivityForResult(intent, 1);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Result 10 from the next screen is passed on to this screen's caller, and this screen
			// closes.
			if (resultCode == 10) {
				//来自其他页面的关闭
				setResult(10);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
