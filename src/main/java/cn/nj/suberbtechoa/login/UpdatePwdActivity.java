/*
 * Sets a new password for the phone number passed in as the "id" extra. A submit tap runs the
 * local checks in onClick; updatePwd() then posts tel and newpassword to updatePwd.action while a
 * progress dialog is shown. When the server answers with result "10000001", the "myuser"
 * preferences are cleared if the user was logged in, and in every case the login screen is started
 * on a new, cleared task so the user signs in again.
 */
package cn.nj.suberbtechoa.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.my.AlterPwdActivity;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：手机号验证通过后设置新密码
 */
public class UpdatePwdActivity extends Activity implements
		android.view.View.OnClickListener {
	private MyEditText et_pwd;
	private MyEditText et_pwd2;
	private Button btn_submit;
	private Dialog progressDialog;
	/** 验证过的手机号 */
	private String tel;
	/** 登录后进入（true）或从登录页进入（false） */
	private boolean isIn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update_pwd);
		tel = getIntent().getStringExtra("id");
		// isIn defaults to false when the extra is absent, so stored login data is cleared only
		// when the caller sets the extra.
		isIn = getIntent().getBooleanExtra("isIn", false);
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		et_pwd = (MyEditText) findViewById(R.id.et_pwd);
		et_pwd2 = (MyEditText) findViewById(R.id.et_pwd2);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);

		progressDialog = new Dialog(this, R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("提交中");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			// The checks run in order, and the first failure shows its toast and stops: empty
			// fields, a mismatch, a length outside 8 to 20, and then AlterPwdActivity.CheckPsw.
			// For example, "abcd1234" typed twice passes the length check at 8 characters and then
			// goes to CheckPsw.
			String strPwd = et_pwd.getText().toString();
			String strPwd2 = et_pwd2.getText().toString();
			if (strPwd.equals("") || strPwd2.equals("")) {
				ToastUtils.showToast(this, "新密码不能为空");
				break;
			}
			if (!strPwd.equals(strPwd2)) {
				ToastUtils.showToast(this, "两次输入的新密码不一致");
				break;
			}
			if (strPwd.length() < 8 || strPwd.length() > 20) {
				ToastUtils.showToast(this, "请输入8-20位的新密码");
				break;
			}
			if (!AlterPwdActivity.CheckPsw(strPwd)) {
				ToastUtils.showToast(this, "新密码必须包含数字和字母");
				break;
			}
			updatePwd(tel, strPwd);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing a dialog that is still showing keeps its window from outliving the destroyed
		// activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void updatePwd(String parmTel, String parmPwd) {
		progressDialog.show();
		AsyncHttpClient client = new AsyncHttpClient();
		String url = ContentLink.URL_PATH + "/phone/updatePwd.action";
		RequestParams params = new RequestParams();
		params.put("tel", parmTel);
		params.put("newpassword", parmPwd);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				progressDialog.dismiss();
				ToastUtils.showToast(UpdatePwdActivity.this, "密码修改失败！");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] resultbyte) {
				progressDialog.dismiss();
				// A success callback with a status other than 200, or a reply whose JSON lacks
				// "result" or "message", only closes the dialog; a JSON error is printed.
				if (statusCode == 200) {
					try {
						JSONObject jsonObject = new JSONObject(new String(resultbyte));
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The server's message is shown whatever the result code, so a rejected
						// change is reported in the server's own wording.
						ToastUtils.showToast(UpdatePwdActivity.this, return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							if (isIn) {
								// 已登录时改了密码：清空用户信息（保留 last_user_code），重新登录
								SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
								// The user code is read before clear() and written back as
								// last_user_code, so that value is the only one left after the
								// clear.
								String strUsrCode = sp.getString("my_user_code", "");
								SharedPreferences.Editor editor = sp.edit();
								editor.clear();
								editor.putString("last_user_code", strUsrCode);
								editor.commit();
							}
							Intent t = new Intent(UpdatePwdActivity.this, LoginActivity.class);
							// NEW_TASK together with CLEAR_TASK removes every activity in the
							// task, so pressing back on the login screen returns neither here nor
							// to the old logged-in screens.
							t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(t);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
}
