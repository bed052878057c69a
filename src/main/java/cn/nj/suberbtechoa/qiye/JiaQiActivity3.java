/*
 * Lets a user view and save the day count and remark for one of four day-based leave kinds, picked
 * by the "type" extra. onCreate maps the type to an allowed day range, a screen title and the
 * leave name sent to the server. It then calls getInfo, which prefills the two fields from the
 * server. Pressing the OK area checks the input and calls submit, which posts the values and
 * closes the screen when the server returns the success code. On a 401, each request exchanges the
 * token and resends once, and each request has its own retry flag.
 */
package cn.nj.suberbtechoa.qiye;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyEditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 假期设置（按天数）：婚假、丧假、产假、陪产假
 */
public class JiaQiActivity3 extends Activity implements OnClickListener {
	private RelativeLayout rll_ok;
	private MyEditText et_checkin_beizhu;
	private EditText et_shichang;
	private String strUserId, gUsrCode;
	private String type; // 1-婚假 2-丧假 3-产假 4-陪产假
	/**
	 * Inclusive bounds on the day count that onClick accepts. If the type matches none of the four
	 * cases, both stay 0, so only "0" passes.
	 */
	private int begin = 0;
	private int end = 0;
	private TextView txt_title;
	/**
	 * Sent as leave_name to both endpoints. It stays null when the type extra is missing or is not
	 * 1 to 4.
	 */
	private String strType;
	/**
	 * Set while a 401 resend of submit is pending, so that a second 401 in a row does not resend
	 * again. Any success clears it, as does a failure that is not retried. getInfoRetried plays
	 * the same part for getInfo.
	 */
	private boolean submitRetried = false;
	private boolean getInfoRetried = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jiaqi3);

		// Null when the extra is absent. The comparisons below put the constant first, so a null
		// type falls through every branch without throwing.
		type = getIntent().getStringExtra("type");

		// 设置返回按钮
		ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The id stored here is sent as EMP_ID in both requests. It defaults to an empty string
		// when no user is stored.
		SharedPreferences sp = getSharedPreferences("myuser", MODE_PRIVATE);
		String strUsrCode = sp.getString("my_user_code", "");
		strUserId = sp.getString("my_user_id", "");
		gUsrCode = strUsrCode;
		txt_title = (TextView) findViewById(R.id.txt_title);
		et_shichang = (EditText) findViewById(R.id.et_shichang);
		et_checkin_beizhu = (MyEditText) findViewById(R.id.et_checkin_beizhu);
		rll_ok = (RelativeLayout) findViewById(R.id.rll_ok);
		rll_ok.setOnClickListener(this);

		// 婚
		if ("1".equals(type)) {
			begin = 0;
			end = 60;
			txt_title.setText("婚假管理");
			strType = "婚假";
		}
		// 丧
		else if ("2".equals(type)) {
			begin = 0;
			end = 60;
			txt_title.setText("丧假管理");
			strType = "丧假";
		}
		// 产
		else if ("3".equals(type)) {
			begin = 0;
			end = 250;
			txt_title.setText("产假管理");
			strType = "产假";
		}
		// 陪产
		else if ("4".equals(type)) {
			begin = 0;
			end = 100;
			txt_title.setText("陪产假管理");
			strType = "陪产假";
		}

		// Runs only after strType is set, because the leave name selects which record the server
		// returns. The reply fills the fields later, when it arrives.
		getInfo(strUserId, strType);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_ok:
			String shiChang = et_shichang.getText().toString().trim();
			String beiZhu = et_checkin_beizhu.getText().toString().trim();

			// 数据校验
			if ("".equals(shiChang) && "".equals(beiZhu)) {
				ToastUtils.showToast(this, "请输入信息！");
			} else {
				// The day count is checked only when one is given, so a remark with no days is
				// still sent. Example for type 3 (0 to 250): "300" fails the range check and "abc"
				// fails parsing, and both show "超出[0-250]".
				if (!"".equals(shiChang)) {
					int sc;
					try {
						sc = Integer.parseInt(shiChang);
					} catch (NumberFormatException e) {
						ToastUtils.showToast(this, "超出[" + begin + "-" + end + "]");
						return;
					}
					if (sc < begin || sc > end) {
						ToastUtils.showToast(this, "超出[" + begin + "-" + end + "]");
						return;
					}
				}
				
				submit(strUserId, shiChang, strType, beiZhu);
			}

			break;
		}
	}

	/**
	 * 提交设置
	 * @param parmUserId
	 * @param parmDays
	 * @param parmName
	 * @param parmRemark
	 */
	public void submit(final String parmUserId,final String parmDays,final String parmName, final String parmRemark) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/saveEntLeaveSet.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("leave_name", parmName);
		// Empty values are left out of the request instead of being sent as empty strings. This
		// matches the blank day count that onClick lets through.
		if (!"".equals(parmDays)) {
			params.put("days", parmDays);
		}
		if (!"".equals(parmRemark)) {
			params.put("remark", parmRemark);
		}
		client.post(url, params, new AsyncHttpResponseHandler() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Only 401 is retried: the token is exchanged first, then the same arguments are
				// sent again, once. A second 401 in a row is not resent, and other failures are
				// only logged.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					// Token 过期，重新获取后再次请求
					AsyncHttpUtils.ExchangeToken(JiaQiActivity3.this);
					submit(parmUserId,parmDays,parmName, parmRemark);
				} else {
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Cleared on any success so that a later 401 can be retried again.
				submitRetried = false;
				// A success callback with a code other than 200 gives the user no feedback.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");
						// 10000001 is the success code. Any other result leaves the screen open
						// and shows the server message.
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(JiaQiActivity3.this, "保存成功！");
							finish();
						} else {
							ToastUtils.showToast(JiaQiActivity3.this, message);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						ToastUtils.showToast(JiaQiActivity3.this, "保存失败！");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 查询信息
	 * @param parmUserId
	 * @param parmName
	 */
	public void getInfo(final String parmUserId,final String parmName) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/entLeaveDetail.action";
		RequestParams params = new RequestParams();
		params.put("EMP_ID", parmUserId);
		params.put("leave_name", parmName);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@SuppressWarnings("deprecation")
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Uses the same resend-once rule as submit, but with its own flag, so a retry in
				// one request does not block a retry in the other.
				if (statusCode == 401 && !getInfoRetried) {
					getInfoRetried = true;
					// Token 过期，重新获取后再次请求
					AsyncHttpUtils.ExchangeToken(JiaQiActivity3.this);
					getInfo(parmUserId, parmName);
				} else {
					getInfoRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				getInfoRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String message = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// optJSONObject returns null when "root" is absent. The
							// NullPointerException from the next line is then caught by the
							// generic handler below, and the fields are left unchanged.
							JSONObject rootObject = jsonObject.optJSONObject("root");
							String leave_name = rootObject.optString("leave_name");
							String ent_id = rootObject.optString("ent_id");
							String leave_hours = rootObject.optString("leave_hours");
							String remark = rootObject.optString("remark");
							String leave_days = rootObject.optString("leave_days");
							String leave_mins = rootObject.optString("leave_mins");
							String createTime = rootObject.optString("createTime");
							String update_time = rootObject.optString("update_time");
							String pkId = rootObject.optString("pkId");
							
							// Only the day count and remark are copied into the form. A result
							// other than the success code leaves whatever the user has typed.
							et_shichang.setText(leave_days);
							et_checkin_beizhu.setText(remark);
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
