/*
 * Shows one existing application in detail, loads it from the server and lets the user resubmit,
 * forward or revoke it. initView reads the arguments and starts two asynchronous posts:
 * getInitDate fetches the server time and a cut-off day, and InitData fetches the application;
 * their responses may arrive in either order. The pass value from InitData decides whether the
 * form stays editable with submit and revoke, or is locked with only forward shown. SubmitData,
 * ForwardData and DischargeApply each send a broadcast and finish the activity on success. Each
 * request repeats itself once on a 401 after ExchangeToken, tracked by its own retry flag.
 */
package cn.nj.suberbtechoa.apply.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.ForwardDialogActivity;
import cn.nj.suberbtechoa.apply.SelectLeaderActivity;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;
import cn.nj.suberbtechoa.widget.pickview.TimePickerDialog;
import cn.nj.suberbtechoa.widget.pickview.data.Type;
import cn.nj.suberbtechoa.widget.pickview.listener.OnDateSetListener;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the time, OK, leader, forward and revoke views registered in
 * initView.
 */
public class YinzhangDetail_F extends Fragment implements View.OnClickListener{
	
	/**
	 * Cached root view; once set, onCreateView returns it without inflating again or re-running
	 * initView.
	 */
	private View layout;
	private MyListView lv;
	private RelayListAdapter adapter;
	private MyListView lv2;
	private ReaderListAdapter readeradapter;
	/**
	 * Read from the arguments; it picks the submit endpoint and decides whether a leader code is
	 * required and sent. It stays null when there are no arguments.
	 */
	Boolean isWorkFlow;
	private String gEnterpriseId;
	private String beginDay ;
    // 截至日期
    private int jieZhiDay ;
    private List<Map<String, String>> relayData ;
    private List<Map<String, String>> readerData ;
	/**
	 * Millisecond value of strCurTime, used as the initial position of the time picker.
	 */
	long gLTime = 0;
    /**
     * Minute-precision pattern used by getDateToString, so picked times carry no seconds.
     */
    @SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/** 请求码 */
	private int requestCode = 100;
	/**
	 * Request code for ForwardDialogActivity. onActivityResult compares against the literals 100
	 * and 700, not these fields, so a change must be made in both places.
	 */
	private int requestCode2 = 700;
	/**
	 * One retry flag per request kind. It is set before the single 401 retry and cleared on
	 * success or on the next failure, so two 401s in a row end the attempt.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	private boolean forwardRetried = false;
	private boolean initDateRetried = false;
	private boolean dischargeRetried = false;
	/**
	 * Application id from the arguments, used by InitData, SubmitData, ForwardData and
	 * DischargeApply.
	 */
	String gApplyID = "";
	/**
	 * Starts from the arguments, is overwritten by the first passer in InitData, and changes again
	 * when a leader is picked.
	 */
	String gLeaderCode = "";
	String gPsonCode = "";
	String gPsonName = "";
	
	TextView txtPson;
	TextView txtDept;
	TextView txtTime;
	TextView txtLeaderName;
	TextView txt_pson_time;
	TextView txt_send_pson_name;
	RelativeLayout rll_send_pson_name;
	/**
	 * First holds the device time, then is replaced by the server time in getInitDate.
	 */
	String strCurTime;
	
	RelativeLayout rllTime;
	RelativeLayout rllOK;
	RelativeLayout rllForward;
	RelativeLayout rllSelectLeader;
	ImageView ivArrow;
	EditText etReason;
	EditText etBeizhu;
	
	private Dialog progressDialog;
	
	Button btn_apply_discharge;
	LinearLayout ll_apply_discharge;
	/**
	 * Becomes true only after a successful revoke; sendBroadcast passes it to the receiver.
	 */
	Boolean isDischarge=false;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// Returning the cached view keeps the filled form and avoids sending the network requests
    	// a second time.
    	if (layout != null) return layout;//AcitivityFragment已被加载过
    	
    	layout = inflater.inflate(R.layout.yinzhang_detail_f, container, false);
    	
