/*
 * Shows the outside sign-in records for one day, filtered by employee or department according to a
 * permission level. On creation, it reads the user's department, name, id and enterprise id from
 * the "myuser" preferences. It then clears some of these filters depending on func_lev, keeps the
 * resulting values as the "All" set, and requests records for the current day. Picking a date,
 * returning from the people chooser, and a 401 retry all call getListData again. That method posts
 * the filters and, on result code 10000001, refills the shared osb list shown by the adapter.
 * initView must run before initData, because initData uses func_lev, right_layout and
 * dateChoseTxt.
 */
package cn.nj.suberbtechoa.outsidesign.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.main.fragment.MainFragment;
import cn.nj.suberbtechoa.model.EnterpriceInfo;
import cn.nj.suberbtechoa.model.OutSideListBean;
import cn.nj.suberbtechoa.outsidesign.OutSideChosePeapleActivity;
import cn.nj.suberbtechoa.outsidesign.adapter.OutSideListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.SharedPerferenceUtil;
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

public class OutSidePugFragment extends Fragment implements View.OnClickListener {
	/**
	 * Limits the 401 handling to one extra request. It is set before the retry and cleared on
	 * success or on any other failure.
	 */
	private boolean listRetried = false;

	private LinearLayout back_layout, right_layout;

	private TextView dateChoseTxt;

	private DateWindow dateWin;

	private ListView locationList;

	private List<OutSideListBean> osb;

	private OutSideListAdapter mAdapter;

	private Dialog progressDialog;

	private View layout;
	
	private ImageView none_data;
	
	/**
	 * Never changed in this class, so every request sends the same start and limit values.
	 */
	private String start="0",limit="100";
	
	/**
	 * The plain fields hold the current filter, which the chooser result can overwrite; the *All
	 * copies keep the values computed in initData.
	 */
	private String strDptId,strDptName,strUserName,employeeId,strEnterpriseId,strUserNameAll,employeeIdAll,strEnterpriseIdAll,strDptIdAll;
	
	/**
	 * Level string that initData compares with "1", "2" and "3" to decide which filters to clear.
	 */
	private String func_lev;
	
