/*
 * Shows the personal menu screen, where the settings, help and change-password rows each start
 * their own activity and the exit row asks for confirmation before logging out. onCreate sets the
 * layout, and initView registers a connectivity receiver, which onDestroy unregisters, and routes
 * the four rows to onClick.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.utils.NetReceiver;

public class MyActivity extends Activity implements OnClickListener {
	
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	
	LinearLayout llayoutSetting;
	LinearLayout llayoutHelp;
	LinearLayout llayoutAlterPwd;
	RelativeLayout rllayoutExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my);
		
		initView();
	}
	
	
	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		llayoutSetting = (LinearLayout) findViewById(R.id.llayout_setting);
		llayoutSetting.setOnClickListener(this);
		llayoutHelp = (LinearLayout) findViewById(R.id.llayout_help);
		llayoutHelp.setOnClickListener(this);
		llayoutAlterPwd = (LinearLayout) findViewById(R.id.llayout_alter_pwd);
		llayoutAlterPwd.setOnClickListener(this);
		rllayoutExit = (RelativeLayout) findViewById(R.id.llayout_exit);
		rllayoutExit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each case matches one of the four row ids wired up in initView.
		switch(v.getId()){
			case R.id.llayout_setting:
				intent = new Intent(getBaseContext(), PersonalSettingActivity.class);
				startActivity(intent);
				break;

			case R.id.llayout_help:
				intent = new Intent(getBaseContext(), HelpActivity.class);
				startActivity(intent);
				break;

			case R.id.llayout_alter_pwd:
				intent = new Intent(getBaseContext(), AlterPwdActivity.class);
				startActivity(intent);
				break;
				
			case R.id.llayout_exit:
				// Only the positive button acts; the negative button has no listener, so
				// cancelling just closes the dialog.
				new AlertDialog.Builder(this, R.style.Theme_Transparent).setTitle("退出框").setMessage ("请确认退出？").  
				setPositiveButton("确定",new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class); 
						// NEW_TASK with CLEAR_TASK starts login in a fresh task and removes this
						// activity and the rest of the old task, so Back cannot return to them.
						loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(loginIntent);
						
						// clear removes every value stored in the "myuser" preferences, and commit
						// writes the change synchronously before the handler returns.
						SharedPreferences prefs = getSharedPreferences("myuser", MODE_PRIVATE);
						Editor editor = prefs.edit();
						editor.clear();
						editor.commit();
					}
				}).setNegativeButton("取消", null).show();
				break;
		}
	}

	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