    	// initView starts the requests before initFileView creates progressDialog, which is why
    	// every callback checks the dialog for null before dismissing it.
    	initView();
    	//初始化进度对话框
        initFileView();
	    return layout;
    }
    
    @SuppressLint("SimpleDateFormat")
	private void initView() {
    	// Empty when no enterprise id is stored; the value is sent as enterpriseId to
    	// getServerTime.
    	gEnterpriseId = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE).getString("my_enterprise_id","");
    	ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
    	
		// With no arguments, strApplyID stays empty and isWorkFlow stays null.
		Bundle bundle = getArguments();
		String strApplyID = "";
		//获取申请单号等相关内容
		if(bundle != null){
    		strApplyID = bundle.getString("apply_id");
    		gApplyID = strApplyID;
    		gLeaderCode = bundle.getString("apply_passer_code");
    		gPsonCode = bundle.getString("person_code");
    		gPsonName = bundle.getString("person_name");
    		isWorkFlow = bundle.getBoolean("isWorkFlow");
		}
    	
		//获取当前时间
    	Date date = new Date();
    	// Formatting and then parsing the time truncates it to whole seconds, so gLTime has no
    	// milliseconds part.
    	DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    strCurTime = format.format(date);
	    try {
	    	gLTime = (format.parse(strCurTime)).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
    	txt_pson_time = (TextView)layout.findViewById(R.id.txt_pson_time);
    	rll_send_pson_name = (RelativeLayout)layout.findViewById(R.id.rll_send_pson_name);
    	txt_send_pson_name = (TextView)layout.findViewById(R.id.txt_send_pson_name);
    	txtPson = (TextView)layout.findViewById(R.id.txt_apply_name);
    	txtDept = (TextView)layout.findViewById(R.id.txt_depmnt_name);
    	rllTime = (RelativeLayout)layout.findViewById(R.id.rll_time);
    	rllTime.setOnClickListener(this);
    	txtTime = (TextView)layout.findViewById(R.id.txt_time);
    	etReason = (EditText)layout.findViewById(R.id.et_reason_name);
    	etBeizhu = (EditText)layout.findViewById(R.id.et_checkin_beizhu);
    	rllSelectLeader = (RelativeLayout)layout.findViewById(R.id.rll_select_leader);
    	rllSelectLeader.setOnClickListener(this);
    	txtLeaderName = (TextView)layout.findViewById(R.id.tv_value_type);
    	ivArrow = (ImageView)layout.findViewById(R.id.iv_arrow);
    	rllOK = (RelativeLayout)layout.findViewById(R.id.rll_ok);
    	rllOK.setOnClickListener(this);
    	rllForward = (RelativeLayout)layout.findViewById(R.id.rl_forward);
    	rllForward.setOnClickListener(this);
    	lv = (MyListView)layout.findViewById(R.id.lv_shenpi);
    	lv2 = (MyListView)layout.findViewById(R.id.lv_cundang);
    	btn_apply_discharge=(Button) layout.findViewById(R.id.btn_apply_discharge);
    	ll_apply_discharge=(LinearLayout) layout.findViewById(R.id.ll_apply_discharge);
    	btn_apply_discharge.setOnClickListener(this);
    	//获取服务器时间
    	getInitDate();
    	//请求后台，初始化数据
    	InitData(strApplyID);
    }
    /**
     * Recomputes gLTime from the server time so the picker opens there. It then picks a month
     * offset from the day of month: day 15 with jieZhiDay 10 gives offset 0, and day 5 gives
     * offset -1. Any parse failure is swallowed and beginDay keeps its old value.
     */
    private void setBginDay(){
    	DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    try {
	    	gLTime = (format.parse(strCurTime)).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    
	    // 设置开始时间
        try {
        	//获取当前日期
			int currentDay=Integer.parseInt(strCurTime.split(" ")[0].split("-")[2]);
			if (currentDay > jieZhiDay) {
				beginDay = CalendarUtil.getMonth(strCurTime, 0);
			}else {
				beginDay =CalendarUtil.getMonth(strCurTime, -1);
			}
		} catch (Exception e) {
		}
    }
    
	@Override
	public void onClick(View v) {
		TimePickerDialog mDialogHourMinute;
		// Dispatches on the id of the clicked view.
		switch (v.getId()) {
		case R.id.rll_time:
			// Opens a date-and-time picker at gLTime. The chosen time, formatted by sf, goes into
			// txtTime and is later sent as s_time.
			mDialogHourMinute = new TimePickerDialog.Builder()
			.setType(Type.ALL)
			.setCurrentMillseconds(gLTime)
			.setCallBack(new OnDateSetListener() {
				@Override
				public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
					String text = getDateToString(millseconds);
					txtTime.setText(text);
				}
			})
			.build();
			mDialogHourMinute.show(getActivity().getSupportFragmentManager(), "all");
			break;
		case R.id.rll_ok:
			// Time and reason must be non-empty, but whitespace-only text passes because the check
			// compares only with the empty string.
			String strTime = txtTime.getText().toString();
			if (strTime.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "时间不能为空!");
				return;
			}
			String strReason = etReason.getText().toString();
			if (strReason.equalsIgnoreCase("")) {
				ToastUtils.showToast(getActivity(), "事由不能为空!");
				return;
			}
			String strBeizhu = etBeizhu.getText().toString();
			
			String strLeaderCode = gLeaderCode;
			// A leader is required only outside workflow mode, matching SubmitData, which sends
			// apply_passer_code only in that mode.
			if(!isWorkFlow){
				if (strLeaderCode.equalsIgnoreCase("")) {
					ToastUtils.showToast(getActivity(), "审核领导不能为空!");
					return;
				}
			}
			// The dialog is shown before the request. The callbacks dismiss it on failure, and on
			// success only when the status is 200.
			progressDialog.show();
			SubmitData(gApplyID, strTime, strReason, strBeizhu, strLeaderCode);
			break;
		case R.id.rll_select_leader:
			Intent it = new Intent(getActivity(), SelectLeaderActivity.class);
			// The chosen leader comes back through onActivityResult with result code 200.
			startActivityForResult(it, requestCode);
			break;
		case R.id.rl_forward:
			Intent it2 = new Intent(getActivity(), ForwardDialogActivity.class);
			startActivityForResult(it2, requestCode2);
			break;
		case R.id.btn_apply_discharge:
			// Sends the revoke request straight away, with no confirmation step.
			DischargeApply(gApplyID);
			break;
		default:
			break;
		}
    }
    
	/**
	 * Builds the progress dialog once per view. It is cancelable, so the back key closes it while
	 * the request keeps running.
	 */
	private void initFileView(){
        progressDialog = new Dialog(getActivity(), R.style.progress_dialog);
        progressDialog.setContentView(R.layout.dialog_progress);
        progressDialog.setCancelable(true);
        progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
        msg.setText("努力提交中");
	}
    
    /**
     * 初始化数据
     */
    private void InitData(final String parmApplyID){
    	// Posts apply_Id to applyDetail and fills every view from the root object of the reply.
    	AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyID);
        
        client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			error.printStackTrace();
    			if(progressDialog!=null&&progressDialog.isShowing()){
    	            progressDialog.dismiss();
    			}
                // A 401 triggers ExchangeToken and then immediately repeats the same request once
                // with the same arguments. A second 401 in a row is not retried.
                if(statusCode == 401 && !initRetried){//401为令牌失效，需要重新获取令牌
    				initRetried = true;
    				AsyncHttpUtils.ExchangeToken(getActivity());
    				InitData(parmApplyID);
                } else {
    				initRetried = false;
                }
    		}
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			initRetried = false;
    			if (statusCode == 200) {
    				if(progressDialog!=null&&progressDialog.isShowing()){
    		            progressDialog.dismiss();
    				}
    				// Decodes the body with the platform default charset.
    				String retData = new String(responseBody);
    				try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Only result 10000001 fills the form, and 10000003 shows the server
						// message. Other codes change nothing and show nothing.
						if (return_status.equalsIgnoreCase("10000001")) {
							/* 转换JSON到对象*/
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strBeginTime = jsonObj.optString("create_time");
							
							String strStime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							// The forwarded-to row is shown only when a name is present.
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else {
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();
							
							txt_pson_time.setText(strBeginTime);
							
							String strLeaderName = "";
							if(iPassArrLen != 0){
								JSONObject jsonPassFirst = jsonPassArr.getJSONObject(0);
								// The first passer's code becomes gLeaderCode, so a resubmit sends
								// it unless another leader is picked.
								gLeaderCode = jsonPassFirst.optString("apply_passer_code");
						        String [] tmpArr = new String[iPassArrLen];
								for(int i=0;i<iPassArrLen;i++){
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}
								// Joins the names in reverse order: passers A, B, C show as "C , B
								// , A".
								for(int j=iPassArrLen-1;j>=0;j--){
									strLeaderName += tmpArr[j];
									if(j!=0){
										strLeaderName += " , ";
									}
								}
								// Only passers with non-empty advice enter relayData. Section 2 is
								// visible exactly when at least one passer gave advice.
								relayData = new ArrayList<Map<String, String>>();
								int i=0;
								Boolean isShowPassTitle = false;
								for(i=0;i<iPassArrLen;i++){
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassUpdateTime = jsonPassObj.optString("update_time");
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									String strPassDept = jsonPassObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassObj.optString("apply_passer_main");
								    Map<String, String> map = new HashMap<String, String>();  
								    map.put("passer_time", strPassUpdateTime);  
								    map.put("passer_person", strPassPerson);  
								    map.put("passer_dept", strPassDept);  
								    map.put("passer_advice", strPassAdvice);  
								    if(!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)){
								    	isShowPassTitle = true;
								    }
								    if(!TextUtils.isEmptyString(strPassAdvice)){
							            relayData.add(map);  
								    }
								}
								if(isShowPassTitle){
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else{
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
						        adapter = new RelayListAdapter(getActivity(), relayData);  
						        lv.setAdapter(adapter);  								
							}else{
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}
							
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							// The reader list gets an adapter only when there is at least one
							// reader.
							if(iReaderArrLen != 0){
								for(int i=0;i<iReaderArrLen;i++){
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String 	readerName = jsonReaderObj.optString("readerName");
									String 	create_time = jsonReaderObj.optString("create_time");
									String 	readed = jsonReaderObj.optString("readed");
									String 	replyContent = jsonReaderObj.optString("replyContent");
									String 	replyStatus = jsonReaderObj.optString("replyStatus");
									String 	reply_time = jsonReaderObj.optString("reply_time");
									
									Map<String, String> map = new HashMap<String, String>();  
								    map.put("readerName", readerName);  
								    map.put("create_time", create_time);  
								    map.put("readed", readed);
								    map.put("replyContent", replyContent);
								    map.put("replyStatus", replyStatus);
								    map.put("reply_time", reply_time);
								    
							        readerData.add(map);  
								}
								
								readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.YINZHANG);  
						        lv2.setAdapter(readeradapter); 
							}
							String strPassStatus = jsonObj.optString("pass");
							// With pass "0" the form stays editable and shows OK and revoke. Any
							// other value disables the inputs and shows forward instead, hiding OK
							// and the leader-name row.
							if(!strPassStatus.equalsIgnoreCase("0")){
								rllTime.setEnabled(false);
								etReason.setEnabled(false);
								etBeizhu.setEnabled(false);
								etBeizhu.setHint("");
								rllSelectLeader.setEnabled(false);
								ivArrow.setVisibility(View.GONE);
								rllForward.setVisibility(View.VISIBLE);
								layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
								if(strPassStatus.equalsIgnoreCase("1")){
									rllOK.setVisibility(View.GONE);
								}else{
									rllOK.setVisibility(View.GONE);
								}
							}else{
								rllOK.setVisibility(View.VISIBLE);
								rllForward.setVisibility(View.GONE);
								ll_apply_discharge.setVisibility(View.VISIBLE);
								// In workflow mode the leader is not sent, so its row is disabled.
								if(isWorkFlow)rllSelectLeader.setEnabled(false);
							}
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							txtTime.setText(strStime);
							// Escaping first and then turning newlines into br tags keeps line
							// breaks while markup shows literally. For example, "a<b", a newline,
							// then "c" becomes "a&lt;b<br>c", which displays as "a<b" on one line
							// and "c" on the next.
							strReason = android.text.TextUtils.htmlEncode(strReason).replace("\n","<br>");
							etReason.setText(Html.fromHtml(strReason));
							// The text "null" is shown as an empty remark.
							if(strBeizhu.equalsIgnoreCase("null")){
								etBeizhu.setText("");
							}else{
								strBeizhu = android.text.TextUtils.htmlEncode(strBeizhu).replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);
						}else if(return_status.equalsIgnoreCase("10000003")){
							ToastUtils.showToast(getActivity(), return_info);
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
    
    /**
     * 将时间戳转为字符串 
     */
    public String getDateToString(long time) {
        Date d = new Date(time);
        return sf.format(d);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leader pick: a leader whose code equals the applicant's code is rejected with a toast,
		// and the previous leader is kept.
		if(requestCode == 100 && resultCode == 200){
			String strLeaderName = data.getStringExtra("leader_name");
			String LeaderCode = data.getStringExtra("leader_code");
			if (LeaderCode.equalsIgnoreCase(gPsonCode)) {
				ToastUtils.showToast(getActivity(), "审批领导不能是申请人，请重新选择!");
				return;
			}
			gLeaderCode = LeaderCode;
			txtLeaderName.setText(strLeaderName);
		}else if(requestCode == 700 && resultCode == 800){
			String strForwardName = data.getStringExtra("leader_name");
			String strForwardCode = data.getStringExtra("leader_code");
			// The applicant's name from the arguments is sent as sender_name, matching sender_code.
			ForwardData(gApplyID, strForwardCode, gPsonCode, gPsonName);
		}
	}
	
    /**
     * 提交数据
     */
    private void SubmitData(final String parmApplyID, String parmTime, String parmReason, String parmBeizhu, String parmLeaderCode){
    	AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
    	String url = "";
    	if(!isWorkFlow){
    		url = ContentLink.URL_PATH + "/phone/updateApply.action";
    	}else{
    		url = ContentLink.URL_PATH + "/phone/userDefined/updateApply.action";
    	}
        RequestParams params = new RequestParams();
        params.put("apply_Id", parmApplyID);
        params.put("apply_name", "印章申请");
        params.put("apply_type", "10");
        params.put("s_time", parmTime);
        params.put("apply_main", parmReason);
        params.put("apply_remark", parmBeizhu);
        if(!isWorkFlow)params.put("apply_passer_code", parmLeaderCode);
        
        client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			error.printStackTrace();
    			// On failure the dialog is dismissed, and a 401 retry runs without showing it
    			// again.
    			if(progressDialog!=null&&progressDialog.isShowing()){
    	            progressDialog.dismiss();
    			}
                if(statusCode == 401 && !submitRetried){//401为令牌失效，需要重新获取令牌
    				submitRetried = true;
    				AsyncHttpUtils.ExchangeToken(getActivity());
    				SubmitData(parmApplyID, parmTime, parmReason, parmBeizhu, parmLeaderCode);
                } else {
    				submitRetried = false;
                }
    		}
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			submitRetried = false;
    			if (statusCode == 200) {
    				if(progressDialog!=null&&progressDialog.isShowing()){
    		            progressDialog.dismiss();
    				}
    				String retData = new String(responseBody);
    				try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							// Success notifies the list with itemType "0" and closes the activity,
							// and any other result shows the server message.
							sendBroadcast("0");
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
        });
    }
    
    /**
     * 转发申请
     */
    private void ForwardData(final String parmApplyID, final String parmReaderCode, final String parmSenderCode, final String parmSenderName){
    	// Posts the forward with no progress dialog. Success broadcasts itemType "4" and finishes
    	// the activity.
    	AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
    	String url = ContentLink.URL_PATH + "/phone/sendApply.action";
        RequestParams params = new RequestParams();
        params.put("apply_id", parmApplyID);
        params.put("reader_code", parmReaderCode);
        params.put("sender_code", parmSenderCode);
        params.put("sender_name", parmSenderName);
        
        client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			error.printStackTrace();
                if(statusCode == 401 && !forwardRetried){//401为令牌失效，需要重新获取令牌
    				forwardRetried = true;
    				AsyncHttpUtils.ExchangeToken(getActivity());
    				ForwardData(parmApplyID, parmReaderCode, parmSenderCode, parmSenderName);
                } else {
    				forwardRetried = false;
                }
    		}
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			forwardRetried = false;
    			if (statusCode == 200) {
    				String retData = new String(responseBody);
    				try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
							sendBroadcast("4");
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
        });
    }
    
    /**
     * 获取服务器时间及截止日期
     */
    private void getInitDate(){
    	// Reads the required severTime and the optional lastDate, then calls setBginDay.
    	AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/getServerTime.action";
        RequestParams params = new RequestParams();
        params.put("enterpriseId", gEnterpriseId);
        
        client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			error.printStackTrace();
    			if(progressDialog!=null&&progressDialog.isShowing()){
    	            progressDialog.dismiss();
    			}
                if(statusCode == 401 && !initDateRetried){//401为令牌失效，需要重新获取令牌
    				initDateRetried = true;
    				AsyncHttpUtils.ExchangeToken(getActivity());
    				getInitDate();
                } else {
    				initDateRetried = false;
                }
    		}
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			initDateRetried = false;
    			if (statusCode == 200) {
    				if(progressDialog!=null&&progressDialog.isShowing()){
    		            progressDialog.dismiss();
    				}
    				String retData = new String(responseBody);
    				try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info =  jsonObject.getString("message");
						if (return_status.equalsIgnoreCase("10000001")) {
					    	// If severTime is missing, getString throws and the catch below skips
					    	// setBginDay, so the device time remains.
					    	strCurTime = jsonObject.getString("severTime");
                            String jizhirq = jsonObject.optString("lastDate");
                            if (jizhirq != null && !"".equals(jizhirq)
                            		&& !"null".equalsIgnoreCase(jizhirq)) {
                            	// A non-numeric lastDate throws NumberFormatException, which the
                            	// generic catch swallows, so setBginDay is skipped while
                            	// strCurTime is already updated.
                            	jieZhiDay = Integer.parseInt(jizhirq);
							}
                            // 设置开始时间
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
        });
    }
    
    /**
     * 比较两个时间的先后
     * 相同返回false
     * strDate1 > strDate2 也返回false
     * */
    private boolean dateTimeCompare2(String strDate1,String strDate2){
    	boolean bResult = false;
		
		SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM");
		Date dt1;
		try {
			dt1 = sf2.parse(strDate1);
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
    
    /***给申请发送消息***/
	private void sendBroadcast(String itemType) {
		Intent intent = new Intent("applyactivity.content.broadcast.action");
		intent.putExtra("content", etReason.getText().toString().trim());
		intent.putExtra("type", 0);
		intent.putExtra("itemType", itemType);
		intent.putExtra("isDischarge", isDischarge);
		getActivity().sendBroadcast(intent);
	}
	/**
	 * 撤销申请
	 * @param parmApplyID
	 */
	private void DischargeApply(final String parmApplyID){
    	AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
        String url = ContentLink.URL_PATH + "/phone/applyRevoke.action";
        RequestParams params = new RequestParams();
        params.put("applyId", parmApplyID);
        
        client.post(url, params, new AsyncHttpResponseHandler() {
    		@Override
    		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    			error.printStackTrace();
                if(statusCode == 401 && !dischargeRetried){//401为令牌失效，需要重新获取令牌
    				dischargeRetried = true;
    				AsyncHttpUtils.ExchangeToken(getActivity());
    				DischargeApply(parmApplyID);
                } else {
    				dischargeRetried = false;
                }
    		}
    		@Override
    		public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
    			dischargeRetried = false;
    			if (statusCode == 200) {
    				String retData = new String(responseBody);
    				try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						ToastUtils.showToast(getActivity(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							//撤销申请成功后,标识,修改申请列表状态
							isDischarge = true;
							sendBroadcast("0");
							getActivity().finish();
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
