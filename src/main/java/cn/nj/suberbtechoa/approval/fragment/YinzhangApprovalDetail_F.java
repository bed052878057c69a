/*
 * Shows one seal-use application and lets the approver agree, reject or forward it. onCreateView
 * inflates once, and initView reads the fragment arguments, binds the views and calls InitData.
 * InitData posts the apply id and fills the fields, the passer list and the reader list from the
 * JSON reply. Agree and reject open a dialog whose submit button calls Submit with pass code "1"
 * or "2"; forward opens RelayDialogActivity, and onActivityResult then submits code "3". The
 * archive-person choice returned by MultipleListActivity is kept in shared fields that the agree
 * dialog reads, and each network call retries once after a 401 by exchanging the token.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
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

/**用印申请详情
 *
 * 审批
 *
 */
public class YinzhangApprovalDetail_F extends Fragment implements View.OnClickListener{
	/**
	 * Guards the one-time 401 retry of InitData; it is set before the retry and reset on success
	 * or on any other failure, so a second 401 in a row ends the chain.
	 */
	private boolean initRetried = false;
	/**
	 * Same one-retry guard for Submit, kept separate so a reload and a submission never consume
	 * each other's retry.
	 */
	private boolean submitRetried = false;
	private View layout;
	RelativeLayout rllSect1;//审批意见部分
	RelativeLayout rllSect2;//审批人部分
	RelativeLayout rll_send_pson_name;//接收人姓名
	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txt_send_pson_name;
	TextView txtTime;
	TextView txtReason;
	TextView txtBeizhu;
	
	LinearLayout llOperation;
	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;//转发
	MyListView lvShenPi;
	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;
	
	private MyListView lv2;
	private ReaderListAdapter readeradapter;
	private List<Map<String, String>> readerData;
	
	String gApplyID = "";//申请id
	String gShenpiPson = "";//审批人
	Boolean isWorkFlow;
	String gUsrCode = "";//当前登录人员code
	
