/*
 * Shows the current user's outside sign-in records for a chosen day, with a live clock and a
 * button to start a new sign-in. Views and the progress dialog are built first, then user identity
 * is read from preferences and the first list request is sent. Every reload goes through
 * getListData, which clears the shared list and refills it from the server reply. The adapter
 * holds the same list, so changes show after notifyDataSetChanged. The date picker and the return
 * from the sign-in screen both reload using the stored dateTime.
 */
package cn.nj.suberbtechoa.outsidesign.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.OutSideListBean;
import cn.nj.suberbtechoa.outsidesign.ConfirmOutSideSignActicity;
import cn.nj.suberbtechoa.outsidesign.adapter.OutSideListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.DateWindow;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutSideSignFragment extends Fragment implements View.OnClickListener{
	/**
	 * Allows one token-exchange retry per failed request chain; it is reset on any success and on
	 * any failure that is not retried.
	 */
	private boolean listRetried = false;

	private View layout;
	private LinearLayout backLayout,rightLayout;
	private ListView locationList;
	private List<OutSideListBean> osb;
	private OutSideListAdapter mAdapter;
	private Dialog progressDialog;
	private TextView datetxt,tv_time;
	private DateWindow dateWin;
	private RelativeLayout layout_submit;
	private TimeChangeReceiver timeChangeReceiver;
	private IntentFilter intentFilter;
	private EnterpriceInfo info;
	private String strDptName,strUserName,strDptId;
	private String employeeId;
	private String strEnterpriseId;
	/**
	 * curDate is the display form with Chinese date units; dateTime is the yyyy-MM-dd form sent to
	 * the server and reused by every reload.
	 */
	private String curDate,dateTime;
	/**
	 * Paging values are never changed here, so each request asks for the single page that start
	 * "0" and limit "100" describe.
	 */
	private String start = "0";
	private String limit = "100";
	private String func_lev;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.outside_sign_f, container,false);
		// initView must run first: initData writes to datetxt, and its getListData call shows
		// progressDialog, which are both created in initView.
		initView();
		initData();
		return layout;
	}

	private void initView() {
		func_lev = MainFragment.getModuleFunLev(getActivity(), "01", "0105");
		osb = new ArrayList<OutSideListBean>();
	    progressDialog = new Dialog(getActivity(),R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		backLayout = (LinearLayout) layout.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		rightLayout = (LinearLayout) layout.findViewById(R.id.right_layout);
		rightLayout.setOnClickListener(this);
		locationList = (ListView) layout.findViewById(R.id.location_list);
		mAdapter = new OutSideListAdapter(getActivity(), osb);
		locationList.setAdapter(mAdapter);
		datetxt = (TextView) layout.findViewById(R.id.date_txt);
		layout_submit = (RelativeLayout) layout
				.findViewById(R.id.btn_check_in_out);
		layout_submit.setOnClickListener(this);
		tv_time = (TextView)layout.findViewById(R.id.tv_time);
		tv_time.setText(new CalendarUtil().getNowTime("HH:mm"));
		// The picker's callback reloads the list for the picked day and updates the header text.
		dateWin = new DateWindow(getActivity(),null);
		dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
					@Override
					public void onDatePicked(String dateString) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日");
						try {
							Date date = sdf.parse(dateString);
							String d = sdf2.format(date);
							datetxt.setText(d+"  "+CalendarUtil.getWeekDay(dateString,"yyyy-MM-dd"));
							// Formatting the parsed value again normalizes the picked string
							// before it is kept in dateTime, so later reloads send the same day.
							dateTime = sdf.format(sdf.parse(dateString));
							getListData(start, limit, dateTime, strUserName, employeeId, strEnterpriseId, strDptId);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				});

	}

	private void initData() {
		// Identity values default to empty strings, so a missing preference still sends the key
		// with an empty value.
		SharedPreferences sp = getActivity().getSharedPreferences(
				"myuser", Activity.MODE_PRIVATE);
		strDptName = sp.getString("my_employee_dept_name", "");
		strUserName = sp.getString("my_employee_name","");
		strDptId = sp.getString("my_employee_dept_id", "");
		employeeId = sp.getString("my_user_id", "");
		strEnterpriseId = sp.getString("my_enterprise_id", "");	
		curDate = new CalendarUtil().getNowTime("yyyy年MM月dd日");
		// getWeekDay is given the same pattern the string was built with, so it can parse the date
		// back.
		datetxt.setText(curDate+"  "+CalendarUtil.getWeekDay(curDate,"yyyy年MM月dd日"));
		intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		timeChangeReceiver = new TimeChangeReceiver();
		// Registered here and unregistered in onDestroy; the pair keeps the receiver from
		// outliving the fragment.
		getActivity().registerReceiver(timeChangeReceiver, intentFilter);
		dateTime = new CalendarUtil().getNowTime("yyyy-MM-dd");
		getListData(start, limit, dateTime, strUserName, employeeId, strEnterpriseId, strDptId);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Uses the hosting activity, the same Context the receiver was registered on.
		getActivity().unregisterReceiver(timeChangeReceiver);
	}

	/**
	 * Refreshes the clock text once a minute on the system time-tick broadcast; other actions are
	 * ignored.
	 */
	class TimeChangeReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
			case Intent.ACTION_TIME_TICK:
				tv_time.setText(new CalendarUtil().getNowTime("HH:mm"));	
				break;

			default:
				break;
			}
		}
		
	}
	
	private void getListData(String start,String limit,String date,String employeeName,
			String employeeId,String enterpriseId,String deptId){
		// Dismissed in both callbacks, so the dialog covers the request until the reply arrives.
		progressDialog.show();
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH
		+ "/phone/SysGoOutSignIn/selectSysGoOutSignIn.action";
		RequestParams params = new RequestParams();
		params.put("start", start);
		params.put("limit", limit);
		params.put("date", date);
		params.put("employeeName", employeeName);
		params.put("employeeId", employeeId);
		params.put("enterpriseId", enterpriseId);
		params.put("deptId", deptId);
		client.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				listRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null
							&& progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// The reply body is parsed as JSON with keys result, message and root.
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject= new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only this result code is treated as data; any other code shows the
						// server message as a toast and leaves the list as it was.
						if(return_status.equalsIgnoreCase("10000001")) {
							JSONArray array = jsonObject.getJSONArray("root");
							if(osb!=null){
								// The list is cleared before parsing, so a day with no records
								// shows an empty list, not the previous day's rows.
								osb.clear();
							}
							if(array.length()>0){
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);
									OutSideListBean bean = new OutSideListBean();
									bean.setEmployeeId(obj.getString("employeeId"));
									// remark is optional; employeeId, signInArea, signInTime,
									// employeeName and signInFile are required, and a missing one
									// throws JSONException, which is caught and logged.
									if(obj.has("remark")){
										bean.setRemark(obj.getString("remark"));
									}
									bean.setSignInArea(obj.getString("signInArea"));
									bean.setSignInTime(obj.getString("signInTime"));
									bean.setEmployeeName(obj.getString("employeeName"));
									// signInFile is an array of picture path strings, copied in
									// order into the bean.
									JSONArray picArray = obj.getJSONArray("signInFile");
									List<String> pic = new ArrayList<String>();
									for (int j = 0; j < picArray.length(); j++) {
										String picPath = picArray.getString(j);
										pic.add(picPath);
									}
									bean.setSignInFile(pic);
									osb.add(bean);
								}
								if(mAdapter!=null){
									mAdapter.notifyDataSetChanged();
								}
								// Scrolls back to the first record after a reload.
								locationList.setSelection(0);
							}else{
								if(mAdapter!=null){
									mAdapter.notifyDataSetChanged();
								}
							}
						}else{
							ToastUtils.showToast(getActivity(), return_info);
						}
					}catch (JSONException e) {
							e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// 401: exchange the token, then repeat the same request once. The user fields hold
				// the same values every caller passes.
				if (statusCode == 401 && !listRetried) {
					listRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// Passes the request's own start, limit and date, so the retry asks for the
					// same page and day.
					getListData(start, limit, date, strUserName, employeeId, strEnterpriseId, strDptId);
				} else {
					listRetried = false;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_layout:
			getActivity().finish();
			break;
		case R.id.right_layout:
			dateWin.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btn_check_in_out:
			// Request code 100 ties the sign-in screen's return to the reload in onActivityResult.
			Intent intent = new Intent(getActivity(),ConfirmOutSideSignActicity.class);
			startActivityForResult(intent,100);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for any result code, including a cancelled sign-in, so the list is refreshed
		// whenever that screen closes.
		if(requestCode==100){
			getListData(start, limit, dateTime, strUserName, employeeId, strEnterpriseId, strDptId);
		}
	}
	
	

}