	private EnterpriceInfo info;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.outside_pug_f, container, false);
		// 初始化布局元素
		initView();
		initData();
		return layout;
	}


	private void initView() {
		func_lev = MainFragment.getModuleFunLev(getActivity(), "01", "0105");   // 判断功能权限级别
		
		// osb is created once and shared with the adapter; getListData clears and refills this
		// same object instead of replacing it.
		osb = new ArrayList<OutSideListBean>();
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		none_data=(ImageView) layout.findViewById(R.id.none_data);
		locationList = (ListView) layout.findViewById(R.id.location_list);
		mAdapter = new OutSideListAdapter(getActivity(), osb);
		locationList.setAdapter(mAdapter);

		back_layout = (LinearLayout) layout.findViewById(R.id.back_layout);
		back_layout.setOnClickListener(this);
		
		right_layout=(LinearLayout) layout.findViewById(R.id.right_layout);
		right_layout.setOnClickListener(this);

		dateChoseTxt = (TextView) layout.findViewById(R.id.date_chose_txt);
		dateChoseTxt.setOnClickListener(this);

		dateWin = new DateWindow(getActivity(), null);

		dateWin.setOnDatePickedListener(new DateWindow.OnDatePickedListener() {
			@Override
			public void onDatePicked(String dateString) {
				// The picked string is parsed and formatted again with the same pattern, so the
				// label always holds yyyy-MM-dd text. A string that fails to parse is only logged,
				// and no request is made.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date date = sdf.parse(dateString);
					String d = sdf.format(date);
					dateChoseTxt.setText(d);
					// Uses the current filter fields, so a date change keeps the person or
					// department filter last set by onActivityResult.
					getListData(start, limit,dateChoseTxt.getText().toString(),strUserName,employeeId,strEnterpriseId,strDptId);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	private void initData(){
		SharedPreferences sp=getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
		strDptName=sp.getString("my_employee_dept_name", "");    // 部门名称
		strUserName=sp.getString("my_employee_name", "");    // 用户名称
		strDptId=sp.getString("my_employee_dept_id", "");    // 部门id
		employeeId=sp.getString("my_user_id", "");       // 用户id
		strEnterpriseId=sp.getString("my_enterprise_id", "");   // 企业id
		
		dateChoseTxt.setText(new CalendarUtil().getNowTime("yyyy-MM-dd"));
		
		info = (EnterpriceInfo) SharedPerferenceUtil.readObject(getActivity(), SharedPerferenceUtil.QIYEINFO, SharedPerferenceUtil.QIYEINFO_OBJ);
		
		// Level "1" clears name, user id and department, leaving only the enterprise id. Level "2"
		// clears name and user id but keeps the department. Level "3" hides the chooser button and
		// clears name and department but keeps the user id. Any other level keeps all the values
		// read above.
		if(func_lev.equalsIgnoreCase("1")){
			strUserName="";
			employeeId="";
			strDptId="";
		}else if(func_lev.equalsIgnoreCase("2")){
			strUserName="";
			employeeId="";
		}else if(func_lev.equalsIgnoreCase("3")){
			right_layout.setVisibility(View.GONE);
			strUserName="";
			strDptId="";
		}
		// The snapshot is taken after clearing, so choosing "all" later reuses the
		// permission-level defaults rather than the user's own ids.
		strUserNameAll=strUserName;
		employeeIdAll=employeeId;
		strEnterpriseIdAll=strEnterpriseId;
		strDptIdAll=strDptId;
		getListData(start,limit,dateChoseTxt.getText().toString(),strUserName,employeeId,strEnterpriseId,strDptId);
	}
	
	/**
	 * 获取外出签到列表
	 * @param date 日期
	 * @param employeeName 用户名称
	 * @param employeeId 用户编号
	 * @param enterpriseId 企业id
	 * @param deptId 部门id
	 */
	@SuppressWarnings("deprecation")
	private void getListData(String start,String limit, final String date,final String employeeName,final String employeeId,final String enterpriseId,final String deptId) {
		// The dialog is shown before each request and dismissed by the failure callback, or by the
		// success callback when the status is 200.
		progressDialog.show();
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/SysGoOutSignIn/selectSysGoOutSignIn.action";
		RequestParams params = new RequestParams();
		params.put("start", start);
		params.put("limit", limit);
		params.put("date", date);
		params.put("employeeName", employeeName);
		params.put("employeeId", employeeId);
		params.put("enterpriseId", enterpriseId);
		params.put("deptId", deptId);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The failure toast appears before the 401 check. After the token exchange the
				// list is requested again once, with the date re-read from dateChoseTxt.
				ToastUtils.showToast(getActivity(), "服务器连接失败");
				// The first 401 sets the flag, calls ExchangeToken and sends the request again. A
				// second consecutive 401 reaches the else branch, which clears the flag and stops.
				// The retry passes the filter fields, which may differ from the arguments of the
				// failed call.
				if(statusCode==401 && !listRetried){
					listRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					getListData(start,limit,dateChoseTxt.getText().toString(),strUserName,employeeId,strEnterpriseId,strDptId);
				} else {
					listRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Cleared here so that a later 401 gets its own single retry.
				listRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						// Only this result code is handled as data; any other code shows the
						// server's message and the empty-data image.
						if (return_status.equalsIgnoreCase("10000001")) {

							JSONArray array = jsonObject.getJSONArray("root");
							
							// Cleared before the length check, so an empty result also empties the
							// shown list, and the results replace the old rows instead of being
							// appended.
							if(osb!=null){
								osb.clear();
							}

							if (array.length() > 0) {
								none_data.setVisibility(View.GONE);

								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);

									OutSideListBean bean = new OutSideListBean();

									bean.setEmployeeId(obj.getString("employeeId"));
									// remark is optional, but the other keys use getString. A
									// missing key throws JSONException, which is caught below and
									// reported as "数据获取失败".
									if(obj.has("remark")){
										bean.setRemark(obj.getString("remark"));
									}

									bean.setSignInArea(obj.getString("signInArea"));

									bean.setSignInTime(obj.getString("signInTime"));

									bean.setEmployeeName(obj.getString("employeeName"));

									JSONArray picArray = obj.getJSONArray("signInFile");

									List<String> pic = new ArrayList<String>();

									// Image entries are copied as strings in server order; the
									// row's grid shows them in this order.
									for (int j = 0; j < picArray.length(); j++) {

										pic.add(picArray.getString(j));

									}

									bean.setSignInFile(pic);

									osb.add(bean);
								}
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							} else {
								none_data.setVisibility(View.VISIBLE);
								if (mAdapter != null) {
									mAdapter.notifyDataSetChanged();
								}
							}
						}else{
							ToastUtils.showToast(getActivity(), return_info);
							none_data.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						ToastUtils.showToast(getActivity(), "数据获取失败");
						e.printStackTrace();
					} catch (Exception e) {
						ToastUtils.showToast(getActivity(), "数据获取失败");
						e.printStackTrace();
					}
				}else {
					ToastUtils.showToast(getActivity(), "服务器连接失败");
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_layout:
			getActivity().finish();
			break;
		case R.id.date_chose_txt:
			dateWin.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			break;
		// Opens the people chooser with the enterprise name and func_lev. Request code 1000 is
		// matched in onActivityResult.
		case R.id.right_layout:
			Intent it=new Intent(getActivity(), OutSideChosePeapleActivity.class);
			it.putExtra("company", info.getEnterpriseName());
			it.putExtra("func_lev", func_lev);
			startActivityForResult(it, 1000);
			break;
		}
	}
	

	/**
	 * 回调结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK, the current filter fields are overwritten from the extras, while
		// strEnterpriseId stays unchanged. If type is "all" in any letter case, the request uses
		// the snapshot from initData; otherwise it uses the chosen values.
		if (requestCode == 1000) {
			if (resultCode == Activity.RESULT_OK) {
				
				employeeId=data.getStringExtra("employeeId");
				strDptId=data.getStringExtra("strDptId");
				strDptName=data.getStringExtra("strDptName");
				strUserName=data.getStringExtra("strUserName");
				
				if(data.getStringExtra("type").equalsIgnoreCase("all")){
					getListData(start,limit,dateChoseTxt.getText().toString(),strUserNameAll,employeeIdAll,strEnterpriseIdAll,strDptIdAll);
				}else{
					getListData(start,limit,dateChoseTxt.getText().toString(),strUserName,employeeId,strEnterpriseId,strDptId);
				}
				
			}
		}
	}

}
