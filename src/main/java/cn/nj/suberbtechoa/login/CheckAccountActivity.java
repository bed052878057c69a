/*
 * Verifies a phone number with a server-sent code before opening UpdatePwdActivity. Tapping the
 * send label validates the number, posts it to the sendMessage action and starts a 30-second
 * countdown. Tapping submit validates both fields and posts the number and code to the checkCode
 * action. On a matching result code it forwards the number as "id" and the incoming isIn flag. The
 * countdown thread and the main-thread handler share daojishi and isWhile, and onDestroy clears
 * isWhile to end the loop.
 */
package cn.nj.suberbtechoa.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码，验证手机号
 */
public class CheckAccountActivity extends Activity implements
		android.view.View.OnClickListener {
	private MyEditText et_num;
	private MyEditText et_yzm;
	private TextView tv_send, tv_yzm_msg, tv_num_msg;
	private Button btn_submit;
	private Dialog progressDialog;
	/**
	 * Listens for connectivity-change broadcasts; it is registered in Init and unregistered in
	 * onDestroy.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	private final int SLEEPTIME = 1000;
	/**
	 * Loop flag for the countdown thread; setting it false stops the loop at its next check.
	 */
	private boolean isWhile = true;
	private final int DAOJISHI = 30;
	/**
	 * Seconds left on the countdown, written by the background thread and read by the handler when
	 * it labels the send button.
	 */
	private int daojishi = 0;

	/**
	 * Builds the cancelable, transparent progress dialog once in onCreate, so the show and close
	 * helpers only act on an existing dialog.
	 */
	private void initLoadDialog() {
		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("验证中");
	}

	private void showLoadDialog() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	private void closeLoadDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Taken from the launching intent (false if absent) and passed unchanged to UpdatePwdActivity.
	 */
	private boolean isIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pwd_check);
		isIn = getIntent().getBooleanExtra("isIn", false);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Init();
		initLoadDialog();

	}

	private void Init() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		et_num = (MyEditText) findViewById(R.id.et_num);
		tv_send = (TextView) findViewById(R.id.tv_send);
		tv_num_msg = (TextView) findViewById(R.id.tv_num_msg);
		et_yzm = (MyEditText) findViewById(R.id.et_yzm);
		tv_yzm_msg = (TextView) findViewById(R.id.tv_yzm_msg);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		tv_send.setOnClickListener(this);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both messages are hidden first so an error from an earlier tap does not remain after
		// this check.
		case R.id.btn_submit:
			tv_num_msg.setText("");
			tv_num_msg.setVisibility(View.INVISIBLE);
			tv_yzm_msg.setText("");
			tv_yzm_msg.setVisibility(View.INVISIBLE);
			String num_value2 = et_num.getText().toString().trim();
			if (TextUtils.isEmpty(num_value2)) {
				tv_num_msg.setText("请输入手机号");
				tv_num_msg.setVisibility(View.VISIBLE);
				return;
			}

			// Format is checked only after the empty check, so an empty field reports the missing
			// number rather than a format error.
			if (!isChinaPhoneLegal(num_value2)) {
				tv_num_msg.setText("手机号格式错误");
				tv_num_msg.setVisibility(View.VISIBLE);
				return;
			}
			String yzm_value = et_yzm.getText().toString().trim();
			if (TextUtils.isEmpty(yzm_value)) {
				tv_yzm_msg.setText("请输入验证码");
				tv_yzm_msg.setVisibility(View.VISIBLE);
				return;
			}
			// Submitting does not require a send tap first; the server alone decides whether the
			// code is accepted.
			checkZhangHao(et_num.getText().toString().trim(), et_yzm.getText()
					.toString().trim());
			break;
		case R.id.tv_send:
			tv_num_msg.setText("");
			tv_num_msg.setVisibility(View.INVISIBLE);
			String num_value = et_num.getText().toString().trim();
			if (TextUtils.isEmpty(num_value)) {
				tv_num_msg.setText("请输入手机号");
				tv_num_msg.setVisibility(View.VISIBLE);
				return;
			}

			if (!isChinaPhoneLegal(num_value)) {
				tv_num_msg.setText("手机号格式错误");
				tv_num_msg.setVisibility(View.VISIBLE);
				return;
			}
			// 获取验证码
			getYZM(num_value);
			// The countdown restarts from 30 on each accepted send tap, and the label is disabled
			// while it runs, which blocks repeat sends.
			daojishi = DAOJISHI;
			isWhile = true;
			js();

			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
		// Ends the countdown loop so it stops posting label updates once the activity is gone.
		isWhile = false;
		closeLoadDialog();
	}

	/**
	 * Each second sends message 0 and decrements; when the count reaches 0 it sends message 1 and
	 * drops to -1, ending the loop. Starting at 30, that gives 30 ticks and one reset.
	 */
	private void js() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (daojishi >= 0 && isWhile) {
					if (daojishi != 0) {
						try {
							handler.sendEmptyMessage(0);
							Thread.sleep(SLEEPTIME);
							daojishi--;
						} catch (InterruptedException e) {
						}
					} else {

						handler.sendEmptyMessage(1);
						daojishi--;
					}

				}
			}
		}).start();

	}

	/**
	 * Created with the activity on the main thread, so the countdown thread's messages update the
	 * label there.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Message 0 disables the label and shows the current count, such as 重新发送(30s); any
			// other message re-enables it at normal size.
			if (msg.what == 0) {
				tv_send.setEnabled(false);
				tv_send.setTextColor(getResources().getColor(
						android.R.color.darker_gray));
				tv_send.setText("重新发送(" + daojishi + "s)");
				tv_send.setTextSize(12);

			} else {
				tv_send.setTextColor(getResources()
						.getColor(R.color.syscolor));
				tv_send.setText("点击发送");
				tv_send.setEnabled(true);
				tv_send.setTextSize(14);
			}
			return false;
		}
	});

	private boolean isChinaPhoneLegal(String str) {
		// Accepts 11 digits: a listed prefix plus eight digits. For example, 13812345678 matches
		// through 13[0-9], while 16012345678 fails because no alternative starts with 16.
		String regExp = "^((13[0-9])|(15[0-35-9])|(18[02356-9])|(17[0-8])|(147))\\d{8}$";
		Pattern p = Pattern.compile(regExp);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private void getYZM(String parmPhoneOrEmail) {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_PATH + "/phone/sendMessage.action";
		RequestParams params = new RequestParams();
		params.put("tel", parmPhoneOrEmail);
		// The reply is handled asynchronously, so the countdown has already started whether or not
		// the request succeeds.
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				ToastUtils.showToast(CheckAccountActivity.this, "验证码获取失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] resultbyte) {
				if (statusCode == 200) {
					String retData = new String(resultbyte);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// A toast appears only when the result differs from this code, so a
						// matching result stays silent.
						if (!return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(CheckAccountActivity.this,
									return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void checkZhangHao(String parmPhoneOrEmail, String parmYZM) {
		// The dialog is closed in both the success and failure callbacks, so it does not remain
		// open after the request ends.
		showLoadDialog();
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_PATH + "/phone/checkCode.action";
		RequestParams params = new RequestParams();
		params.put("tel", parmPhoneOrEmail);
		params.put("code", parmYZM);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				closeLoadDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] resultbyte) {
				closeLoadDialog();
				if (statusCode == 200) {
					String retData = new String(resultbyte);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// A match opens the password screen; any other result shows the server
						// message. A reply missing either key throws, so only a stack trace is
						// printed.
						if (return_status.equalsIgnoreCase("10000001")) {
							Intent intent = new Intent(
									CheckAccountActivity.this,
									UpdatePwdActivity.class);
							// The number is read from the field again when the reply arrives, so
							// it reflects any edit made while the request was pending.
							intent.putExtra("id", et_num.getText().toString()
									.trim());
							intent.putExtra("isIn", isIn);
							startActivity(intent);
						} else {
							ToastUtils.showToast(CheckAccountActivity.this,
									return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

}
