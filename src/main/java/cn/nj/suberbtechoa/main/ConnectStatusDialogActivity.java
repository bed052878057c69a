/*
 * Modal notice shown when the instant-messaging account signs in on another device. Touches
 * outside the window and the back key are both ignored, so the only way out is the button, which
 * calls UserLoginUtil.outLogin and then finishes.
 */
package cn.nj.suberbtechoa.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.UserLoginUtil;

/**
 * 即时通讯账号在其他设备登录（被踢下线）时弹出的提示，确定后退出登录回到登录页
 */
public class ConnectStatusDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_connect_status_dialog);
		setFinishOnTouchOutside(false);

		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserLoginUtil.outLogin(ConnectStatusDialogActivity.this);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 必须确认重新登录
	}
}
