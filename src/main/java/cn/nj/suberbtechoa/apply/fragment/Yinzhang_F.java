/*
 * Runs an application form fragment that fills applicant name and department from its arguments
 * and user and enterprise ids from the "myuser" preferences, then restores an unsent draft from a
 * preferences file named after the user id. It also asks the server for its time. The user picks a
 * date-time with TimePickerDialog and an approving leader via SelectLeaderActivity; the OK button
 * validates the fields and posts them to one of two saveApply endpoints chosen by isWorkFlow. The
 * back button goes through saveData, which stores the fields as Gson JSON or clears the draft,
 * then closes the activity. Both network calls exchange the token and resend once on a 401, each
 * with its own flag.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.model.ApplyInfoModule;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the time row, leader row and OK button share one onClick that
 * dispatches on view id.
 */
public class Yinzhang_F extends Fragment implements OnClickListener{

	/**
	 * Cached root view; when it is already set, onCreateView returns it so the views, listeners
	 * and restored draft are not built a second time.
	 */
	private View layout;
	/**
	 * Built in initFileView; shown when OK passes validation and dismissed in the success and
	 * failure handlers of both requests.
	 */
	private Dialog progressDialog;
	
	TextView txtPson,txtDept,txtTime;
	EditText etReason,etBeizhu;
	RelativeLayout rllTime;
	RelativeLayout rllSelectLeader,rllOK;//选择领导，和确定按钮
	TextView txtLeaderName;//选择领导名称
	
	/**
	 * Formats picked times without seconds; the resulting text in txtTime is what gets sent as
	 * s_time and saved in the draft.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");// 格式化时间      
	/**
	 * Passed to startActivityForResult, but onActivityResult compares against the literal 100, so
	 * the two must be changed together.
	 */
	private int requestCode = 100;//请求码
	/**
	 * gPsonCode comes from the arguments and is sent as emp_code; gLeaderCode stays empty until a
	 * leader is picked or a draft restores it.
	 */
	String gPsonCode = "",gLeaderCode = "";//申请人工号，领导工号
	/**
	 * When true the leader row is hidden, the leader check is skipped, apply_passer_code is left
	 * out and the userDefined endpoint is used.
	 */
	Boolean isWorkFlow;//是否自定义流程
	ApplyInfoModule applyInfoModule;
	
