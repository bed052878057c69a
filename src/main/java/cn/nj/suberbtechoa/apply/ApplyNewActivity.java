/*
 * Opens one apply form chosen by the "title" extra. It reads the signed-in user's fields from the
 * "myuser" preferences and asks the server whether a workflow exists for that apply type. It then
 * places the matching form fragment, passing those fields and the server's answer as arguments.
 * The form is shown only from onSuccess after a 200 reply with parseable JSON, so until then the
 * frame stays empty. A 401 failure triggers one token exchange and one repeat of the query for the
 * life of the activity; other failures show a toast.
 */
package cn.nj.suberbtechoa.apply;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.fragment.Buka_F;
import cn.nj.suberbtechoa.apply.fragment.Chuchai_F;
import cn.nj.suberbtechoa.apply.fragment.Jiaban_F;
import cn.nj.suberbtechoa.apply.fragment.Other_F;
import cn.nj.suberbtechoa.apply.fragment.QingJia_F;
import cn.nj.suberbtechoa.apply.fragment.Waichu_F;
import cn.nj.suberbtechoa.apply.fragment.Yinzhang_F;
import cn.nj.suberbtechoa.main.fragment.FragmentActivityUtil;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyNewActivity extends FragmentActivity {
	private QingJia_F qingjia_f; // 请假
	private Jiaban_F jiaban_f; // 加班
	private Chuchai_F chuchai_f; // 出差
	private Waichu_F waichu_f; // 外出
	private Other_F other_f; // 其它
	private Yinzhang_F yinzhang_F; // 印章
	private Buka_F buka_F; // 补卡
	
	/**
	 * Registered in initView and unregistered in onDestroy; the two calls must stay paired,
	 * because unregistering a receiver that was never registered throws.
	 */
	NetReceiver mReceiver = new NetReceiver();// 网络状态监听广播
	 IntentFilter mFilter = new IntentFilter();// 网络状态
	/**
	 * Set on the first 401 and never reset, so a second 401 from the repeated query ends in the
	 * failure toast instead of another retry.
	 */
	private boolean mTokenRetried = false;// 已因 401 重试过一次
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_apply_new);
		// Publishes this instance in a static slot; onDestroy clears it only while it still points
		// here.
		FragmentActivityUtil.activity = this;
		initView();
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// This action string is the system connectivity-change broadcast, so mReceiver hears
		// network up and down events.
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, mFilter);//注册网络状态监听广播
		// Missing user fields are read as empty strings and passed on unchanged to the request and
		// the fragment arguments.
		SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
		String strPson = sp.getString("my_employee_name", "");
		String strPsonCode = sp.getString("my_user_code", "");
		String strDept = sp.getString("my_depment_name", "");
		String user_id = sp.getString("my_user_id", "");
		String strTitle = getIntent().getStringExtra("title"); //申请名称(如：外出申请……)
		// Fragment creation waits on this request's reply.
		findStatusOfWorkFlow(strTitle, strPson, strPsonCode, strDept, user_id);
		
	}

	/**
	 * Picks the fragment by case-insensitive match on the title; a title matching none of the
	 * seven branches commits an empty transaction and leaves the frame blank. Each fragment is
	 * created once per activity and reused, but it gets a fresh argument bundle on every call.
	 * Only the 请假, 出差 and 外出 branches put "user_id" in the bundle.
	 */
	private void InitFragment(String strTitle, String strPson, String strPsonCode, String strDept, String user_id, Boolean isWorkFlow) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		/**
		 * 请假申请
		 */
		if (strTitle.equalsIgnoreCase("请假申请")) {
			if (qingjia_f == null) {
				qingjia_f = new QingJia_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putString("user_id", user_id);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			qingjia_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, qingjia_f);

		}
		/**
		 * 加班申请
		 */
		else if (strTitle.equalsIgnoreCase("加班申请")) {
			if (jiaban_f == null) {
				jiaban_f = new Jiaban_F();
			}

			Bundle bundle = new Bundle();
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			jiaban_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, jiaban_f);
		} else if (strTitle.equalsIgnoreCase("出差申请")) {
			if (chuchai_f == null) {
				chuchai_f = new Chuchai_F();
			}

			Bundle bundle = new Bundle();
			bundle.putString("user_id", user_id);
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			chuchai_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, chuchai_f);
		} else if (strTitle.equalsIgnoreCase("外出申请")) {
			if (waichu_f == null) {
				waichu_f = new Waichu_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("user_id", user_id);
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			waichu_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, waichu_f);
		} else if (strTitle.equalsIgnoreCase("其它申请")) {
			if (other_f == null) {
				other_f = new Other_F();
			}

			Bundle bundle = new Bundle();
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			other_f.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, other_f);
		} else if (strTitle.equalsIgnoreCase("印章申请")) {
			if (yinzhang_F == null) {
				yinzhang_F = new Yinzhang_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			yinzhang_F.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, yinzhang_F);
		} else if (strTitle.equalsIgnoreCase("补卡申请")) {
			if (buka_F == null) {
				buka_F = new Buka_F();
			}
			Bundle bundle = new Bundle();
			bundle.putString("person", strPson);
			bundle.putString("person_code", strPsonCode);
			bundle.putString("deptment", strDept);
			bundle.putBoolean("isWorkFlow", isWorkFlow);
			buka_F.setArguments(bundle);
			transaction.replace(R.id.main_frame_layout, buka_F);
		} 

		transaction.commit();
		
		
		
	}

	/**
	 * Turns the apply name into a type code and posts it with the enterprise id; the reply's
	 * "success" flag becomes the form's isWorkFlow argument. The arguments are final so the 401
	 * branch can call this method again with the same values.
	 */
	private void findStatusOfWorkFlow(final String strTitle, final String strPson, final String strPsonCode, final String strDept, final String user_id) {
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/findStatusOfWorkFlow.action";
		RequestParams params = new RequestParams();
		String shenqingCode = Dictionary.getShenQingCodeByName(strTitle);// 根据申请类型的名称获取申请名称的代码
		params.put("applyType",shenqingCode);// 申请类型
		SharedPreferences sp = getSharedPreferences("myuser",MODE_PRIVATE);
		// Sent as an empty string when the preference is absent.
		String enterpriseId=sp.getString("my_enterprise_id", "");
		params.put("enterpriseId",enterpriseId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// token 失效时换取新 token 后重新查询
				if(statusCode == 401 && !mTokenRetried){
					mTokenRetried = true;
					AsyncHttpUtils.ExchangeToken(ApplyNewActivity.this);
					// Retries once with the same arguments after the token exchange; a further 401
					// is not retried.
					findStatusOfWorkFlow(strTitle, strPson, strPsonCode, strDept, user_id);
				} else {
					ToastUtils.showToast(ApplyNewActivity.this, "网络请求失败，请稍后重试");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Success callbacks with any other status code fall through silently, so no form
				// is shown.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// A missing or non-boolean "success" counts as false, so isWorkFlow is
						// false rather than an error being raised.
						Boolean success = jsonObject.optBoolean("success", false);
						// The value is unused, but getString throws JSONException when "message"
						// is absent. That skips both InitFragment calls below and leaves the frame
						// empty.
						jsonObject.getString("message");
						if(success){
							InitFragment(strTitle, strPson, strPsonCode, strDept, user_id,true);
						}
						else{
							InitFragment(strTitle, strPson, strPsonCode, strDept, user_id,false);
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
	
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(mReceiver);// 注销广播
		// Keeps a newer activity that has since replaced the static reference from being cleared.
		if (FragmentActivityUtil.activity == this) {
			FragmentActivityUtil.activity = null;
		}
		super.onDestroy();
	}
}
