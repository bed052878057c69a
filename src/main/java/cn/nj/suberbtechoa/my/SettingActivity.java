/*
 * Shows the settings screen: rows that open the sign-in reminder, log reminder and password
 * screens, plus a clear-cache row that also shows the current cache size. A NetReceiver is
 * registered for connectivity broadcasts in initView and unregistered in onDestroy. Clearing runs
 * in order: a confirm dialog clears Glide's memory cache, ClearCache empties the internal cache in
 * the background, then GetCache re-measures. GetCache reads the size stored under "cache_size" in
 * the "myuser" preferences and formats it with changedToStrSize. The label is updated directly
 * before measuring and through the handler after it.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.log.LogRemindActivity;
import cn.nj.suberbtechoa.timechk.RemindActivity;
import cn.nj.suberbtechoa.utils.AndroidUtils;
import cn.nj.suberbtechoa.utils.DataCleanManager;
import cn.nj.suberbtechoa.utils.NetReceiver;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;

public class SettingActivity extends Activity implements View.OnClickListener {
	private RelativeLayout layout_log, layout_qd;
	RelativeLayout rllAlertPwd;
	RelativeLayout rllClearCache;
	TextView txtClearCache;
	ProgressBar progress;
	private TextView tv_cache_size;
	/**
	 * Only this one receiver instance is registered and unregistered, so it must not be replaced
	 * while the activity is alive.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		initView();
	}

	private void initView() {
		// The filter gets its action just before registration; onDestroy unregisters this
		// receiver, tying it to the activity's lifetime.
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		layout_qd = (RelativeLayout) findViewById(R.id.layout_qd);// 签到提醒
		layout_log = (RelativeLayout) findViewById(R.id.layout_log);// 日志提醒

		rllAlertPwd = (RelativeLayout) findViewById(R.id.rllayout_alter_pwd);
		rllAlertPwd.setOnClickListener(this);

		//清理图片缓存
		tv_cache_size = (TextView) findViewById(R.id.tv_cache_size);
		rllClearCache = (RelativeLayout) findViewById(R.id.llayout_clear_cache);
		rllClearCache.setOnClickListener(this);
		txtClearCache = (TextView) findViewById(R.id.tv_clear_cache);
		progress = (ProgressBar) findViewById(R.id.progress);

		layout_qd.setOnClickListener(this);
		layout_log.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_log:// 日志提醒
			// isFastClick filters out a quick second tap, so a double tap does not open the log
			// reminder screen twice.
			if(!AndroidUtils.isFastClick()){
				Intent logIntent = new Intent(this, LogRemindActivity.class);
				startActivity(logIntent);
			}
			break;
		case R.id.layout_qd:// 签到提醒
			if(!AndroidUtils.isFastClick()){
				Intent remindIntent = new Intent(this, RemindActivity.class);
				startActivity(remindIntent);
			}
			break;
		case R.id.llayout_clear_cache://清理缓存
			View view_custom_dlg = LayoutInflater.from(this).inflate(R.layout.dialog_clear_cache_layout, null);
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this,R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Glide requires clearMemory on the main thread, so it runs here in
							// the button callback; the disk-side cleanup goes to ClearCache.
							Glide.get(SettingActivity.this).clearMemory();
							new ClearCache().execute("");
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			builder.show();
			break;
		case R.id.rllayout_alter_pwd:// 修改密码
			Intent pwdIntent = new Intent(this, AlterPwdActivity.class);
			startActivity(pwdIntent);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}




	/**
	 * Sizes of at least 1024*1024 become MB and at least 1024 become KB, with one optional
	 * decimal. For example, 1536 gives "1.5KB", 2097152 gives "2MB", and 0 gives "0MB".
	 */
	private String changedToStrSize(long size){
		double dSize = 0;
		String dw = "B";
		if(size >= 1024*1024){
			dSize = size/1024.0/1024.0;
			dw = "MB";
		}else if(size >= 1024){
			dSize = size/1024.0;
			dw = "KB";
		}
		if(size == 0){
			dw = "MB";
		}
		//格式化
		DecimalFormat df = new DecimalFormat("#.#");
		return df.format(dSize) +  dw;
	}

	/**
	 * 取得图片缓存
	 *
	 */
	private class GetCache extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// Shows the last stored size at once, so the label is not left empty while the size is
			// recomputed.
			long size = getSharedPreferences("myuser",MODE_PRIVATE).getLong("cache_size", 0);//获取缓存
			String strSize = changedToStrSize(size);
			tv_cache_size.setText(strSize);
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Any failure is swallowed, so onPostExecute still runs and shows whatever size is
				// stored.
				DataCleanManager.getCacheSize(SettingActivity.this); // 取得缓存
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			// The preference is read again after the background call, so the label picks up any
			// size stored by then.
			long size = getSharedPreferences("myuser",MODE_PRIVATE).getLong("cache_size", 0);//获取缓存
			Message msg = Message.obtain();
			msg.obj = changedToStrSize(size);
			handler.sendMessage(msg);
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * 清理图片缓存
	 */
	private class ClearCache extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			// The row stays unclickable and greyed until onPostExecute, so a second clear cannot
			// start while one is running.
			progress.setVisibility(View.VISIBLE);//设置进度条显示
			rllClearCache.setClickable(false);
			txtClearCache.setTextColor(Color.rgb(204,204,204));
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Errors are ignored so onPostExecute always re-enables the row and hides the
				// progress bar.
				DataCleanManager.cleanInternalCache(SettingActivity.this); // 清理缓存
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Re-measures after clearing so the label reflects the emptied cache.
			new GetCache().execute("");
			progress.setVisibility(View.GONE);//设置进度条隐藏
			rllClearCache.setClickable(true);
			txtClearCache.setTextColor(Color.rgb(68,68,68));
		}

		@Override
		protected void onCancelled() {

		}
	}

    @Override
    public void onResume() {
        super.onResume();
		// Runs on every resume, so the size is refreshed after returning from other screens or
		// after a clear.
		new GetCache().execute(""); //获取图片缓存
    }

	/**
	 * The Handler is built on the main thread when the activity is created, so handleMessage
	 * updates the TextView on the UI thread. msg.obj is always the formatted size string from
	 * GetCache.
	 */
	Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
			tv_cache_size.setText(msg.obj.toString());
            return false;
        }
    });
}
