/*
 * Lets the signed-in user change their password. initView reads the user code, id and the weihu
 * flag from the "myuser" preferences and registers a connectivity receiver, which onDestroy
 * unregisters. Tapping OK runs the local checks in onClick, and the first one that fails shows a
 * toast and stops. SubmitData then posts to one of two endpoints chosen by weihu. A success reply
 * opens LoginActivity in a new task and clears the stored preferences, keeping only the last user
 * code.
 */
package cn.nj.suberbtechoa.my;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.login.LoginActivity;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人密码
 * 
 * 
 */
public class AlterPwdActivity extends Activity implements OnClickListener {
	/**
	 * Registered in initView and unregistered in onDestroy, so those two calls must stay paired.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter();
	ImageView iv_input1;
	ImageView iv_input2;
	ImageView iv_input3;
	
	MyEditText etOldPwd;
	MyEditText etNewPwd;
	MyEditText etNew2Pwd;
	
	RelativeLayout rllOK;
	/**
	 * Sent as pkId only on the weihu path, while gUsrCode is sent only on the other path.
	 */
	private String id;
	private boolean isweihu;
	private String gUsrCode = "";
	/**
	 * Limits the 401 resend to one per OK tap, because onClick resets it before each submission.
	 */
	private boolean retried401 = false;
	/**
	 * Per-field visibility toggles flipped by pwdEditStatus; all three start false, matching the
	 * hidden icons set in initView.
	 */
	boolean isShowPwd1 = false;
	boolean isShowPwd2 = false;
	boolean isShowPwd3 = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_alter_pwd);
		initView();
	}

	private void initView() {
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		gUsrCode = strUsrCode;
		// The weihu flag decides the endpoint, the request fields and which reply field signals
		// success.
		isweihu=sp.getBoolean("weihu", false);
		id=sp.getString("my_user_id", "");
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlterPwdActivity.this.finish();
			}
		});
		etOldPwd = (MyEditText) findViewById(R.id.et_input1);
		etNewPwd= (MyEditText) findViewById(R.id.et_input2);
		etNew2Pwd = (MyEditText) findViewById(R.id.et_input3);
		
		iv_input1=(ImageView) findViewById(R.id.iv_input1);
		iv_input2=(ImageView) findViewById(R.id.iv_input2);
		iv_input3=(ImageView) findViewById(R.id.iv_input3);
		// Every field starts in the hidden state so the icons agree with the false isShowPwd
		// flags.
		iv_input1.setBackgroundResource(R.drawable.icon_pwd_meet_no);
		iv_input2.setBackgroundResource(R.drawable.icon_pwd_meet_no);
		iv_input3.setBackgroundResource(R.drawable.icon_pwd_meet_no);
		iv_input1.setOnClickListener(this);
		iv_input2.setOnClickListener(this);
		iv_input3.setOnClickListener(this);
		
		rllOK= (RelativeLayout) findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_input1:
			pwdEditStatus(iv_input1, etOldPwd, 1);
			break;
		case R.id.iv_input2:
			pwdEditStatus(iv_input2, etNewPwd, 2);
			break;
		case R.id.iv_input3:
			pwdEditStatus(iv_input3, etNew2Pwd, 3);
			break;
		case R.id.rll_ok:
			String strOldPwd = etOldPwd.getText().toString();
			// The checks run in this order, and the first failure exits the switch, so a later
			// message only appears once every earlier check passes.
			if (strOldPwd.equalsIgnoreCase("")) {
				ToastUtils.showToast(AlterPwdActivity.this, "原始密码不能为空!");
				break;
			}
			
			String strNewPwd = etNewPwd.getText().toString();
			if (strNewPwd.equalsIgnoreCase("")) {
				ToastUtils.showToast(AlterPwdActivity.this, "新密码不能为空!");
				break;
			}
			
			String strNew2Pwd = etNew2Pwd.getText().toString();
			if (strNew2Pwd.equalsIgnoreCase("")) {
				ToastUtils.showToast(AlterPwdActivity.this, "新密码不能为空");
				break;
			}

			// 检查两次输入的密码是否一致
			if (!strNewPwd.equals(strNew2Pwd)) {
				ToastUtils.showToast(AlterPwdActivity.this, "两次输入的新密码不一致");
				break;
			}
			
			
			// 检查密码长度是否在8-20位之间
			if (strNewPwd.length() < 8 || strNew2Pwd.length() < 8|| strNewPwd.length() >20 || strNew2Pwd.length()>20) {
				ToastUtils.showToast(AlterPwdActivity.this, "请输入8-20位的新密码");
				break;
			}

			// 检测密码是否同时包含数字和字母
			if (!CheckPsw(strNewPwd) || !CheckPsw(strNew2Pwd)) {
				ToastUtils.showToast(AlterPwdActivity.this, "新密码必须包含数字和字母");
				break;
			}

			//提交到服务端
			retried401 = false;
			SubmitData(gUsrCode, strOldPwd, strNewPwd);
			
			break;
		}
	}
	/**
	 * 切换密码显示状态
	 */
	private void pwdEditStatus(ImageView iv,EditText edittext,int type) {
		boolean isShowPwd;
		// Types 1, 2 and 3 map to the three fields, and any other value falls through to the third
		// flag.
		if(type==1){
			isShowPwd1=!isShowPwd1;
			isShowPwd=isShowPwd1;
		}else if(type==2){
			isShowPwd2=!isShowPwd2;
			isShowPwd=isShowPwd2;
		}else {
			isShowPwd3=!isShowPwd3;
			isShowPwd=isShowPwd3;
		}
		if (isShowPwd) {
			iv.setBackgroundResource(R.drawable.icon_pwd_meet);
			// Visible mode sets only the visible-password variation; hidden mode combines the text
			// class with the password variation.
			edittext.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			iv.setBackgroundResource(R.drawable.icon_pwd_meet_no);
			edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	private void SubmitData(final String parmUsrCode, final String parmOldPwd,
			final String parmNewPwd) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url;
		// Weihu users send only the id and the new password to the maintainer endpoint, while
		// others send code, old and new passwords, so the old password is transmitted only on the
		// second path.
		if(isweihu){
			url=ContentLink.URL_PATH + "/phone/updateMaintainer.action";
		}else{
			url = ContentLink.URL_PATH+ "/phone/employeeSavePass.action";// 密码
		}
		RequestParams params = new RequestParams();
		if(isweihu){
			params.put("pkId",id);
			params.put("maintainerPwd",parmNewPwd);
		}else{
			params.put("code", parmUsrCode);
			params.put("oldpassword", parmOldPwd);
			params.put("newpassword", parmNewPwd);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again once per
				// submission with the same arguments; other failures are only logged.
				if(statusCode == 401 && !retried401){
					retried401 = true;
					AsyncHttpUtils.ExchangeToken(AlterPwdActivity.this);
					SubmitData(parmUsrCode, parmOldPwd, parmNewPwd);
				}
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only a 200 body is parsed, and a JSON error or missing field is caught and
				// logged, leaving the user on this screen.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						// The server message is toasted before the status is inspected, so it
						// appears whether or not the change succeeded.
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getBaseContext(),return_info);
						if(isweihu){
							String return_status=jsonObject.getString("success");
							// Any success value other than "false", ignoring case, counts as
							// success, for example "true" or "TRUE".
							if(!"false".equalsIgnoreCase(return_status)){
								Intent t = new Intent(AlterPwdActivity.this,LoginActivity.class);
								// NEW_TASK together with CLEAR_TASK clears the existing task, so
								// back navigation cannot return to this or earlier screens.
								t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(t);
								finish();
								SharedPreferences sp = getSharedPreferences(
										"myuser", MODE_PRIVATE);
								String strUsrCode = sp.getString("my_user_code", "");
								SharedPreferences.Editor editor = sp.edit();
								// clear removes every stored value, and then the code read just
								// before is put back under last_user_code, so a code "A01"
								// survives only under that key.
								editor.clear();
								editor.putString("last_user_code", strUsrCode);
								editor.commit();
							}
						}else{
							String return_status=jsonObject.getString("result");
							// On this path only an exact match with the result code 10000001
							// counts as success; any other value leaves the screen open after the
							// toast.
							if("10000001".equalsIgnoreCase(return_status)){
								Intent t = new Intent(AlterPwdActivity.this,LoginActivity.class);
								t.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(t);
								finish();
								SharedPreferences sp = getSharedPreferences(
										"myuser", MODE_PRIVATE);
								String strUsrCode = sp.getString("my_user_code", "");
								SharedPreferences.Editor editor = sp.edit();
								editor.clear();
								editor.putString("last_user_code", strUsrCode);
								editor.commit();
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		});

	}

	@Override
	protected void onDestroy(){
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	/**
	 * Accepts 8 to 20 ASCII letters and digits that are neither all digits nor all letters, so
	 * "abcd1234" passes while "12345678" and "abcdefgh" fail. The pattern is compiled again on
	 * every call.
	 */
	public static Boolean CheckPsw(String str) {
		// 要验证的正则表达式
		String regEx = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,20}$";
		// 编译正则表达式
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(str);
		// 用于判断传入的字符串是否与正则表达式相匹配
		boolean rs = matcher.matches();
		return rs;
	}
}
