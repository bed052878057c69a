/*
 * Shows a completion screen with a 60-second on-screen countdown and, when opened in add mode,
 * submits the camera details carried in the "item" map to the server. onCreate reads the
 * enterprise and user ids from the "myuser" preferences and the intent extras. init then wires the
 * clicks, builds the progress dialog and starts a background thread that posts one message per
 * second to the handler, which is the only code that writes the label. Tapping submit calls
 * submitData, whose callbacks dismiss the dialog, exchange the token and resend once on a 401, and
 * on an empty validateResult finish with result code 10.
 */
package cn.nj.suberbtechoa.camera;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完成页
 *
 */
public class OptionLineFinish extends Activity implements View.OnClickListener{

	/**
	 * Read from the "myuser" preferences in onCreate; if nothing was stored it is an empty string,
	 * and it is sent to the server as it is.
	 */
	private String gEnterpriseId;
	private String userId;
	private ImageView imgBack;

	/**
	 * Intent extra "item": on submit, the value under "xlh" becomes deviceSerial, "name" becomes
	 * setName, "yzm" becomes validateCode and "xh" becomes cameraType.
	 */
	private Map<String, String> map;
	
	private boolean isAdd;
	private RelativeLayout rll_submit;
	private TextView tv_wait;
	private Thread countdownThread;
	/**
	 * Reset on every submit tap, so each tap allows at most one token exchange and resend after a
	 * 401.
	 */
	private boolean tokenRetried;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_line_finish);
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		gEnterpriseId = sp.getString("my_enterprise_id", "");
		userId = sp.getString("my_user_id", "");
		map = (Map<String, String>) getIntent().getSerializableExtra("item");
		isAdd = getIntent().getBooleanExtra("isAdd", false);
		init();
	}

	private void init() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		tv_wait = (TextView) findViewById(R.id.tv_wait);
		rll_submit = (RelativeLayout) findViewById(R.id.rll_submit);
		// The submit area gets a listener only in add mode; otherwise tapping it does nothing.
		if(isAdd){
			rll_submit.setOnClickListener(this);
		}

		// 初始化对话框
		progressDialog = new Dialog(OptionLineFinish.this,
				R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow()
				.setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog
				.findViewById(R.id.id_tv_loadingmsg);
		msg.setText("努力提交中");
		
		// Counts 60 down to 0 with one message per second, so the label reaches the prompt after
		// about 60 seconds. An interrupt from onDestroy wakes the sleep and the return ends the
		// thread early.
		countdownThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				//60秒倒计时
				for(int i=60;i>=0;i--){
					try {
						Message message = Message.obtain();
						message.what=i;
						handler.sendMessage(message);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		countdownThread.start();
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can update tv_wait even though the messages come from the countdown thread.
	 * msg.what is the number of seconds left: 42 shows "网络连接中，请等待42s...", and 0 switches to the
	 * prompt.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			String text="";
			if(msg.what==0){
				text="请尝试添加设备";
			}else{
				text= "网络连接中，请等待" + String.valueOf(msg.what) + "s...";
			}
			tv_wait.setText(text);
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.rll_submit:
			if(isAdd){
				//传递参数
				progressDialog.show();
				String deviceSerial = map.get("xlh");
				String name = map.get("name");
				String phone = map.get("phone");
				String yzm = map.get("yzm");
				String type = map.get("xh");
				tokenRetried = false;
				submitData(deviceSerial, name, phone, yzm,type);
			}else{
				setResult(10);
				finish();
			}
			break;
		default:
			break;
		}
	}

	
	private Dialog progressDialog;

	/**
	 * 界面销毁
	 */
	@Override
	protected void onDestroy() {
		if (countdownThread != null) {
			// Stops the countdown thread, and removeCallbacksAndMessages drops any queued ticks so
			// that none reach tv_wait after destruction.
			countdownThread.interrupt();
		}
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	/**
	 * 提交设备信息
	 */
	private void submitData(final String pDeviceSerial, final String name,
			final String phone, final String pValidateCode, final String pType) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH
				+ "/phone/saveSysEyeCamera.action";

		RequestParams params = new RequestParams();
		params.put("enterprisePkId", gEnterpriseId);
		params.put("deviceSerial", pDeviceSerial);
		params.put("userPkId", userId);
		params.put("setName", name);
		params.put("validateCode", pValidateCode);
		// cameraType is left out of the request when the type is an empty string.
		if(!"".equals(pType)){
			params.put("cameraType", pType);
		}

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// On 401 the token is exchanged and the same arguments are re-sent once; the dialog has
				// already been dismissed, so the retry runs without it.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(OptionLineFinish.this);
					submitData(pDeviceSerial,name, phone, pValidateCode, pType);
				} else if (statusCode == 401) {
					ToastUtils.showToast(OptionLineFinish.this, "提交失败，请重试");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				// 数据操作操作
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject json = new JSONObject(retData);
						// An empty validateResult means the record was saved; any other text is
						// treated as the server's message and shown as a toast. A missing key
						// throws JSONException, which is only logged.
						String return_status = json.getString("validateResult");
						if("".equalsIgnoreCase(return_status)){
							ToastUtils.showToast(OptionLineFinish.this, "保存成功！");
							setResult(10);
							finish();
						}else{
							ToastUtils.showToast(OptionLineFinish.this, return_status);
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
}
