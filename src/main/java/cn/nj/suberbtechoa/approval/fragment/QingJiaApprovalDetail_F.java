/*
 * A detail screen for a leave application, built on a support Fragment. It reads the application
 * id and mode flags from its arguments, then posts to applyDetail.action and fills the header,
 * approver, reader and attachment sections from the JSON reply. The agree and reject dialogs and
 * the relay screen all end in Submit, which posts the decision and closes the host activity once
 * the server reports success. The archivist picker returns through onActivityResult, which stores
 * the picked names and codes in shared fields; the agree dialog later reads them. A 401 reply on
 * either request exchanges the token and repeats that request at most once, using a flag per
 * request.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.MultipleListActivity;
import cn.nj.suberbtechoa.approval.RelayDialogActivity;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.utils.ToastUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QingJiaApprovalDetail_F extends Fragment implements OnClickListener  {
	RelativeLayout rllAgree,rllReject,rllRelay,rllSect1,rllSect2,rll_send_pson_name;
	MyListView lvShenPi;
	TextView txtDept,txtPson,txtType,txt_pson_time,txt_send_pson_name,txtTimeBegin,txtTimeEnd,txtHours,txtReason,txtBeizhu;
	/**
	 * Holds the approver rows built from relayData; it is replaced on each successful load.
	 */
	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;
	String gApplyID = "";
	String gShenpiPson = "";
	String gLeaderCode = "";
	String gUsrCode = "";
	String gEmpCode;
	LinearLayout llOperation;
	private String cundangId;
	private String usr_name;
	/**
	 * Request code for RelayDialogActivity; onActivityResult checks the literal 1000 alongside it.
	 */
	private int requestCode = 1000;
	/**
	 * Request code for the archivist picker (MultipleListActivity), matched with result code
	 * 10003.
	 */
	private int requestCode2 = 3000;
	/**
	 * Read from the "type" argument; a value of 1 makes isDo false, and isDo is passed to both
	 * attachment adapters.
	 */
	private int type = 0;
	private boolean isDo = true;
	/**
	 * Guards the single 401 retry in InitData; it is cleared on success and after a failure that
	 * does not retry.
	 */
	private boolean initDataRetried = false;
	private boolean submitRetried = false;
	/**
	 * The archivist selection, kept as parallel name and code lists. The agree dialog sends it to
	 * the picker so the picker can preselect it, and cancelling the dialog clears it.
	 */
	List<String> psonNamesArr = new ArrayList<String>();
	List<String> usrCodesList = new ArrayList<String>();
	/**
	 * A boxed flag from the "isApprovalWorkFlow" argument, read once in initView. It picks the
	 * relay button's visibility, the hiding of the leader row and the submit endpoint.
	 */
	Boolean isWorkFlow;
	/****************增加查阅相关UI**********/
	private MyListView lv2;
	private ReaderListAdapter readeradapter=null;
	private List<Map<String, String>> readerData=null;
	String strApplyFlag = "";
	
	/**
	 * The inflated root is cached, so a second onCreateView call returns the same view and does
	 * not request the data again.
	 */
	private View layout ;
	private GridView gv;
	private MyListView lv_fujian;
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;
	private List<Filepaths> fileList;
	private FileAdapter fileAdapter;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private TextView tv_value_type;
	/**
	 * Comma-joined archivist names from listToString, shown in the agree dialog and sent as the
	 * archive name.
	 */
	private String strLeaderName;
	private TextView txt_qingjia_type;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// On re-creation the cached view is returned, so initView and initFileView run only once
		// for each fragment instance.
		if (layout != null) {
			return layout;
		}else {
			layout = inflater.inflate(R.layout.qingjia_approval_detail_f, container, false);
			// initView starts the HTTP request, and initFileView then creates the lists that its
			// callback fills. The reply is delivered later on the main thread, so the lists
			// already exist by then.
			initView();
			initFileView();
			return layout;
		}
	}
	
	
	private void initView() {
		Bundle bundle = getArguments();
		String strApplyID = "";
		
		// Without arguments the ids stay empty and the flags keep their defaults.
		if (bundle != null ){
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			usr_name=bundle.getString("usr_name");
			type=bundle.getInt("type");
			isWorkFlow=bundle.getBoolean("isApprovalWorkFlow");
			// A type of 1 switches the attachment adapters created in initFileView out of their
			// isDo mode.
			if(type==1){
				isDo = false;
			}
		}


		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
		txt_qingjia_type = (TextView) layout.findViewById(R.id.txt_qingjia_type);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		txtHours = (TextView) layout.findViewById(R.id.txt_time_total);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);
		
		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);

		//设置转发可见不可见
		if (!isWorkFlow){
			rllRelay.setVisibility(View.VISIBLE);
		}else {
			rllRelay.setVisibility(View.GONE);
		}

		// Flag "1" shows the agree, reject and relay bar along with both sections. Flag "2" shows
		// only the sections. Any other value leaves the layout's own visibility.
		if (strApplyFlag.equalsIgnoreCase("1")){
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}else if (strApplyFlag.equalsIgnoreCase("2")){
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}
		
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		// 增加查阅相关代码
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		// Passes the local id, which equals gApplyID after the bundle is read.
		InitData(strApplyID);
	}


	/**
	 * Sets up the image grid and the attachment list with empty backing lists that InitData fills
	 * in place.
	 */
	private void initFileView(){
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList,isDo);
		gv.setAdapter(imageAdapter);
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList,isDo);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		// The add buttons are made invisible but keep their space, because this screen only shows
		// attachments and does not add them.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.rll_agree:
			// Builds the agree dialog. Each tap inflates a new dialog view, and tv_value_type is
			// pointed at that view's label so a later picker result can update it.
			LayoutInflater factory = LayoutInflater.from(getActivity());
			final View view_custom_dlg = factory.inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			final Dialog dlg = builder.show();
			
			final EditText etAdvice = (EditText) view_custom_dlg.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser = (TextView) view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
			txtPasser.setText(gShenpiPson);
			etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
			
			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancel drops the whole archivist selection, so the next dialog starts empty.
					if(psonNamesArr!=null){
						psonNamesArr.clear();
					}
					if(usrCodesList!=null){
						usrCodesList.clear();
					}
					strLeaderName = "";
					gLeaderCode = "";
					dlg.dismiss();
				}
			});
			
			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice.getText().toString();
					if("".equals(tv_value_type.getText().toString())){
					}
					// Pass flag "1" sends the comma-joined archivist codes and names together with
					// cundangId. A selection stays only after onActivityResult has accepted it.
					Submit(gApplyID, "1", strAdvice,gLeaderCode,gUsrCode,cundangId,strLeaderName);
					dlg.dismiss();
				}
			});
			
			RelativeLayout rll_select_leader=(RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
			RelativeLayout rll_leader_name=(RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
			// The leader row is removed in workflow mode, so no archivist can be picked there.
			if(isWorkFlow){
				rll_leader_name.setVisibility(View.GONE);
			}
			tv_value_type= (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
			// Shows a selection made before this dialog was opened.
			if(!TextUtils.isEmptyString(strLeaderName)){
				tv_value_type.setText(strLeaderName);
			}
			rll_select_leader.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent it=new Intent(getActivity(),MultipleListActivity.class);
					it.putExtra("isAll", false);
					it.putExtra("title", "选择存档人");
					it.putExtra("type", "add_member");
					it.putExtra("mov", "y");
					// The current lists go to the picker, which returns them through
					// onActivityResult under requestCode2.
					it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
					it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
					startActivityForResult(it, requestCode2);
				}
			});
			
			break;
		case R.id.rll_reject:
			// The reject dialog reuses the approval layout but hides the leader row and its
			// divider line. It submits pass flag "2" with no leader codes and no archive values.
			LayoutInflater factory2 = LayoutInflater.from(getActivity());
			final View view_custom_dlg2 = factory2.inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
			builder2.setView(view_custom_dlg2);
			final Dialog dlg2 = builder2.show();
			
			final EditText etAdvice2 = (EditText) view_custom_dlg2.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser2 = (TextView) view_custom_dlg2.findViewById(R.id.txt_shengpiren_name);
			
			txtPasser2.setText(gShenpiPson);
			etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
			
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});
			
			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();
					// The empty leader code means Submit leaves out apply_passer_code.
					Submit(gApplyID, "2", strAdvice2,"",gUsrCode,"","");
					dlg2.dismiss();
				}
			});
			RelativeLayout rll_leader_name2=(RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
			rll_leader_name2.setVisibility(View.GONE);
			RelativeLayout layout_line=(RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);
			
			break;
			
		case R.id.rll_reforward_relay:
            // Opens the relay screen with the applicant code. gEmpCode is set only once InitData
            // has parsed a reply, so before that it is null. The relay result comes back under the
            // code 1000 and result code 2000.
            Intent intent = new Intent(getActivity(),
    				RelayDialogActivity.class);
    		intent.putExtra("empCode", gEmpCode);
     		startActivityForResult(intent, requestCode);
			
		// The relay case has no break and falls into default, which does nothing but break.
		default:
			break;
		}
	}

	
	/**
	 * Loads the application by id and fills every section. On a 401 the token is exchanged and the
	 * same request is sent again once; a further 401 only exchanges the token.
	 */
	private void InitData(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url =  ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401){
					AsyncHttpUtils.ExchangeToken(getActivity());
					if(!initDataRetried){
						initDataRetried = true;
						InitData(parmApplyID);
						return;
					}
				}
				initDataRetried = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any reply that reaches onSuccess resets the retry flag, so a later 401 gets its
				// own retry.
				initDataRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");  
						
						// This status shows a toast, tells the waiting-approval list to refresh
						// through the broadcast and closes the host activity without filling the
						// view.
						if (return_status.equalsIgnoreCase("10000002")) {
							ToastUtils.showToast(getActivity(),"该申请已撤销");
							Intent intent = new Intent("waitapproval.broadcast.action");  
							getActivity().sendBroadcast(intent); 
							getActivity().finish();
							
						} else if (return_status.equalsIgnoreCase("10000001")) {
							// The day value is read as a double, while the hour and minute values
							// stay strings. The reply spells the minute key "miniute", and all
							// three go to CalendarUtil.checkTime below.
							double dayStr = jsonObject.optDouble("day");
							String hourStr = jsonObject.optString("hour");
							String minuteStr = jsonObject.optString("miniute");
							
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored for the relay intent and for Submit's sender_code, and
							// compared against the picked archivist codes.
							gEmpCode = strEmpCode;
							String strType =  jsonObj.optString("apply_type");
							String leaveApplyType = jsonObj.optString("leaveApplyType");
							String strBeginTime =  jsonObj.optString("s_time");
							String strEndTime =  jsonObj.optString("e_time");
							String strTime =  jsonObj.optString("create_time");
							String sendPsonName =  jsonObj.optString("forward_object_name");
							
							String strCountTime = jsonObj.optString("days");
							
							String strReason =  jsonObj.optString("apply_main");
							String strBeizhu =  jsonObj.optString("apply_remark");
							String strShenpiResult =  jsonObj.optString("pass");
							// None of the pass values changes anything; the branches are empty.
							if (strShenpiResult.equalsIgnoreCase("1")) {

							}else if (strShenpiResult.equalsIgnoreCase("2")) {

							}else if (strShenpiResult.equalsIgnoreCase("3")) {
								
							}
							
							txt_pson_time.setText(strTime);
							// The forward recipient row appears only when the name is not empty.
							if(!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							//处理处理人信息列表
							JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<Map<String,String>>();
							// Only passers with non-empty advice become rows. Section 2 is shown
							// once any of them has advice, which matches relayData being
							// non-empty. For example, three passers with advice "", "ok", "" give
							// one row and show the section.
							if (iArrPassSize != 0) {
								boolean isShowPassTitle = false;
								for (int i = 0; i < iArrPassSize; i++){
									JSONObject jsonPassItemObj = jsonPassArray.optJSONObject(i);
									String strPassUpdateTime = jsonPassItemObj.optString("update_time");
									String strPassPerson = jsonPassItemObj.optString("apply_passer_name");
									String strPassDept = jsonPassItemObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassItemObj.optString("apply_passer_main");
									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									
									if (!isShowPassTitle) {
										if (TextUtils.isEmptyString(strPassAdvice)){
											
										}else {
											isShowPassTitle = true;
										}
									}

									if (!TextUtils.isEmptyString(strPassAdvice)){
										relayData.add(map);
									}
								}
								
								
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								
								adapter = new RelayListAdapter(getActivity(), relayData);
								lvShenPi.setAdapter(adapter);
								
							}else {
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}
							
							
							/*********************************加载查阅数据************************/
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen=jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							// The reader adapter is set only when there are readers, so an empty
							// array leaves the list without an adapter.
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName=jsonReaderObj.optString("readerName");
									String create_time=jsonReaderObj.optString("create_time");
									String readed=jsonReaderObj.optString("readed");
									String replyContent=jsonReaderObj.optString("replyContent");
									String replyStatus=jsonReaderObj.optString("replyStatus");
									String reply_time=jsonReaderObj.optString("reply_time");
									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
								readeradapter=new ReaderListAdapter(getActivity(), readerData, Dictionary.QINJIA);
								lv2.setAdapter(readeradapter);
							}
							
							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							
							// Codes "01" to "11" become display labels. Any other code, such as
							// "12", is shown as received.
							if (strType.equalsIgnoreCase("01")) {
								strType = "请假申请";
							}else if (strType.equalsIgnoreCase("02")) {
								strType = "加班申请";
							}else if (strType.equalsIgnoreCase("03")) {
								strType = "出差申请";
							}else if (strType.equalsIgnoreCase("04")) {
								strType = "借款申请";
							}else if (strType.equalsIgnoreCase("05")) {
								strType = "报销申请";
							}else if (strType.equalsIgnoreCase("06")) {
								strType = "采购申请";
							}else if (strType.equalsIgnoreCase("07")) {
								strType = "其它申请";
							}else if (strType.equalsIgnoreCase("08")) {
								strType = "外出申请";
							}else if (strType.equalsIgnoreCase("09")) {
								strType = "费用申请";
							}else if (strType.equalsIgnoreCase("10")) {
								strType = "印章申请";
							}else if (strType.equalsIgnoreCase("11")) {
								strType = "补卡申请";
							}
							
							txtType.setText(strType);
							
							txt_qingjia_type.setText(leaveApplyType); 
							
							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);
							//若为请假申请单，开始与结束时间值展示后判断是否为请假类型
							if ("婚假".equals(leaveApplyType) || "产假".equals(leaveApplyType) || "陪产假".equals(leaveApplyType) || "丧假".equals(leaveApplyType)) {
								txtTimeBegin.setText(strBeginTime !=null && !"null".equalsIgnoreCase(strBeginTime) ?
										strBeginTime.split(" ")[0] : "");
								txtTimeEnd.setText(strEndTime !=null && !"null".equalsIgnoreCase(strEndTime) ?
										strEndTime.split(" ")[0] : "");
							}



							
							txtHours.setText(CalendarUtil.checkTime(dayStr,hourStr,minuteStr));
							// Html.fromHtml collapses raw newlines, so they become <br> first to
							// keep line breaks.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));
							
							
							// optString turns a JSON null into the text "null", which is shown
							// here as an empty remark.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							}else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							
							/**************************************加载附件数据************************/
							//处理附件信息列表
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							// A missing filepaths array skips the attachment section, and the
							// lists stay empty.
							if (jsonPathArray!=null){
								for(int i = 0; i < jsonPathArray.length(); ++i) {
									JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
									// This local type shadows the field of the same name; the
									// field is not changed.
									String type = jsonPathObj.optString("type");
									String file_name = jsonPathObj.optString("file_name");
									String create_time = jsonPathObj.optString("create_time");
									String file_path = jsonPathObj.optString("file_path");
									String deptId = jsonPathObj.optString("deptId");
									String enterpriseId = jsonPathObj.optString("enterpriseId");
									String emp_code = jsonPathObj.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									Filepaths fp = new Filepaths();
									fp.setType(type);
									fp.setFile_name(file_name);
									fp.setCreate_time(create_time);
									// The server returns a relative path, so the base URL is
									// prepended.
									fp.setFile_path(ContentLink.URL_PATH+ file_path);
									fp.setDeptId(deptId);
									fp.setEnterpriseId(enterpriseId);
									fp.setEmp_code(emp_code);
									fp.setPkId(pkId);

									boolean isImage = false;
									// The extension is the text after the last dot, compared
									// without regard to case with each entry of ImageType.images.
									// For example, "scan.JPG" gives "JPG", which matches an entry
									// "jpg". A name without a dot compares the whole name.
									for(String s : ImageType.images)
									{
										try {
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if (s.equalsIgnoreCase(fileType)) {
												isImage = true;
												break;
											}
										}catch (Exception e){
										}
									}
									if(isImage){
										imageList.add(fp);
									}else{
										fileList.add(fp);
									}
								}
								// Both adapters are notified because both lists are filled in
								// place.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
							
						}else if (return_status.equalsIgnoreCase("10000003")){
							// This status only shows the server's message.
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
	
	private void Submit(final String parmApplyID,final String parmFlagPass,final String parmAdvice,final String parmLeaderCode,final String parmUsrCode,final String parmCundang,final String parmCundangName) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url ;
		// Workflow mode posts to the userDefined endpoint and sends the enterprise id and apply
		// type "01" in place of the sender fields.
		if (!isWorkFlow){
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		}else{
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}

		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// apply_passer_code is left out entirely when no codes were picked, as with reject or an
		// empty archivist choice.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		if (!isWorkFlow){
			params.put("sender_code", gEmpCode);
			// The sender name is the applicant name that InitData put on screen, trimmed.
			params.put("sender_name", txtPson.getText().toString().trim());
		}else{
			// The enterprise id comes from the "myuser" preferences and defaults to an empty
			// string.
			String enterpriseId = getActivity().getSharedPreferences("myuser",	getActivity().MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId",enterpriseId);
			params.put("apply_type", "01");//请假申请
		}
		params.put("emp_code",parmUsrCode);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if(statusCode==401){
					AsyncHttpUtils.ExchangeToken(getActivity());
					// Same token exchange and single retry as InitData, with identical
					// arguments.
					if(!submitRetried){
						submitRetried = true;
						Submit(parmApplyID,parmFlagPass,parmAdvice,parmLeaderCode,parmUsrCode,parmCundang,parmCundangName);
						return;
					}
				}
				submitRetried = false;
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
						// The flag is reset only after both keys have parsed.
						submitRetried = false;
						// The server message is shown for every parsed reply. Only status
						// "10000001" also refreshes the waiting list and closes the activity.
						ToastUtils.showToast(getActivity(), return_info);
						if (return_status.equalsIgnoreCase("10000001")) {
							//处理成功
							Intent intent = new Intent("waitapproval.broadcast.action");  
							getActivity().sendBroadcast(intent); 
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// A relay result submits pass flag "3", using the advice and leader code chosen on the
		// relay screen.
		if (requestCode == 1000 && resultCode == 2000){
			String strAdvice = data.getStringExtra("pass_advice");
			String strLeaderName = data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			
			Submit(gApplyID, "3", strAdvice,strLeaderCode,gUsrCode,"","");
		}else if (requestCode == requestCode2 && resultCode == 10003){
				// The picker's lists replace the fields, so the next dialog sends this selection
				// to the picker again.
				psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
				usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
				strLeaderName = listToString(psonNamesArr);
				gLeaderCode = listToString(usrCodesList);
				// The check compares each picked code whole. A selection that
				// includes the current user (cundang_not_s) or the applicant gEmpCode
				// (cundang_not_b) is discarded whole, and the label is cleared.
				if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type!=null){
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
				}else if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type!=null){
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
				}else {
					cundangId = "";
					if(tv_value_type!=null){
						tv_value_type.setText(strLeaderName);
					}
				}

		}
	}

	/**
	 * Joins the items with commas and no spaces; a null or empty list gives "". For example, ["A",
	 * "B", "C"] becomes "A,B,C" because the comma is left off after the last index.
	 */
	public static String listToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i < list.size() - 1) {
					sb.append(list.get(i) + ",");
				} else {
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}
}
