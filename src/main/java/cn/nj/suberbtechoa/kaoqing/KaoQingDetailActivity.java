/*
 * Shows one person's check-in and check-out record for a single day and lets the remark on either
 * one be edited and sent back. initView reads the user code and date from the launching Intent,
 * binds the views and calls InitData. InitData posts the code and date and fills the texts and
 * remark fields from the attentMap reply, keeping the two attendance ids in gCheckInID and
 * gCheckOutID. onClick later passes one of those ids and the typed remark to SubmitCheck, so a
 * save only carries a server id after a load has succeeded. A connectivity broadcast receiver is
 * registered during view setup and unregistered in onDestroy.
 */
package cn.nj.suberbtechoa.kaoqing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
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
import cn.nj.suberbtechoa.utils.NetReceiver;
import cn.nj.suberbtechoa.utils.ToastUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class KaoQingDetailActivity extends Activity implements OnClickListener{
	
	TextView txtDept;
	TextView txtName;
	TextView txtDate;
	TextView txtCheckInTime;
	TextView txtCheckOutTime;
	RelativeLayout rllCheckInBeizhu;
	EditText  etCheckInBeizhu;
	RelativeLayout rllCheckOutBeizhu;
	EditText  etCheckOutBeizhu;
	RelativeLayout rllInOK;
	RelativeLayout rllOutOK;
	
	/**
	 * Attendance ids stored by the last successful load, null before that, and sent as attendId by
	 * SubmitCheck.
	 */
	String gCheckInID;
	String gCheckOutID;
	
	/**
	 * One-shot guards that allow a 401 at most one token exchange and resend; mSubmitRetried is
	 * cleared on each button press, while mLoadRetried is only ever set in this class.
	 */
	private boolean mLoadRetried;
	private boolean mSubmitRetried;
	
	/**
	 * Registered in initView and unregistered in onDestroy; the two calls must stay paired,
	 * because unregisterReceiver throws for a receiver that is not registered.
	 */
	NetReceiver mReceiver = new NetReceiver();
	IntentFilter mFilter = new IntentFilter(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since requesting a window feature after content has
		// been added throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_kaoqing_detail);
		
		initView();
	}
	
	private void initView()
	{
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		 registerReceiver(mReceiver, mFilter);
		 
		Intent it = getIntent();
		// Either extra may be null if the caller left it out; both go into the request unchanged.
		final String strUsrCode = it.getStringExtra("cur_user_code");
		final String strCurDate = it.getStringExtra("cur_date");
		
		//返回
		 ImageView img_back = (ImageView) findViewById(R.id.imgBack);
		 img_back.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		 
		 //text
		txtDept = (TextView) findViewById(R.id.tv_depmnt_name);
		txtName = (TextView) findViewById(R.id.tv_psn_name);
		txtDate = (TextView) findViewById(R.id.tv_date);
		txtCheckInTime = (TextView) findViewById(R.id.tv_checkin_time);
		txtCheckOutTime = (TextView) findViewById(R.id.tv_checkout_time);
		rllCheckInBeizhu = (RelativeLayout) findViewById(R.id.rll_checkin_beizhu);
		etCheckInBeizhu = (EditText) findViewById(R.id.et_checkin_beizhu);
		rllCheckOutBeizhu = (RelativeLayout) findViewById(R.id.rll_checkout_beizhu);
		etCheckOutBeizhu = (EditText) findViewById(R.id.et_checkout_beizhu);
		rllInOK = (RelativeLayout) findViewById(R.id.rll_in_ok);
		// Both confirm rows share this activity's onClick, which tells them apart by view id.
		rllInOK.setOnClickListener(this);
		rllOutOK = (RelativeLayout) findViewById(R.id.rll_out_ok);
		rllOutOK.setOnClickListener(this);
		
		 //加载数据
		 InitData(strUsrCode,strCurDate);
	}
	
	private void InitData(final String parmUsrName,final String parmCurDate)
	{
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/getDayAttendByCode.action";

		RequestParams params = new RequestParams();
		params.put("code",parmUsrName);
		params.put("date",parmCurDate);
		// The loopj handler delivers its callbacks on the thread that created it, here the main
		// thread, so they may update views directly; the views are bound in initView before this
		// call.
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is sent again with
				// the same arguments. Any other failure is only logged.
				if (statusCode == 401 && !mLoadRetried) {
					mLoadRetried = true;
					AsyncHttpUtils.ExchangeToken(KaoQingDetailActivity.this);
					// The repeat call builds a new handler, but mLoadRetried is already true, so a
					// second 401 only logs.
					InitData(parmUsrName,parmCurDate);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Only HTTP 200 is parsed; any other success status leaves the screen as it was.
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when result or message is missing, which
						// lands in the catch below and leaves the views unchanged; the message
						// value is read but not used.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						
						if(return_status.equalsIgnoreCase("10000001"))//操作成功
						{
							
							 // If attentMap is absent, jsonObj is null and the first optString
							 // throws; the generic catch below takes it, and nothing is shown.
							 JSONObject jsonObj = jsonObject.optJSONObject("attentMap");
				
							 String strDept = jsonObj.optString("deptName");
							 String strUsrName = jsonObj.optString("name");
							 String strDate = jsonObj.optString("date");
							 String strCheckInTime =  jsonObj.optString("onTime");
							 String strCheckOutTime = jsonObj.optString("offTime");
							 String strCheckInBeizhu =  jsonObj.optString("onRemark");
							 String strCheckOutBeizhu =  jsonObj.optString("offRemark");
							 gCheckInID = jsonObj.optString("onAttendId");
							 gCheckOutID = jsonObj.optString("offAttendId");
							 
							 //赋值
							txtDept.setText(strDept);
							txtName.setText(strUsrName);
							txtDate.setText(strDate);
							txtCheckInTime.setText(strCheckInTime);
							txtCheckOutTime.setText(strCheckOutTime);
							// A JSON null remark comes out of optString as the text "null", so it
							// is shown as an empty field.
							if(strCheckInBeizhu.equalsIgnoreCase("null"))
							{
								etCheckInBeizhu.setText("");
							}
							else
							{
								etCheckInBeizhu.setText(strCheckInBeizhu);
							}
							
							if(strCheckOutBeizhu.equalsIgnoreCase("null"))
							{
								etCheckOutBeizhu.setText("");
							}
							else
							{
								etCheckOutBeizhu.setText(strCheckOutBeizhu);
							}
							
							//控制是否显示
							if(strCheckInTime.equalsIgnoreCase(""))
							{
								rllInOK.setVisibility(View.GONE);
								rllCheckInBeizhu.setVisibility(View.GONE);
							}
							else
							{
								rllInOK.setVisibility(View.VISIBLE);
								rllCheckInBeizhu.setVisibility(View.VISIBLE);
							}
							
							if(strCheckOutTime.equalsIgnoreCase(""))
							{
								rllOutOK.setVisibility(View.GONE);
								rllCheckOutBeizhu.setVisibility(View.GONE);
							}
							else
							{
								rllOutOK.setVisibility(View.VISIBLE);
								rllCheckOutBeizhu.setVisibility(View.VISIBLE);
							}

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
	public void onClick(View v) {
		// Cleared here so that each press gets its own single 401 retry.
		mSubmitRetried = false;
		switch (v.getId()) {
		case R.id.rll_in_ok://签到按钮
			String strCheckIn = etCheckInBeizhu.getText().toString();
			// An empty remark is refused locally with a toast and no request is sent; text made
			// only of spaces is not empty and is sent as typed.
			if(strCheckIn.equalsIgnoreCase(""))
			{
				ToastUtils.showToast(getBaseContext(), "签到备注不能为空！");
			}
			else
			{
				// The id is whatever the last load stored, so it is null if no load has succeeded
				// yet.
				SubmitCheck(gCheckInID,strCheckIn);
			}
			break;
		case R.id.rll_out_ok://签退按钮
			String strCheckOut = etCheckOutBeizhu.getText().toString();
			if(strCheckOut.equalsIgnoreCase(""))
			{
				ToastUtils.showToast(getBaseContext(), "签退备注不能为空！");
			}
			else
			{
				SubmitCheck(gCheckOutID,strCheckOut);
			}
			
			break;
		default:
			break;
		}
		
	}
	
	private void SubmitCheck(final String parmId,final String parmRemark)
	{
		AsyncHttpUtils client = new AsyncHttpUtils(this);
		String url = ContentLink.URL_PATH + "/phone/updateDayAttendByCode.action";

		RequestParams params = new RequestParams();
		params.put("attendId",parmId);
		params.put("remark",parmRemark);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same single-retry pattern as the load: one token exchange, then the identical
				// submission.
				if (statusCode == 401 && !mSubmitRetried) {
					mSubmitRetried = true;
					AsyncHttpUtils.ExchangeToken(KaoQingDetailActivity.this);
					SubmitCheck(parmId,parmRemark);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The server's message is shown whatever the result code, and only the
						// success code closes this screen and returns to the caller.
						ToastUtils.showToast(getBaseContext(), return_info);
						if(return_status.equalsIgnoreCase("10000001"))//操作成功
						{
							finish();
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
	protected void onDestroy() 
	{
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

}
