/*
 * Shows the detail of one application and lets the current user agree to it, reject it or forward
 * it. onCreateView inflates the layout once. initView reads the fragment arguments and wires the
 * three action rows, then InitData posts the application id and fills the text fields, the
 * approval history, the reader list and the image and file adapters that initFileView set up. The
 * agree and reject dialogs call Submit. Forwarding and archiver selection start other activities,
 * and their results return through onActivityResult into fields that the agree dialog later sends.
 * A 401 on either request exchanges the token and retries once.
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

/**
 * The fragment is its own click listener for the agree, reject and forward rows, and onClick
 * dispatches on the clicked view id.
 */
public class OtherApprovalDetail_F extends Fragment implements OnClickListener{
	/**
	 * Set when InitData retries after a 401, so a second 401 ends the retry instead of looping;
	 * cleared on success or on any other failure so a later load may retry again.
	 */
	private boolean initRetried = false;
	/**
	 * Same one-retry guard as initRetried, but for Submit, so a load and a submit never block each
	 * other's retry.
	 */
	private boolean submitRetried = false;

	/**
	 * Kept across view re-creation so onCreateView can return it without inflating again and
	 * without sending the detail request a second time.
	 */
	private View layout;
	TextView txtDept, txtPson, txtType,txt_send_pson_name;
	TextView txtTime, txtReason, txtBeizhu;
	MyListView lvShenPi;
	private GridView gv;
	LinearLayout llOperation;
	private MyListView lv2,lv_fujian;
	RelayListAdapter adapter = null;
	/**
	 * Approval history rows for lvShenPi; InitData keeps only passers whose advice text is
	 * non-empty.
	 */
	private List<Map<String, String>> relayData = null;
	/**
	 * Reader rows for lv2; every reader in the response is kept, with the six keys that InitData
	 * puts into each map.
	 */
	private List<Map<String, String>> readerData;
	private ReaderListAdapter readeradapter;
	/**
	 * Application id taken from the arguments; every Submit call reuses it.
	 */
	String gApplyID = "";
	String gShenpiPson = "";
	/**
	 * gLeaderCode holds the comma-joined archiver codes from the selector and is cleared by the
	 * agree dialog's cancel or by a rejected selection; gUsrCode is the current user's code from
	 * the arguments and is sent as emp_code.
	 */
	String gLeaderCode = "", gUsrCode = "";
	/**
	 * Applicant code from the detail response; it is passed to the forward activity, sent as
	 * sender_code and checked against the chosen archivers.
	 */
	String gEmpCode;
	/**
	 * Request code for RelayDialogActivity; onActivityResult only acts when it comes back with
	 * result code 2000.
	 */
	private int requestCode = 1000;
	/**
	 * Request code for MultipleListActivity; onActivityResult only acts when it comes back with
	 * result code 10003.
	 */
	private int requestCode2 = 3000;

	// 审批流程模块所用变量
	Boolean isWorkFlow;//是否走审批流程
	/**
	 * Agree, reject and forward rows; initView hides the forward row when the workflow flag is
	 * set.
	 */
	RelativeLayout rllAgree, rllReject, rllRelay;
	RelativeLayout rllSect1, rllSect2,rll_send_pson_name;

	private TextView tv_value_type;


	/*存档有关*/
	List<String> psonNamesArr = new ArrayList<String>();
	/**
	 * Codes of the chosen archivers; it and psonNamesArr are handed to the selector together so it
	 * can show the current choice, and both are replaced by the lists it returns.
	 */
	List<String> usrCodesList = new ArrayList<String>();