	/**
	 * Set from "lastDate" in the server time reply; stays 0 when that value is missing.
	 */
	private int jieZhiDay;//截至日期
	/**
	 * Separate retry flags per request, so a 401 retry of one call does not use up the other
	 * call's single retry.
	 */
	private boolean submitRetried = false;
	private boolean initDateRetried = false;
	/**
	 * strCurTime starts as device time in "yyyy-MM-dd HH:mm:ss" and is replaced by the server time
	 * once getInitDate succeeds.
	 */
	private String strCurTime,beginDay;
	private String gEnterpriseId;
	private String pkId;//当前用户id
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(layout != null){
			return layout;
		}
		applyInfoModule = new ApplyInfoModule();
		layout = inflater.inflate(R.layout.yinzhang_f, container, false);
		initView();//初始化view
		initFileView();
		// Must follow initView, which sets pkId (the draft's preferences file name) and finds the
		// views this fills.
		getDataFromSP();
		return layout;
	}

	/**
	 * Millisecond value that seeds the time picker; set from the current time, then from server
	 * time in setBginDay and from each pick.
	 */
	long gLTime = 0;
    /** 初始化View*/
	private void initView() {
		SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
		String strEnterpriseId = sp.getString("my_enterprise_id", "");
		pkId = sp.getString("my_user_id", "");
		gEnterpriseId = strEnterpriseId;
		//后退
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		// Back goes through saveData, which keeps or clears the draft and then finishes the
		// activity.
		img_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveData();
			}
		});
		
		Bundle bundle = this.getArguments();
		String strPson = "",strDept = "";
		if(bundle!=null){
			strPson = bundle.getString("person");
			gPsonCode = bundle.getString("person_code");
			strDept = bundle.getString("deptment");
			isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
		
		// Formatting then parsing drops the milliseconds, so a time of 12:00:05.789 yields a
		// gLTime ending in 5000.
		Date date = new java.util.Date();
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		strCurTime = df.format(date);//获取当前系统时间
		try {
			gLTime = df.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);//申请人员工姓名
		txtPson.setText(strPson);
		
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);//所在部门
		txtDept.setText(strDept);
		
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);//时间选择布局
		rllTime.setOnClickListener(this);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);//日期时间
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);//填写事由
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);//填写备注
		
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);//选择审核领导
		rllSelectLeader.setOnClickListener(this);
		LinearLayout rllLeaderName = (LinearLayout) layout.findViewById(R.id.rll_leader_name);//选择领导
		if(isWorkFlow){
			rllLeaderName.setVisibility(View.GONE);
		}
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);//领导名称
		
        rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);//申请提交
        rllOK.setOnClickListener(this);
        
        // Asynchronous; until the reply arrives strCurTime and gLTime hold device time.
        getInitDate();//获取初始数据
	}
	
	/**
	 * Re-parses strCurTime (the server time by now) into gLTime so the picker opens there, then
	 * chooses a month offset from the day of month.
	 */
	private void setBginDay() {
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			gLTime = df.parse(strCurTime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			int today = Integer.parseInt(strCurTime.split(" ")[0]
					.split("-")[2]);
			// A day after the cutoff uses offset 0, on or before it uses -1; for a day part of 18
			// with jieZhiDay 15 the offset is 0, and with jieZhiDay still 0 every day gives 0. Any
			// exception leaves beginDay unchanged.
			if (today > jieZhiDay) {
				beginDay = CalendarUtil.getMonth(strCurTime, 0);
			} else {
				beginDay = CalendarUtil.getMonth(strCurTime, -1);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 保存数据
	 */
	private void saveData() {
		String timeStr = txtTime.getText().toString().trim();
		String reasonStr = etReason.getText().toString().trim();
		String remarkStr = etBeizhu.getText().toString().trim();
		String leaderNameStr = txtLeaderName.getText().toString().trim();
		// When all four fields are empty, putting null for the key removes any saved draft instead
		// of storing an empty one.
		if(timeStr.equalsIgnoreCase("")&&
			reasonStr.equalsIgnoreCase("")&&
			remarkStr.equalsIgnoreCase("")&&
			leaderNameStr.equalsIgnoreCase("")){
			if(timeStr.equalsIgnoreCase("")&&
				reasonStr.equalsIgnoreCase("")&&
				remarkStr.equalsIgnoreCase("")&&
				leaderNameStr.equalsIgnoreCase("")){
				SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
				sp.edit().putString("yinzhang", null).commit();
			}
			getActivity().finish();
		}else{
			// finish() only schedules closing, so getActivity() still serves the save below.
			getActivity().finish();
			// Slots 1 to 5 hold time, reason, remark, leader name and leader code; getDataFromSP
			// reads the same slots back, so the order must match.
			applyInfoModule.setContent1(timeStr);
			applyInfoModule.setContent2(reasonStr);
			applyInfoModule.setContent3(remarkStr);
			applyInfoModule.setContent4(leaderNameStr);
			applyInfoModule.setContent5(gLeaderCode);

			//数据保存到sp
			SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
			Editor editor = sp.edit();
			String toJson = new Gson().toJson(applyInfoModule);
			editor.putString("yinzhang", toJson).commit();
			
		}
	}
	
	/** 从sp中获取数据*/
	private void getDataFromSP() {
		SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
		Gson gson = new Gson();
		// With no draft the default "" makes Gson return null, so the fields keep their empty
		// state; this local shadows the field of the same name.
		ApplyInfoModule applyInfoModule = gson.fromJson(sp.getString("yinzhang", ""), ApplyInfoModule.class);
		if(applyInfoModule != null){
			txtTime.setText(applyInfoModule.getContent1());
			etReason.setText(applyInfoModule.getContent2());
			etBeizhu.setText(applyInfoModule.getContent3());
			txtLeaderName.setText(applyInfoModule.getContent4());
			// Restoring the code lets a restored draft be submitted without picking the leader
			// again.
			gLeaderCode = applyInfoModule.getContent5();
		}
	}
    
    /** 初始化进度对话框*/
    private void initFileView(){
    	//对话框
		progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
		progressDialog.setContentView(R.layout.dialog_progress);
		progressDialog.setCancelable(true);
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
	    msg.setText("努力提交中");
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rll_time://选择时间
			// The picker shows date and time and opens at gLTime; the callback stores the picked
			// millis so the next opening starts there.
			TimePickerDialog mDialogHourMinute = new TimePickerDialog.Builder()
            .setType(Type.ALL)
            .setCurrentMillseconds(gLTime)
            .setCallBack(new OnDateSetListener() {
                @Override
                public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                	//设置当前时分秒
                	gLTime = millseconds;
                	String text = getDateToString(millseconds);
                	txtTime.setText(text);//设置文本
                }
            })
            .build();
        
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
			break;
		case R.id.rll_select_leader://选择领导
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			startActivityForResult(it, requestCode);
			break;
		case R.id.rll_ok://确定按钮
			
			String strTime = txtTime.getText().toString();
			// Time and reason are required, remark is optional, and a leader code is required only
			// outside the custom workflow.
			if(strTime.equalsIgnoreCase("")){
				ToastUtils.showToast(getActivity(), "时间不能为空!");
				return ;
			}
			String strReason = etReason.getText().toString();
			if(strReason.equalsIgnoreCase("")){
				ToastUtils.showToast(getActivity(), "事由不能为空!");
				return ;
			}
			String strBeizhu = etBeizhu.getText().toString();
			
			//审核领导工号
			String strLeaderCode = gLeaderCode;
			if (!isWorkFlow&&strLeaderCode.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "审核领导不能为空!");
				return;
			}
			
			// Stays visible until one of the request handlers dismisses it.
			progressDialog.show();
			//提交数据
			SubmitData(strTime,strReason,strBeizhu,strLeaderCode);
			
			break;

		default:
			break;
		}
	}
	
	/** 获取String型时间*/
	public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }

	/**
	 * 
	 * 此方法描述的是： 从选择页面返回时，回调函数
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result code of 200 for request 100 is handled; any other result leaves the
		// current leader as it was.
		if(requestCode == 100&&resultCode == 200){//返回成功时
			 String strLeaderName = data.getStringExtra("leader_name");
			 String LeaderCode = data.getStringExtra("leader_code");//审批领导的code
			 // Choosing the applicant as their own approver is rejected and the earlier leader is
			 // kept.
			 if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				 ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
			}else{
				 gLeaderCode = LeaderCode;
				 txtLeaderName.setText(strLeaderName);
			}
		}
	}
	
	/**提交数据*/
	private void SubmitData(final String parmTime,final String parmReason,final String parmBeizhu,
			final String parmLeaderCode){
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = null;
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/saveApply.action";
		}else{
			url = ContentLink.URL_PATH + "/phone/userDefined/saveApply.action";
		}
		RequestParams params = new RequestParams();
		// Fixed application name and type code "10" are sent with every submission.
		params.put("apply_name", "印章申请");
		params.put("apply_type", "10");
		params.put("emp_code", gPsonCode);
		params.put("s_time", parmTime);
		params.put("apply_main", parmReason);
		params.put("apply_remark", parmBeizhu);
		if (!isWorkFlow) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		client.post(url,params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Any successful reply resets the flag so a later 401 gets its own single retry.
				submitRetried = false;
				if (statusCode == 200) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Result "10000001" means success: the draft is removed and the activity
						// closes; otherwise the server message is shown. A missing key throws
						// JSONException, which is only logged.
						if(return_status.equalsIgnoreCase("10000001")){//判断是否成功
							SharedPreferences sp = getActivity().getSharedPreferences(pkId, getActivity().MODE_PRIVATE);
							sp.edit().putString("yinzhang", null).commit();
							
							getActivity().finish();
						}else{
							ToastUtils.showToast(getActivity(), return_info);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// On 401 the token is exchanged and the same request is sent again once. A second
				// 401 in a row is not resent.
				if (statusCode == 401 && !submitRetried) {//token失效
					submitRetried = true;
					// The progress dialog was just dismissed and the resend does not show it
					// again.
					AsyncHttpUtils.ExchangeToken(getActivity());
					SubmitData(parmTime,parmReason,parmBeizhu, parmLeaderCode);//重新请求
				} else {
					// Resetting here lets the next submit attempt retry once on its own 401.
					submitRetried = false;
				}
			}
		});
	}
	
	/** 获取init日期*/
	private void getInitDate() {
			AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
			String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
			RequestParams params = new RequestParams();
			params.put("enterpriseId", gEnterpriseId);
			client.post(url,params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					initDateRetried = false;
					if (statusCode == 200) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						String retData = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(retData);
							String return_status = jsonObject.getString("result");
							String return_info = jsonObject.getString("message");
							if(return_status.equalsIgnoreCase("10000001")){//判断是否成功
								// The server time must be "yyyy-MM-dd HH:mm:ss" for setBginDay to
								// parse it; otherwise gLTime keeps its previous value.
								strCurTime = jsonObject.getString("severTime");
								
								String jizhirq = jsonObject.optString("lastDate");//截至日期
								
								// optString gives "" for a missing key, and the text "null" is
								// skipped too; a non-numeric value throws NumberFormatException,
								// caught below, which also skips setBginDay.
								if (jizhirq != null&&!"".equals(jizhirq)
										&&!"null".equalsIgnoreCase(jizhirq)) {
									jieZhiDay = Integer.parseInt(jizhirq);
								}
								
								// Runs only after strCurTime and jieZhiDay hold the server values.
								setBginDay();
							}else{
								ToastUtils.showToast(getActivity(), return_info);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					error.printStackTrace();
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Same single-retry rule as the submit request, tracked by initDateRetried.
					if (statusCode == 401 && !initDateRetried) {//token失效
						initDateRetried = true;
						AsyncHttpUtils.ExchangeToken(getActivity());
						getInitDate();//重新请求
					} else {
						initDateRetried = false;
					}
				}
			});
	}
	
	/** 比较月份时间，（年月） return true d1<d2*/
	private boolean dateTimeCompare2(String strDate1, String strDate2) {
		boolean bResult = false;
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
		try {
			Date dt1 = sf2.parse(strDate1);
			Date dt2 = sf2.parse(strDate2);
			if (dt1.getTime() < dt2.getTime()) {
				bResult = true;
			} else {
				bResult = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bResult;
	}
}