	/**
	 * Request code for RelayDialogActivity; onActivityResult only acts on it when the result code
	 * is 2000.
	 */
	private int requestCode = 1000;//审批意见对话框
	/** 存档人员 相关 begin */
	private int requestCode2 = 3000;//选择存档人对话框
	/**
	 * Parallel lists of chosen archive-person names and codes, sent to MultipleListActivity and
	 * replaced by its result; index i of one matches index i of the other.
	 */
	List<String> psonNamesArr = new ArrayList<String>();
	List<String> usrCodesList = new ArrayList<String>();
	private TextView tv_value_type;// 存档人显示控件
	/**
	 * Comma-joined archive-person codes built by listToString; Submit sends it as
	 * apply_passer_code only when it is not empty.
	 */
	String gLeaderCode = "";// 存档人编码
	private String strLeaderName;// 存档人姓名
	private String cundangId;
	/** 存档人员 相关 end */
	String strApplyFlag = "";//"1"：待审批 2：已审批
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning the cached view when the fragment's view is rebuilt avoids inflating again and
		// avoids a second detail request.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.yinzhang_approval_detail_f, container, false);
		initView();
		return layout;
	}
	
	private void initView() {
		// Every argument is optional here; when the bundle is null the fields keep their initial
		// values.
		Bundle arguments = getArguments();
		String strApplyID = "";
		
		if (arguments != null) {
			strApplyID = arguments.getString("apply_id");
			this.gApplyID = strApplyID;
			
			isWorkFlow = arguments.getBoolean("isApprovalWorkFlow");
			
			strApplyFlag = arguments.getString("apply_flag");
			gShenpiPson = arguments.getString("shenpi_usr");//审批人姓名
			
			this.gUsrCode = arguments.getString("usr_code");//当前登录人
		}
		
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);//审批意见部分
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);//审批人部分
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);//接收人部分
		
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);
		
		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		
		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		// Forwarding is offered only outside the workflow mode; the same flag also picks the
		// submit URL in Submit.
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
			rllRelay.setVisibility(View.GONE);
		}
		
		// Flag "1" shows the agree/reject bar and flag "2" hides it; any other value leaves the
		// visibility from the layout untouched.
		if (strApplyFlag.equalsIgnoreCase("1")) {//审批操作
			llOperation.setVisibility(View.VISIBLE);
			
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
			
		}else if (strApplyFlag.equalsIgnoreCase("2")) {//已审批
			llOperation.setVisibility(View.GONE);
			
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
			
		}
		
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		// Uses the local id, which is still "" when there were no arguments, so the request then
		// carries an empty apply_Id.
		InitData(strApplyID);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder;
		
		switch (v.getId()) {
		case R.id.rll_agree:
			
			final View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_shenpi_layout, null);

			builder = new AlertDialog.Builder(getActivity(),
					R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			// show() builds and displays the dialog in one step; the returned Dialog is captured
			// so the inner listeners can dismiss it.
			final Dialog dlg = builder.show();

			final EditText etAdvice = (EditText) view_custom_dlg.findViewById(R.id.et_shengpi_name);//审批意见
			final TextView txtPasser = (TextView) view_custom_dlg.findViewById(R.id.txt_shengpiren_name);//审批人
			
			etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);
			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling discards the archive choice, so the next agree dialog starts with
					// an empty label and no codes are sent.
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
			
			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice.getText().toString();//审批意见
					String strCundangPson = tv_value_type.getText().toString();
					// Pass code "1" sends the comma-joined archive codes in gLeaderCode; the
					// selection is not cleared here, so a later agree dialog shows it again.
					Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode, cundangId, strLeaderName);
					dlg.dismiss();
				}
			});
			
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
			// In workflow mode the archive-person row is hidden, but gLeaderCode is still passed
			// to Submit if a choice exists.
			if (isWorkFlow) {
				rll_leader_name.setVisibility(View.GONE);
			}
			// Re-pointed at each newly opened dialog, so onActivityResult writes the chosen names
			// into the dialog that is currently shown.
			tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
			if (!TextUtils.isEmptyString(strLeaderName)) {
				tv_value_type.setText(strLeaderName);
			}
			rll_select_leader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(getActivity(),MultipleListActivity.class);
					it.putExtra("isAll", false);
					it.putExtra("title", "选择存档人");
					it.putExtra("type", "add_member");
					it.putExtra("mov", "y");
					
					// The current choice is passed to the picker; the casts hold because both
					// fields are created as ArrayList and replaced with the picker's returned
					// ArrayLists.
					it.putStringArrayListExtra("pson_names_array",(ArrayList<String>) psonNamesArr);
					it.putStringArrayListExtra("pson_code_array",(ArrayList<String>) usrCodesList);
					startActivityForResult(it, requestCode2);
				}
			});
			break;
		case R.id.rll_reject:
			
			final View view_custom_dlg2 = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_shenpi_layout, null);

			builder = new AlertDialog.Builder(getActivity(),
					R.style.Theme_Transparent);
			builder.setView(view_custom_dlg2);
			final Dialog dlg2 = builder.show();

			final EditText etAdvice2 = (EditText) view_custom_dlg2.findViewById(R.id.et_shengpi_name);//审批意见
			final TextView txtPasser2 = (TextView) view_custom_dlg2.findViewById(R.id.txt_shengpiren_name);//审批人
			
			etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});
			
			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();//审批意见
					// Rejection sends pass code "2" with no leader code, so Submit omits
					// apply_passer_code.
					Submit(gApplyID, "2", strAdvice2, "", gUsrCode, "", "");
					dlg2.dismiss();
				}
			});
			
			RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
			// The reject dialog reuses the agree layout, so the archive row and its divider are
			// hidden here.
			rll_leader_name2.setVisibility(View.GONE);
			RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);
			
			break;
            case R.id.rll_reforward_relay://重新转发，转收
                Intent intent = new Intent(getActivity(),RelayDialogActivity.class);
                // gEmpCode is filled only by a successful InitData reply, so before that it is
                // null.
                intent.putExtra("empCode", gEmpCode);
                startActivityForResult(intent, requestCode);
                break;
		default:
			break;
		}
	}
	
	/**
	 * Applicant's code from the detail reply; used for the forward dialog, as sender_code in
	 * Submit, and to reject the applicant as archive person.
	 */
	String gEmpCode;
	
	private void InitData(final String parmApplyID) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Only the first 401 triggers a token exchange and a fresh InitData call with the
				// same id; other failures just reset the flag.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				initRetried = false;
				if (statusCode == 200) {

					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The three result codes lead to: a toast, the waitapproval broadcast and
						// closing the activity; filling the screen from root; or showing the
						// server message.
						if (return_status.equalsIgnoreCase("10000002")) {
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							Intent intent = new Intent("waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						
						}else if (return_status.equalsIgnoreCase("10000001")) {
							
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored in a field because forwarding, Submit and the archive check
							// all need the applicant code after this callback returns.
							gEmpCode = strEmpCode;
							
							String strType = jsonObj.optString("apply_type");
							String strTime = jsonObj.optString("create_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							String strShenpiResult = jsonObj.optString("pass");// 0:待审批  1：通过  2：被拒
							
							if (strShenpiResult.equalsIgnoreCase("1")) {
								

							}else if(strShenpiResult.equalsIgnoreCase("2")){
								

							}else if(strShenpiResult.equalsIgnoreCase("3")){
								

							}
							
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else {
								rll_send_pson_name.setVisibility(View.GONE);
							}
							
							JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<Map<String, String>>();
							// Only passer entries with a non-empty opinion become rows; e.g. three
							// passers where one wrote an opinion give one row and a visible
							// section 2.
							if (iArrPassSize != 0) {
								boolean isShowPassTitle = false;
								for (int i = 0; i < iArrPassSize; i++) {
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
									
									// isShowPassTitle ends up true exactly when at least one row
									// was added, so section 2 is hidden when every opinion is
									// empty.
									if (!isShowPassTitle) {
										if (!TextUtils.isEmptyString(strPassAdvice)) {
											isShowPassTitle = true;
										}
									}
									if (!TextUtils.isEmptyString(strPassAdvice)) {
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
							
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							// Each reader becomes one map with the same six keys that
							// ReaderListAdapter receives; with no readers no adapter is set.
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj.optString("readerName");
									String create_time = jsonReaderObj.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");
									
									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
								
								readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.YINZHANG);
								lv2.setAdapter(readeradapter);
								
							}
							
							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							
							// Maps the codes "01" to "11" to display names, e.g. "10" becomes
							// 印章申请; any other code is shown as received.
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
							} else if (strType.equalsIgnoreCase("09")) {
								strType = "费用申请";
							} else if (strType.equalsIgnoreCase("10")) {
								strType = "印章申请";
							} else if (strType.equalsIgnoreCase("11")) {
								strType = "补卡申请";
							}
							
							txtType.setText(strType);
							txtTime.setText(strTime);
							
							// Html.fromHtml folds plain newlines into spaces, so they are turned
							// into <br> first to keep the line breaks.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));
							
							// optString gives the text "null" for a JSON null value, which is
							// shown as an empty remark instead.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							}else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}

						} else if (return_status.equalsIgnoreCase("10000003")) {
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
	
	/**通过、拒绝或者转发
	 * @param parmApplyID
	 * @param parmFlagPass
	 * @param parmAdvice
	 * @param parmUsrCode
	 */
	private void Submit(final String parmApplyID, 
			final String parmFlagPass,
			final String parmAdvice,
			final String parmLeaderCode,
			final String parmUsrCode,
			final String parmCundang,
			final String parmCundangName) {
		
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		// Non-workflow applications use passApply.action; workflow ones use the userDefined
		// variant with different extra parameters below.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);//1 通过 2 拒绝 3 转发
		params.put("apply_passer_main", parmAdvice);
		// An empty code means no archive or forward person, so the parameter is left out of the
		// request.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// The sender name is read from the view filled by InitData, so submitting before the
		// detail has loaded sends whatever the view shows.
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);//申请人编码
			params.put("sender_name", txtPson.getText().toString().trim());//申请人姓名
		} else {
			// The enterprise id comes from the myuser preferences with "" as default, and
			// apply_type is fixed at "10" for this screen.
			String enterpriseId = getActivity().getSharedPreferences("myuser", Context.MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "10");//申请类型：此处写死，不用修改
		}
		params.put("emp_code", parmUsrCode);//当前登录人编码
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// Resends the same arguments once after the token exchange; the flag stops a
					// second retry.
					Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode, parmUsrCode, parmCundang, parmCundangName);
				} else {
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {

					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						
						// The server message is shown once, whatever the result.
						ToastUtils.showToast(getActivity(), return_info);
						
						// Only the success code closes the screen, after the same broadcast that
						// the revoked case sends.
						if (return_status.equalsIgnoreCase("10000001")) {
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
		// A forward result: the advice and leader code from RelayDialogActivity are submitted with
		// pass code "3".
		if (requestCode == this.requestCode && resultCode == 2000) {
			String strAdvice = data.getStringExtra("pass_advice");
			String strLeaderName = data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");//转发人
			
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
		} else if (requestCode == requestCode2 && resultCode == 10003) {
			// 从 MultipleListActivity 中获取存档人数据
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");

			// Both joined strings are built before the checks; the early returns below reset them
			// to "" again.
			strLeaderName = listToString(psonNamesArr);
			gLeaderCode = listToString(usrCodesList);
			
			// The selection is dropped as a whole if the chosen codes include the current
			// user's code. The check compares whole codes in the returned list. Returning early
			// keeps the state and the label empty.
			if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {//选择了当前登录人
				psonNamesArr.clear();
				usrCodesList.clear();
				
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
				return;
			}
			
			// Same discard as above when the choice includes the applicant, with its own toast
			// message.
			if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {//选择了申请人
				psonNamesArr.clear();
				usrCodesList.clear();
				
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
				return;
			}
			
			// A valid choice only updates the label; the codes are sent later, when the agree
			// dialog is submitted.
			cundangId = "";
			if (tv_value_type != null) {
				tv_value_type.setText(strLeaderName);
			}
		}
	}
	
	/**
	 * Joins the items with commas and no trailing separator, e.g. ["a","b","c"] gives "a,b,c"; a
	 * null or empty list gives "".
	 */
	public static String listToString(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// Every item except the last is followed by a comma, so a single item is returned
				// unchanged.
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