	private String strLeaderName;// 当审批同意的时候，如果选了存档人，需要传递回来	
	private String cundangId;
	/**
	 * A value of 1 shows the operation bar and both sections; 2 hides the bar but still shows the
	 * sections; any other value leaves the layout defaults.
	 */
	String strApplyFlag = "";
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	/**
	 * These are the same list instances the adapters hold, so InitData adds to them and then calls
	 * notifyDataSetChanged instead of building new adapters.
	 */
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private RelativeLayout btn_add_image;
	private RelativeLayout btn_add_file;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Returning the cached root skips initView and initFileView, so no listener is wired twice
		// and no request is repeated.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.other_approval_detail_f, container,
				false);
		// initView must run first because it sets isDo from the arguments, and initFileView passes
		// isDo to both adapters.
		initView();
		// InitData, started inside initView, is asynchronous, so the adapters built here exist
		// before its response fills imageList and fileList.
		initFileView();
		return layout;
	}

	private void initView() {
		Bundle bundle = getArguments();
		String strApplyID = "";
		// Without arguments the id stays empty and the flags keep their current values.
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			// A type of 1 turns isDo off before initFileView reads it; any other type leaves the
			// default true.
			type = bundle.getInt("type");
			if (type == 1) {
				isDo = false;
			}
		}
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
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
		rllRelay = (RelativeLayout) layout
				.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		// The forward row is shown only outside the approval workflow.
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		}else{
			rllRelay.setVisibility(View.GONE);
		}
		if (strApplyFlag.equalsIgnoreCase("1")) {
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		} else if (strApplyFlag.equalsIgnoreCase("2")) {
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// The response arrives later on the callback, which writes into the views found above.
		InitData(strApplyID);
	}

	/**
	 * Builds empty image and file lists bound to their adapters and hides the add buttons;
	 * INVISIBLE rather than GONE keeps their space in the layout.
	 */
	private void initFileView() {
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(),imageList, isDo);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(),fileList, isDo);
		lv_fujian.setAdapter(fileAdapter);

		btn_add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		btn_add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		btn_add_image.setVisibility(View.INVISIBLE);
		btn_add_file.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		Dialog dlg;
		switch (v.getId()) {
			// Builds the agree dialog from the shared dialog layout, with cancel, submit and
			// archiver-picker rows wired to the fields that onActivityResult updates.
			case R.id.rll_agree:
				View view_custom_dlg = LayoutInflater.from(getActivity())
						.inflate(R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
				builder.setView(view_custom_dlg);
				dlg = builder.show();
				final EditText etAdvice = (EditText) view_custom_dlg
						.findViewById(R.id.et_shengpi_name);
				final TextView txtPasser = (TextView) view_custom_dlg
						.findViewById(R.id.txt_shengpiren_name);
				etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
				txtPasser.setText(gShenpiPson);
				// The anonymous listeners capture this final copy, because the local dlg is
				// reassigned by the reject branch.
				final Dialog finalDlg = dlg;
				RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_cancel);
				rllCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancelling drops any archiver selection, so the next agree dialog starts
						// empty and submit cannot send an old choice.
						if (psonNamesArr != null) {
							psonNamesArr.clear();
						}
						if (usrCodesList != null) {
							usrCodesList.clear();
						}
						strLeaderName = "";
						gLeaderCode = "";
						finalDlg.dismiss();
					}
				});
				RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_submit);
				rllSubmit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String strAdvice = etAdvice.getText().toString();
						// Sends pass flag 1 with the archiver codes and names chosen so far; an
						// empty gLeaderCode leaves apply_passer_code out of the request.
						Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode,
								cundangId, strLeaderName);
						finalDlg.dismiss();
					}
				});

				RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_select_leader);

				RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_leader_name);

				// In the workflow the archiver row is hidden, so gLeaderCode can only be set
				// outside it.
				if (isWorkFlow) {

					rll_leader_name.setVisibility(View.GONE);
				}
				tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
				// Reopening the dialog shows the previously chosen archiver names.
				if (!TextUtils.isEmptyString(strLeaderName)) {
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
						// The casts rely on both lists being ArrayList instances, either from
						// their initializers or from getStringArrayListExtra in onActivityResult.
						it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
						it.putStringArrayListExtra("pson_code_array", (ArrayList<String>)usrCodesList);
						startActivityForResult(it, requestCode2);
					}
				});
				break;

			// The reject dialog reuses the agree layout but hides the archiver row and its divider
			// line, and it submits no archiver.
			case R.id.rll_reject:
				View view_custom_dlg2 = LayoutInflater.from(getActivity())
						.inflate(R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(),R.style.Theme_Transparent);
				builder2.setView(view_custom_dlg2);
				dlg = builder2.show();
				final EditText etAdvice2 = (EditText) view_custom_dlg2
						.findViewById(R.id.et_shengpi_name);
				final TextView txtPasser2 = (TextView) view_custom_dlg2
						.findViewById(R.id.txt_shengpiren_name);
				etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
				txtPasser2.setText(gShenpiPson);
				final Dialog finalDlg2 = dlg;
				RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.rll_cancel);
				rllCancel2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finalDlg2.dismiss();
					}
				});
				RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.rll_submit);
				rllSubmit2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String strAdvice = etAdvice2.getText().toString();
						// Pass flag 2, with empty leader code, archiver id and archiver name.
						Submit(gApplyID, "2", strAdvice, "", gUsrCode, "", "");
						finalDlg2.dismiss();
					}
				});

				RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.rll_leader_name);

				rll_leader_name2.setVisibility(View.GONE);
				RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.layout_line);
				layout_line.setVisibility(View.GONE);
				break;

			// Forwarding opens RelayDialogActivity with the applicant code; its result returns
			// through onActivityResult with requestCode.
			case R.id.rll_reforward_relay:
				Intent intent = new Intent(getActivity(),
						RelayDialogActivity.class);
				intent.putExtra("empCode", gEmpCode);
				startActivityForResult(intent, requestCode);
				break;
		}
	}

	/**
	 * Loads the application detail and dispatches on the result field. 10000002 shows a toast,
	 * broadcasts the refresh action and closes the activity; 10000001 fills the views; 10000003
	 * shows the server message.
	 */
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
				// Only the first 401 retries: the flag is set before the token exchange and the
				// repeated call, and any other failure resets it.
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
						if (return_status.equalsIgnoreCase("10000002")) {
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							// 发送广播刷新
							Intent intent = new Intent("waitapproval.broadcast.action");
							// The broadcast lets listeners of this action refresh before the
							// activity closes.
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						} else if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored so Submit, forwarding and the archiver check can use the
							// applicant code later.
							gEmpCode = strEmpCode;
							String strType = jsonObj.optString("apply_type");
							String applyTime = jsonObj.optString("create_time");
							String strInOutTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName =  jsonObj.optString("forward_object_name");
							String strShenpiResult = jsonObj.optString("pass");
							if (strShenpiResult.equalsIgnoreCase("1")) {

							} else if (strShenpiResult.equalsIgnoreCase("2")) {

							} else if (strShenpiResult.equalsIgnoreCase("3")) {

							} else {
							}

							txtTime.setText(applyTime);
							// The row with the forward target's name is shown only when the server
							// sends one.
							if(!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}

							// Passers with empty advice are dropped, and section 2 is shown only
							// if one remains. Example: three passers, one with advice, gives one
							// row and a visible section; none with advice gives an empty adapter
							// and a hidden section.
							JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<Map<String, String>>();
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
									layout.findViewById(R.id.rll_section_2).setVisibility(
											View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2).setVisibility(
											View.GONE);
								}
								adapter = new RelayListAdapter(getActivity(), relayData);
								lvShenPi.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2).setVisibility(
										View.GONE);
							}

							// Every reader is added; the adapter is set only when the array has
							// entries, so an empty array leaves lv2 without an adapter.
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr
											.getJSONObject(i);
									String readerName = jsonReaderObj
											.optString("readerName");
									String create_time = jsonReaderObj
											.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj
											.optString("replyContent");
									String replyStatus = jsonReaderObj
											.optString("replyStatus");
									String reply_time = jsonReaderObj
											.optString("reply_time");
									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									readerData.add(map);
								}
								readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.QITA);
								lv2.setAdapter(readeradapter);
							}

							txtDept.setText(strDept);
							txtPson.setText(strEmpName);

							// Two-digit type codes map to display names; a code outside 01 to 11
							// is shown as the raw text, so "12" appears as "12".
							if (strType.equalsIgnoreCase("01")) {
								strType = "请假申请";
							} else if (strType.equalsIgnoreCase("02")) {
								strType = "加班申请";
							} else if (strType.equalsIgnoreCase("03")) {
								strType = "出差申请";
							} else if (strType.equalsIgnoreCase("04")) {
								strType = "借款申请";
							} else if (strType.equalsIgnoreCase("05")) {
								strType = "报销申请";
							} else if (strType.equalsIgnoreCase("06")) {
								strType = "采购申请";
							} else if (strType.equalsIgnoreCase("07")) {
								strType = "其它申请";
							} else if (strType.equalsIgnoreCase("08")) {
								strType = "外出申请";
							} else if (strType.equalsIgnoreCase("09")) {
								strType = "费用申请";
							} else if (strType.equalsIgnoreCase("10")) {
								strType = "印章申请";
							} else if (strType.equalsIgnoreCase("11")) {
								strType = "补卡申请";
							}
							txtType.setText(strType);
							// Html.fromHtml ignores plain newlines, so each newline is turned into
							// a <br> tag to keep the line breaks.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));

							// optString returns the text "null" for a JSON null value, which is
							// shown as empty rather than as that word.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							// Server file paths are made absolute with URL_PATH, and each file
							// goes to the image or file list by its extension.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if(jsonPathArray != null){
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
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									boolean isImage = false;
									for(String imageType : ImageType.images){
										try {
											// The extension is the text after the last dot, and it
											// is compared ignoring case. Example: "a.JPG" gives
											// "JPG"; a name without a dot gives the whole name,
											// because lastIndexOf returns -1.
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if(imageType.equalsIgnoreCase(fileType)){
												isImage = true;
												break;
											}
										} catch (Exception e) { }
									}
									if(isImage){
										imageList.add(filePath);
									}else{
										fileList.add(filePath);
									}
								}
								// Both adapters are refreshed once after the loop, not once per
								// file.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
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

	/**
	 * Posts the decision for this application. The pass flag is 1 from the agree dialog, 2 from
	 * the reject dialog and 3 from the forward result. On a 401 it re-sends with the same
	 * arguments once.
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass,
						final String parmAdvice, final String parmLeaderCode,
						final String parmUsrCode, final String parmCundang,
						final String parmCundangName) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = "";
		// The endpoint depends on the workflow flag, as do the extra parameters added below.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}

		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// The passer code is sent only when non-empty, so reject, and agree with no archiver, omit
		// it.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// Outside the workflow the sender code and the name shown in txtPson are sent; inside it
		// the enterprise id from the "myuser" preferences and a fixed type are sent.
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			params.put("sender_name", txtPson.getText().toString().trim());
		} else {
			String enterpriseId = getActivity().getSharedPreferences("myuser",Context.MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "07");// 其它申请
		}
		params.put("emp_code", parmUsrCode);

		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] responseBody, Throwable error) {
				error.printStackTrace();
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode,
							parmUsrCode, parmCundang, parmCundangName);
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
						// The server message is shown for every parsed result, but only 10000001
						// broadcasts the refresh and closes the activity.
						ToastUtils.showToast(getActivity(), return_info);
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

	/**
	 * Handles the forward result, which submits right away, and the archiver-selection result,
	 * which only updates fields for the next agree.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The forward activity returns advice and a leader code, which are submitted with pass
		// flag 3; the leader name is read but not sent.
		if (requestCode == this.requestCode && resultCode == 2000) {
			String strAdvice = data.getStringExtra("pass_advice");
			String strLeader = data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
		} else if (requestCode == requestCode2 && resultCode == 10003) {
			// The selector returns the full new selection, which replaces both lists rather than
			// adding to them.
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
			// Both lists are joined with commas, so two chosen people with codes "a" and "b" give
			// gLeaderCode "a,b".
			strLeaderName = listToString(psonNamesArr);
			gLeaderCode = listToString(usrCodesList);
			// A chosen archiver is rejected when the chosen codes include the current user's
			// code or the applicant's code. Either match clears the names, codes, label and
			// cundangId, then shows a toast explaining why.
			if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(),
						getResources().getString(R.string.cundang_not_s));
			} else {
				if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if (tv_value_type != null) {
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources()
							.getString(R.string.cundang_not_b));
				} else {
					// An accepted selection resets cundangId and shows the joined names in the
					// open dialog's label, if one was created.
					cundangId = "";
					if (tv_value_type != null) {
						tv_value_type.setText(strLeaderName);
					}
				}
			}
		}
	}

	/**
	 * List转换成String
	 */
	public static String listToString(List<String> list) {
		// Joins the items with commas and no trailing comma: ["a", "b", "c"] gives "a,b,c", one
		// item gives that item, and null or empty gives "".
		StringBuilder sb = new StringBuilder();
		if(list != null && list.size() >0) {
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
	/**
	 * Field initializers run before onCreateView, so isDo is true and type is 0 when initView
	 * reads them, although they are declared last.
	 */
	private boolean isDo = true;
	private int type = 0;
}
