/*
 * Shows one application's details to an approver and lets them agree, reject or forward it. On
 * creation the fragment reads the apply id and flags from its arguments, binds the views and posts
 * the id to the detail endpoint. The response fills the text fields, the approvers who left
 * advice, the readers and the image grid and file list. Agree and reject open a dialog that posts
 * pass code "1" or "2" through Submit, and forward starts a picker whose result posts code "3".
 * Archive persons chosen in onActivityResult are kept in fields that the agree submit sends, and
 * both requests resend once after a token exchange on 401.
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

public class WaichuApprovalDetail_F extends Fragment implements OnClickListener{
	/**
	 * One-shot guards for the 401 retry in InitData and Submit: set before the single resend, and
	 * reset to false on any success or on the next failure, so each call gets at most one token
	 * exchange.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	
	RelativeLayout rllSect1;
	RelativeLayout rllSect2;
	RelativeLayout rll_send_pson_name;
	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txt_pson_time;
	TextView txt_send_pson_name;
	TextView txtTimeBegin;
	TextView txtTimeEnd;
	TextView et_hour;
	TextView txtReason;
	TextView txtBeizhu;
	
	LinearLayout llOperation;
	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;
	MyListView lvShenPi;
	private MyListView lv2;
	private View layout;
	
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	
	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;
	private List<Map<String, String>> readerData = null;
	private ReaderListAdapter readeradapter;
	/**
	 * Apply id from the arguments; every Submit call sends it, including the one started from
	 * onActivityResult.
	 */
	String gApplyID = "";
	/**
	 * Approver name shown in the agree and reject dialogs.
	 */
	String gShenpiPson = "";
	/**
	 * Comma-joined codes of the chosen archive persons, built by listToString; the agree submit
	 * sends it and it is cleared on cancel or on a rejected selection.
	 */
	String gLeaderCode = "";
	/**
	 * Current user's code, sent as emp_code and checked against the archive selection.
	 */
	String gUsrCode = "";
	/**
	 * Request code for the forward picker; onActivityResult tests the literal 1000, so keep the
	 * two in step.
	 */
	private int requestCode = 1000;
	/**
	 * Request code for the archive-person picker, matched by this field in onActivityResult.
	 */
	private int requestCode2 = 3000;
	/**
	 * Chooses the submit endpoint and its parameters, and hides the forward button and archive row
	 * in the agree dialog when true.
	 */
	Boolean isWorkFlow;
	private int type = 0;
	/**
	 * Becomes false when the argument type is 1 and is handed to both attachment adapters.
	 */
	private boolean isDo = true;
		/**
		 * Names and codes of the chosen archive persons, kept index-aligned; they are sent to the
		 * picker and replaced by its result.
		 */
		List<String> psonNamesArr = new ArrayList<String>();
		List<String> usrCodesList = new ArrayList<String>();
		
		private String cundangId;
		private String strLeaderName;
		String gEmpCode;
	/**
	 * Points at the archive-name text of the most recently opened agree dialog, so a picker result
	 * can be written into it.
	 */
	private TextView tv_value_type;
	String strApplyFlag = "";//是否已经审批
	private GridView gv;
	private MyListView lv_fujian;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is cached, so a repeated onCreateView returns it unchanged and neither
		// rebinds the views nor fetches the details again.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.waichu_approval_detail_f, container, false);
		// initView starts the request, but the response handler adds to imageList and fileList,
		// which initFileView creates; the callback is delivered afterwards, so both exist by then.
		initView();
		initFileView();
		return layout;
	}

	private void initView() {
		
		// Every argument is read here; without arguments the id stays empty and the other fields
		// keep their defaults.
		Bundle bundle = getArguments();
		String strApplyID = "";
		if(bundle != null)
		{
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			type = bundle.getInt("type");
			// A type of 1 turns isDo off for the attachment adapters created in initFileView.
			if(type==1){
				isDo = false;
			}
		}
		
		rllSect1 = (RelativeLayout)layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout)layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout)layout.findViewById(R.id.rll_send_pson_name);
		txtDept = (TextView)layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView)layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView)layout.findViewById(R.id.txt_type_name);
		txt_pson_time = (TextView)layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView)layout.findViewById(R.id.txt_send_pson_name);
		txtTimeBegin = (TextView)layout.findViewById(R.id.txt_time_begin);
		txtTimeEnd = (TextView)layout.findViewById(R.id.txt_time_end);
		et_hour = (TextView)layout.findViewById(R.id.et_hour);
		txtReason = (TextView)layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView)layout.findViewById(R.id.txt_checkin_beizhu);
		llOperation = (LinearLayout)layout.findViewById(R.id.ll_operation);
		

		rllAgree = (RelativeLayout)layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		
		rllReject = (RelativeLayout)layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		
		rllRelay = (RelativeLayout)layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		
		if(!isWorkFlow)//工作流审批时隐藏转发按钮
		{
			rllRelay.setVisibility(View.VISIBLE);
		}
		else
			rllRelay.setVisibility(View.GONE);
		
		// Flag "1" shows the operation bar and both sections, "2" hides the operation bar, and any
		// other value leaves the layout's own visibility.
		if(strApplyFlag.equalsIgnoreCase("1"))
		{
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE); 
			rllSect2.setVisibility(View.VISIBLE); 
		}
		else if(strApplyFlag.equalsIgnoreCase("2"))
		{
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE); 
			rllSect2.setVisibility(View.VISIBLE);
		}
		
		lvShenPi = (MyListView)layout.findViewById(R.id.lv_shenpi);
		lv2=(MyListView)layout.findViewById(R.id.lv_cundang);
		// The detail request posts the id read above; if no arguments were given, it posts an
		// empty id.
		InitData(strApplyID);
	}
	private void initFileView() {
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, this.isDo);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, this.isDo);
		lv_fujian.setAdapter(fileAdapter);
		
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		// The add buttons stay hidden here; INVISIBLE keeps the space they take in the layout.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Agree dialog: submit sends pass code "1" with the typed advice and the current archive
		// selection.
		case R.id.rll_agree:{
			View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			final Dialog dlg = builder.show();
			final EditText etAdvice = (EditText)view_custom_dlg.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser =  (TextView)view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
			
			etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);
			
			RelativeLayout rllCancel = (RelativeLayout)view_custom_dlg.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Cancelling drops any archive selection, so the next agree dialog starts with
					// none.
					if (psonNamesArr != null) {
						psonNamesArr.clear();
					}
					if (usrCodesList != null) {
						usrCodesList.clear();
					}
					strLeaderName = "";
					gLeaderCode = "";
					dlg.dismiss();
				}
			});
			RelativeLayout rllSubmit = (RelativeLayout)view_custom_dlg.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice.getText().toString();
					if("".equals(tv_value_type.getText().toString()))
					{
					}
					// The dialog closes right away; the result only arrives later as a toast, and
					// on result 10000001 the activity finishes.
					Submit(gApplyID,"1",strAdvice,gLeaderCode,gUsrCode,cundangId, strLeaderName);
					dlg.dismiss();
				}
			});
			
			//存档人选择
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
			if(isWorkFlow)//工作流审批时隐藏存档人选择
			{
				rll_leader_name.setVisibility(View.GONE);
			}
			// Re-pointed at each new dialog so onActivityResult fills the open one; an earlier
			// choice is shown again when the dialog reopens.
			tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
			if(!TextUtils.isEmptyString(strLeaderName))
			{
				tv_value_type.setText(strLeaderName);
			}
			rll_select_leader.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The current names and codes go to the picker, which answers under
					// requestCode2 with result 10003.
					Intent it = new Intent(getActivity(),MultipleListActivity.class);
					it.putExtra("isAll", false);
					it.putExtra("title", "选择存档人");
					it.putExtra("type", "add_member");
					it.putExtra("mov", "y");
					// The casts hold because both lists are created as ArrayList and later
					// replaced by getStringArrayListExtra results.
					it.putStringArrayListExtra("pson_names_array", (ArrayList<String>)psonNamesArr);
					it.putStringArrayListExtra("pson_code_array", (ArrayList<String>)usrCodesList);
					startActivityForResult(it, requestCode2);
				}
			});
		}
		break;
		
		case R.id.rll_reforward_relay:{
			
			Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
			// gEmpCode is filled by the detail response, so before it arrives this extra is null.
			intent.putExtra("empCode", gEmpCode);
			startActivityForResult(intent, requestCode);
		}
		break;
		
		case R.id.rll_reject:{
			// Reject dialog reuses the agree layout but posts pass code "2" with no archive code,
			// and it hides the archive row and its divider.
			View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			final Dialog dlg = builder.show();
			final EditText etAdvice2 = (EditText)view_custom_dlg.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser2 =  (TextView)view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
			
			etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			
			RelativeLayout rllCancel2 = (RelativeLayout)view_custom_dlg.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			RelativeLayout rllSubmit2 = (RelativeLayout)view_custom_dlg.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();
					Submit(gApplyID,"2",strAdvice2,"",gUsrCode,"","");
					dlg.dismiss();
				}
			});
			
			RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
			rll_leader_name2.setVisibility(View.GONE);
			
			RelativeLayout layout_line = (RelativeLayout) view_custom_dlg.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);
		}
		break;

		default:
			break;
		}
		
	}
	
	/**
	 * 初始化数据
	 */
	private void InitData(final String parmApplyID)
	{
		// Posts the apply id and renders the reply; it also re-calls itself once after a token
		// exchange when the request fails with 401.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH +"/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);

		client.post(url,params,new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}

			}

			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				initRetried = false;
				
				if(statusCode==200)
				{
					String retData = new String(responseBody);
					try {							
					JSONObject jsonObject = new JSONObject(retData);
					
					// getString throws when result or message is missing; the catch below only
					// logs, so nothing changes on screen.
					String return_status = jsonObject.getString("result");
					String return_info = jsonObject.getString("message");
					// Result 10000002 toasts, broadcasts the same refresh action as a successful
					// submit and closes the activity; 10000001 renders the details; 10000003
					// toasts the server message.
					if(return_status.equalsIgnoreCase("10000002"))
					{
						ToastUtils.showToast(getActivity(), "该申请已撤销");
						Intent intent = new Intent("waitapproval.broadcast.action");
						getActivity().sendBroadcast(intent);
						getActivity().finish();
					}	
					else if(return_status.equalsIgnoreCase("10000001"))
					{
						// optDouble yields NaN when day is absent; the three values are combined
						// by CalendarUtil.checkTime below.
						double dayStr = jsonObject.optDouble("day");
						String hourStr = jsonObject.optString("hour");
						String minuteStr = jsonObject.optString("miniute");
					
						JSONObject jsonObj = jsonObject.optJSONObject("root");
						String strDept = jsonObj.optString("dept_name");
						String strEmpName = jsonObj.optString("emp_name");
						String strEmpCode = jsonObj.optString("emp_code");
						// Kept for the forward picker, Submit's sender_code and the
						// archive-selection check.
						gEmpCode = strEmpCode;
						String strType = jsonObj.optString("apply_type");
						String strBeginTime = jsonObj.optString("s_time");
						String strEndTime = jsonObj.optString("e_time");
						String strReason = jsonObj.optString("apply_main");
						String strBeizhu = jsonObj.optString("apply_remark");
						String strTime = jsonObj.optString("create_time");
						String sendPsonName = jsonObj.optString("forward_object_name");
						String strShenpiResult = jsonObj.optString("pass");
						if(strShenpiResult.equalsIgnoreCase("1")||strShenpiResult.equalsIgnoreCase("2")||!strShenpiResult.equalsIgnoreCase("3"))
				        {
				        	
				        }
						txt_pson_time.setText(strTime);
						//转发人员为空，则要隐藏区域
						if(!TextUtils.isEmptyString(sendPsonName)){
							txt_send_pson_name.setText(sendPsonName);
							rll_send_pson_name.setVisibility(View.VISIBLE);
						}else{
							rll_send_pson_name.setVisibility(View.GONE);
						}
						
						// 审批人
						JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
						// Only approvers with non-empty advice are listed, and section 2 shows
						// only if at least one exists; for example, three approvers with advice
						// from one of them give a one-row list and a visible section.
						int iArrPassSize = jsonPassArray.length();
						relayData = new ArrayList<Map<String,String>>();
						if(iArrPassSize==0)
						{
							layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
						}else{
							boolean isShowPassTitle = false;
							for(int i=0;i<iArrPassSize;i++)
							{
								JSONObject jsonPassItemObj = jsonPassArray.optJSONObject(i);
								String strPassUpdateTime = jsonPassItemObj.optString("update_time");
								String strPassPerson = jsonPassItemObj.optString("apply_passer_name");
								String strPassDept = jsonPassItemObj.optString("apply_dept_name");
								String strPassAdvice = jsonPassItemObj.optString("apply_passer_main");
								
								Map<String, String> map = new HashMap<String,String>();
								map.put("passer_time", strPassUpdateTime);
								map.put("passer_person", strPassPerson);
								map.put("passer_dept", strPassDept);
								map.put("passer_advice", strPassAdvice);
								if(!isShowPassTitle&&!TextUtils.isEmptyString(strPassAdvice))
									isShowPassTitle = true;
								if(!TextUtils.isEmptyString(strPassAdvice))
									relayData.add(map);
							}
							if(isShowPassTitle)
							{
								layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
							}else
							{
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}
							adapter = new RelayListAdapter(getActivity(),relayData);
							lvShenPi.setAdapter(adapter);
						}
						
						// 阅读人
						JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
						// The reader adapter is only set when the array has entries, so an empty
						// array leaves lv2 without an adapter.
						int iReaderArrLen = jsonReaderArr.length();
						readerData = new ArrayList<Map<String,String>>();
						
						if(iReaderArrLen!=0)
						{				
							for(int i=0;i<iReaderArrLen;i++)
							{
								JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
								String readerName = jsonReaderObj.optString("readerName");
								String create_time = jsonReaderObj.optString("create_time");
								String readed = jsonReaderObj.optString("readed");
								String replyContent = jsonReaderObj.optString("replyContent");
								String replyStatus = jsonReaderObj.optString("replyStatus");
								String reply_time = jsonReaderObj.optString("reply_time");

								Map<String, String> map = new HashMap<String,String>();
								map.put("readerName", readerName);
								map.put("create_time", create_time);
								map.put("readed", readed);
								map.put("replyContent", replyContent);
								map.put("replyStatus", replyStatus);
								map.put("reply_time", reply_time);
								readerData.add(map);
							}
							readeradapter = new ReaderListAdapter(getActivity(),readerData,Dictionary.WAICHU);
							lv2.setAdapter(readeradapter);
						}
						
						txtDept.setText(strDept);
						txtPson.setText(strEmpName);
						// Two-digit type codes map to labels; any other code is shown as received.
						if(strType.equalsIgnoreCase("01"))
						{
							strType = "请假申请";
						}
						else if(strType.equalsIgnoreCase("02"))
						{
							strType = "加班申请";
						}
						else if(strType.equalsIgnoreCase("03"))
						{
							strType = "出差申请";
						}
						else if(strType.equalsIgnoreCase("04"))
						{
							strType = "借款申请";
						}
						else if(strType.equalsIgnoreCase("05"))
						{
							strType = "报销申请";
						}
						else if(strType.equalsIgnoreCase("06"))
						{
							strType = "采购申请";
						}
						else if(strType.equalsIgnoreCase("07"))
						{
							strType = "其它申请";
						}
						else if(strType.equalsIgnoreCase("08"))
						{
							strType = "外出申请";
						}
						else if(strType.equalsIgnoreCase("09"))
						{
							strType = "费用申请";
						}
						else if(strType.equalsIgnoreCase("10"))
						{
							strType = "印章申请";
						}
						else if(strType.equalsIgnoreCase("11"))
						{
							strType = "补卡申请";
						}
						txtType.setText(strType);
						txtTimeBegin.setText(strBeginTime);
						txtTimeEnd.setText(strEndTime);
						et_hour.setText(CalendarUtil.checkTime(dayStr, hourStr, minuteStr));
						// Newlines become <br> because Html.fromHtml treats raw newlines as plain
						// whitespace.
						strReason = strReason.replace("\n", "<br>");
						txtReason.setText(Html.fromHtml(strReason));
						// Android's org.json optString returns the text "null" for a JSON null, so
						// that case is shown as empty.
						if(strBeizhu.equalsIgnoreCase("null"))
						{
							txtBeizhu.setText("");
						}
						else
						{
							strBeizhu = strBeizhu.replace("\n", "<br>");
							txtBeizhu.setText(Html.fromHtml(strBeizhu));
						}
						
						JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
						if (jsonPathArray !=null){
							for (int i = 0; i < jsonPathArray.length(); i++) {
								JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
									
								String type = jsonPathObj.optString("type");
								String file_name = jsonPathObj.optString("file_name");
								String create_time = jsonPathObj.optString("create_time");
								String file_path = jsonPathObj.optString("file_path");
								String deptId = jsonPathObj.optString("deptId");
								String enterpriseId = jsonPathObj.optString("enterpriseId");
								String emp_code = jsonPathObj.optString("emp_code");
								String pkId = jsonPathObj.optString("pkId");

								
								Filepaths filePath = new Filepaths();
								filePath.setType(type);
								filePath.setFile_name(file_name);
								filePath.setCreate_time(create_time);
								// Stored paths are relative, so the server base URL is prefixed
								// before the adapters use them.
								filePath.setFile_path(ContentLink.URL_PATH +file_path);
								filePath.setDeptId(deptId);
								filePath.setEnterpriseId(enterpriseId);
								filePath.setEmp_code(emp_code);
								filePath.setPkId(pkId);
								
								boolean isImage = false;
								// The text after the last dot is compared case-insensitively with
								// each known image type, so "scan.JPG" gives "JPG"; a name with no
								// dot compares the whole name, since lastIndexOf returns -1;
								// errors are ignored per type, leaving the entry a file.
								for(String imageType:ImageType.images){
									try {
										String fileType = file_name.substring(
												file_name.lastIndexOf(".") + 1);
										if (imageType.equalsIgnoreCase(fileType)) {
											isImage = true;
											break;
										}
									} catch (Exception e) {

									}
								}
								if (isImage) {
									imageList.add(filePath);
								}else{
									fileList.add(filePath);
								}
							}
							
							// Both adapters are notified once, after every entry has been sorted.
							imageAdapter.notifyDataSetChanged();
							fileAdapter.notifyDataSetChanged();
						}
					}
					else if(return_status.equalsIgnoreCase("10000003"))
					{
						ToastUtils.showToast(getActivity(), return_info);
					}
					
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}	
						
		}						
	});
						
	}
	
	/**
	 * 提交审批
	 */
	private void Submit(final String parmApplyID,final String parmFlagPass,final String parmAdvice,final String parmLeaderCode,final String parmUsrCode,final String parmCundang,final String parmCundangName)
	{
		// Posts one approval decision; the endpoint and some parameters depend on isWorkFlow, and
		// it resends once after a token exchange on 401.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		if(!isWorkFlow)
		{
			url =ContentLink.URL_PATH + "/phone/passApply.action";
		}else
		{
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// Only a non-empty code is sent, so reject, and agree with no archive person chosen, both
		// leave apply_passer_code out.
		if(!parmLeaderCode.equalsIgnoreCase(""))
		{
			params.put("apply_passer_code", parmLeaderCode);
		}
		if(!isWorkFlow)
		{
			// Sender code and name come from the loaded details, so they are empty or null if the
			// details have not arrived.
			params.put("sender_code", gEmpCode);
			params.put("sender_name", txtPson.getText().toString().trim());
		}else
		{
			// The enterprise id is read from the "myuser" preferences, defaulting to an empty
			// string; apply_type is fixed at "08", the code this screen labels as 外出申请.
			String enterpriseId = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE).getString("my_enterprise_id","");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "08");
		}
		params.put("emp_code", parmUsrCode);
		

		client.post(url,params,new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same single retry as InitData, guarded by its own flag so the two calls do not
				// share a retry.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID,parmFlagPass,parmAdvice,parmLeaderCode,parmUsrCode,parmCundang,parmCundangName);	
				} else {
					submitRetried = false;
				}

			}

			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				submitRetried = false;
				
				if(statusCode==200)
				{
					String retData = new String(responseBody);
					try {							
					JSONObject jsonObject = new JSONObject(retData);
					
					String return_status = jsonObject.getString("result");
					String return_info = jsonObject.getString("message");		
					// The server message is toasted once, whatever the result code.
					if(return_status.equalsIgnoreCase("10000001"))
					{
						ToastUtils.showToast(getActivity(), return_info);
						// 刷新广播待审批界面
						Intent intent = new Intent("waitapproval.broadcast.action");
						getActivity().sendBroadcast(intent);
						// Finishing after the broadcast closes the detail screen once the decision
						// is accepted.
						getActivity().finish();
					}			
					else
					{
						ToastUtils.showToast(getActivity(), return_info);
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}	
						
		}						
	});
						
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forward result: the picker's advice and leader code are submitted with pass code "3";
		// the leader name is read but not passed on.
		if(requestCode==1000&&resultCode==2000)
		{
			String strAdvice = data.getStringExtra("pass_advice");
			data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			Submit(gApplyID,"3",strAdvice,strLeaderCode,gUsrCode,"","");
		}else
			//选择存档人
			if (requestCode == requestCode2 && resultCode == 10003) {
				// The picker's lists replace the current ones and are joined by listToString, for
				// example ["A","B"] becoming "A,B".
				psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
				usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
				strLeaderName = listToString(psonNamesArr);
				gLeaderCode = listToString(usrCodesList);
				// The selected codes are tested for the current user's code. If one matches, the
				// whole selection is discarded and a toast explains why.
				if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {//如果选择的人中包含自身，则不能选择
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type != null) {
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
				}else if(usrCodesList != null && usrCodesList.contains(gEmpCode)){
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type != null) {
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
				}else {/*如果不包含，即组织中的其他人*/
					// Accepted selections are shown in the open dialog.
					cundangId = "";
					if(tv_value_type != null) {
						tv_value_type.setText(strLeaderName);
					}
				}
			}
		}
	
	/**
	 * List集合转为String,并以","隔开
	 */
	public static String listToString(List<String> list){
		// Joins the items with commas and no spaces; null or empty input gives "", and a single
		// item gives that item unchanged.
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if(i<list.size()-1){
					sb.append(list.get(i)+",");
				}else{
					sb.append(list.get(i));
				}
			}
		}
		return sb.toString();
	}
}
