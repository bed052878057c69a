/*
 * Shows one loan application to an approver and lets them agree, reject or forward it.
 * onCreateView inflates the layout once; initView reads the fragment arguments and the logged-in
 * user, wires the views and starts InitData, which posts the apply id and fills the header fields,
 * approver opinions, readers and attachment lists from the JSON reply. Agree and reject open a
 * dialog whose submit button calls Submit with pass value 1 or 2. Forwarding goes through
 * RelayDialogActivity and comes back in onActivityResult, which calls Submit with pass value 3.
 * The archive-person picker also returns through onActivityResult, filling the shared selection
 * fields that the agree submit sends, and both requests resend once after a token exchange on HTTP
 * 401.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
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
 * Implements OnClickListener so the agree, reject and relay rows share one handler that switches
 * on the clicked view's id.
 */
public class JieKuanApprovalDetail_F extends Fragment implements View.OnClickListener {

	/**
	 * Root view, inflated on the first onCreateView and then reused, so a recreated view hierarchy
	 * keeps its filled data and does not fetch again.
	 */
	private View layout;

	RelativeLayout rllSect1;
	RelativeLayout rllSect2;
	RelativeLayout rll_send_pson_name;

	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txtMoneyNums;
	TextView txtTime;
	TextView txtReason;
	TextView txtBeizhu;
	TextView txt_pson_time;
	TextView txt_send_pson_name;

	MyListView lvShenPi;
	MyListView lv2;

	LinearLayout llOperation;
	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;

	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;

	/**
	 * Apply id from the arguments, sent by the detail request, by every Submit call and by the
	 * forward result.
	 */
	String gApplyID = "";
	String gShenpiPson = "";
	/**
	 * Comma-joined codes of the picked archive persons, built by listToString in onActivityResult
	 * and sent on agree; when it is empty, Submit leaves apply_passer_code out.
	 */
	String gLeaderCode = "";
	String gUsrCode = "";
	/**
	 * Applicant code from the detail reply, null until InitData succeeds; used by the relay
	 * intent, by sender_code and by the picker check that refuses the applicant.
	 */
	String gEmpCode;

	// 转发对话框活动请求码
	private int requestCode = 1000;
	// 选择存档人
	private int requestCode2 = 3000;
	/**
	 * Argument type; the value 1 switches isDo off, and isDo is handed to both attachment
	 * adapters.
	 */
	private int type = 0;
	// 是否可以操作
	private boolean isDo = true;

	/**
	 * Parallel lists of picked names and codes, always added, replaced and cleared together. They
	 * start with the logged-in user and are passed to the picker as its preselection.
	 */
	List<String> psonNamesArr = new ArrayList<String>();
	List<String> usrCodesList = new ArrayList<String>();

	/**
	 * Value 1 shows the operation bar and both sections, value 2 hides the bar, and any other
	 * value keeps the layout's own visibility.
	 */
	String strApplyFlag = "";

	/**
	 * From the isApprovalWorkFlow argument; true hides the relay row and the agree dialog's
	 * archive row and switches Submit to the userDefined endpoint.
	 */
	Boolean isWorkFlow;
	private String strLeaderName;
	// 阅读人列表
	private List<Map<String, String>> readerData;
	// 阅读人
	private ReaderListAdapter readeradapter;

	/**
	 * Passed to Submit on agree; every picker result in onActivityResult sets it to empty.
	 */
	private String cundangId;
	/**
	 * Picked-names field of the agree dialog, assigned when that dialog opens, so onActivityResult
	 * checks it for null before writing.
	 */
	private TextView tv_value_type;
	/**
	 * Allow one token-exchange resend per request; each is set before the resend and cleared by
	 * any success or by a failure that is not retried.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Returning the cached view skips inflating again and avoids a second detail request.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.jiekuan_approval_detail_f, container,
				false);
		// initView starts the asynchronous detail request, whose reply is delivered later on the
		// main thread, after initFileView has created the image and file lists and adapters that
		// the reply fills.
		initView();
		initFileView();

		return layout;
	}

	private void initView() {
		// Without arguments the string fields keep their empty initial values and type stays 0.
		Bundle bundle = getArguments();
		if (bundle != null) {
			gApplyID = bundle.getString("apply_id");
			strApplyFlag = bundle.getString("apply_flag");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			type = bundle.getInt("type");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			if (type == 1) {
				isDo = false;
			}

		}
		// Preselects the logged-in user in the picker lists, with empty strings when nothing is
		// stored.
		SharedPreferences sp = getActivity().getSharedPreferences("myuser",
				Activity.MODE_PRIVATE);
		String strPsonCode = sp.getString("my_user_code", "");
		String strPsonName = sp.getString("my_employee_name", "");
		psonNamesArr.add(strPsonName);
		usrCodesList.add(strPsonCode);
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);
		txtMoneyNums = (TextView) layout.findViewById(R.id.txt_money);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);

		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);

		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		// Agree, reject and relay all route to onClick in this fragment.
		rllAgree.setOnClickListener(this);

		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);

		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		// The relay option is offered only outside workflow mode.
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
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

		// lvShenPi lists approver opinions and lv2 lists readers; both are filled in InitData.
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		// Runs last because the reply writes into the views found above.
		InitData(gApplyID);
	}

	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private GridView gv;
	private MyListView lv_fujian;

	private RelativeLayout add_image;
	private RelativeLayout add_file;

	/**
	 * Creates the empty image and file lists bound to their adapters; InitData appends to these
	 * same list objects and then notifies the adapters. The add buttons stay invisible because the
	 * screen only shows attachments.
	 */
	private void initFileView() {
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, isDo);
		gv.setAdapter(imageAdapter);
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, isDo);
		lv_fujian.setAdapter(fileAdapter);
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Each case only builds a dialog or starts an activity; nothing is sent until a dialog's
		// submit or a forward result.
		switch (v.getId()) {
			// 转发
			case R.id.rll_reforward_relay:
				// The relay dialog gets the applicant code from the detail reply and answers
				// through onActivityResult with requestCode.
				Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
				intent.putExtra("empCode", gEmpCode);
				startActivityForResult(intent, requestCode);
				break;
			// 不同意
			case R.id.rll_reject:
				// The reject dialog reuses the approval dialog layout with the reject hint and
				// hides the archive-person row and its divider line.
				View view_custom_dlg2 = LayoutInflater.from(getActivity()).inflate(
						R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(),
						R.style.Theme_Transparent);
				builder2.setView(view_custom_dlg2);
				final Dialog dlg2 = builder2.show();
				final EditText etAdvice2 = (EditText) view_custom_dlg2
						.findViewById(R.id.et_shengpi_name);
				TextView txtPasser2 = (TextView) view_custom_dlg2
						.findViewById(R.id.txt_shengpiren_name);
				etAdvice2
						.setHint(getResources().getString(R.string.edittext_hini_jujue));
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
						final String strAdvice2 = etAdvice2.getText().toString();
						// Pass 2 sends no leader or archive values; the empty leader code keeps
						// apply_passer_code out of the request.
						Submit(gApplyID, "2", strAdvice2, "", gUsrCode, "", "");
						dlg2.dismiss();
					}
				});
				RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.rll_leader_name);
				rll_leader_name2.setVisibility(View.GONE);

				RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2
						.findViewById(R.id.layout_line);
				layout_line.setVisibility(View.GONE);

				break;
			// 同意
			case R.id.rll_agree:

				// The agree dialog uses the same layout with the agree hint, and it shows the
				// archive-person selector unless in workflow mode.
				View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(
						R.layout.dialog_shenpi_layout, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
						R.style.Theme_Transparent);
				builder.setView(view_custom_dlg);

				final Dialog dlg = builder.show();

				final EditText etAdvice = (EditText) view_custom_dlg
						.findViewById(R.id.et_shengpi_name);
				TextView txtPasser = (TextView) view_custom_dlg
						.findViewById(R.id.txt_shengpiren_name);

				etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
				txtPasser.setText(gShenpiPson);

				RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_cancel);
				rllCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling clears the picker selection, including the preselected user,
						// so the next picker opens empty, and forgets the picked names and codes.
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
						final String strAdvice = etAdvice.getText().toString();
						if ("".equals(tv_value_type.getText().toString())) {
						}
						// Pass 1 sends the comma-joined picker codes as the leader code and the
						// joined names as the archive name; an empty selection leaves
						// apply_passer_code out.
						Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode, cundangId,
								strLeaderName);
						dlg.dismiss();
					}
				});
				RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_select_leader);
				RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg
						.findViewById(R.id.rll_leader_name);
				if (isWorkFlow) {
					rll_leader_name.setVisibility(View.GONE);
				}
				// Kept in a field so a picker result can be written into this open dialog; a name
				// picked before is shown again when the dialog reopens.
				tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
				if (!TextUtils.isEmptyString(strLeaderName)) {
					tv_value_type.setText(strLeaderName);
				}

				rll_select_leader.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The picker receives the current names and codes as preselection and
						// answers with requestCode2 and result 10003. The casts succeed because
						// the lists are created as ArrayList and replaced only by
						// getStringArrayListExtra results.
						Intent it = new Intent(getActivity(), MultipleListActivity.class);
						it.putExtra("isAll", false);
						it.putExtra("title", "选择存档人");
						it.putExtra("type", "add_member");
						it.putExtra("mov", "y");
						it.putStringArrayListExtra("pson_names_array",
								(ArrayList<String>) psonNamesArr);
						it.putStringArrayListExtra("pson_code_array",
								(ArrayList<String>) usrCodesList);
						startActivityForResult(it, requestCode2);
					}
				});
				break;
		}
	}

	/**
	 * Posts apply_Id to applyDetail and branches on the result code: 10000002 shows the revoked
	 * toast, broadcasts the wait-approval action and closes the activity, 10000001 fills the
	 * screen from root, and 10000003 toasts the server message.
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
				// On 401 the token is exchanged and the same request is sent again once with the
				// same apply id.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					// Clearing the flag lets a later 401 retry once again.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				// Any successful response clears the retry flag before parsing.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						if (return_status.equalsIgnoreCase("10000002")) {
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							Intent intent = new Intent("waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							// Finishing the host activity closes this screen after the revoked
							// notice.
							getActivity().finish();
						} else if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");

							String strDept = jsonObj.optString("dept_name");// 部门名称
							String strEmpName = jsonObj.optString("emp_name");// 申请人姓名
							String strEmpCode = jsonObj.optString("emp_code");// 申请人工号
							// Stored for the relay intent, the non-workflow sender_code and the
							// picker check against the applicant.
							gEmpCode = strEmpCode;

							String strType = jsonObj.optString("apply_type");// 申请类型
							String strMoney = jsonObj.optString("apply_money");// 借款金额
							String applyTime = jsonObj.optString("create_time");// 申请时间
							String strTime = jsonObj.optString("s_time");// 使用时间
							String strReason = jsonObj.optString("apply_main");// 申请详情
							String strBeizhu = jsonObj.optString("apply_remark");// 备注

							String sendPsonName = jsonObj.optString("forward_object_name");// 转发人
																							// 重新申请的  申请人姓名
							String strShenpiResult = jsonObj.optString("pass");//1已审批(同意)  2(不同意)
							if(strShenpiResult.equalsIgnoreCase("1") || strShenpiResult.equalsIgnoreCase("2")){

							}else if(strShenpiResult.equalsIgnoreCase("3")){

							}

							txt_pson_time.setText(applyTime);
							// The forwarder row is shown only when forward_object_name is
							// non-empty.
							if (!TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else {
								rll_send_pson_name.setVisibility(View.GONE);
							}

							// 审批人信息
							JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();

							relayData = new ArrayList<Map<String, String>>();

							// With no passers, section 2 is hidden and lvShenPi gets no adapter.
							if (iArrPassSize == 0) {
								layout.findViewById(R.id.rll_section_2).setVisibility(
										View.GONE);
							} else {
								// 是否显示审批区域标题
								boolean isShowPassTitle = false;
								// Only passers with a non-empty opinion are listed, and the
								// section shows only if at least one exists; three passers of whom
								// one wrote an opinion give a one-row list and a visible section.
								for (int i = 0; i < iArrPassSize; i++) {
									JSONObject jsonPassItemObj = jsonPassArray.optJSONObject(i);

									String strPassUpdateTime = jsonPassItemObj
											.optString("update_time");// 审批时间
									String strPassPerson = jsonPassItemObj
											.optString("apply_passer_name");// 审批人
									String strPassDept = jsonPassItemObj
											.optString("apply_dept_name");// 审批部门
									String strPassAdvice = jsonPassItemObj
											.optString("apply_passer_main");// 审批意见

									Map<String, String> map = new HashMap<String, String>();

									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);

									// 如果有审批意见，则标题的RLayout就显示
									if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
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
							}
							// 阅读人信息
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();

							readerData = new ArrayList<Map<String, String>>();

							// Every reader is listed whether or not they replied; an empty readers
							// array leaves lv2 without an adapter.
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
								readeradapter = new ReaderListAdapter(getActivity(),readerData, Dictionary.JIEKUAN);
								lv2.setAdapter(readeradapter);
							}

							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							// Maps the two-digit apply_type codes 01 to 11 to type names; any
							// other code is shown as received.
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
							// The amount is shown with the yuan unit appended after a space.
							txtMoneyNums.setText(strMoney + " " + "元");
							txtTime.setText(strTime);
							// Newlines become br tags because Html.fromHtml collapses raw line
							// breaks into spaces.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));
							// optString turns a JSON null into the text null, which is shown as
							// empty.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							// An absent filepaths array leaves both attachment lists empty and the
							// adapters unnotified.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null) {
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
									// The server base URL is prepended because the reply gives a
									// relative path.
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									// An attachment goes to the image grid when the text after its
									// last dot matches an ImageType.images entry, ignoring case,
									// and to the file list otherwise; photo.JPG matches an entry
									// jpg, and a name with no dot is compared as a whole because
									// lastIndexOf gives -1 and the substring starts at 0.
									boolean isImage = false;
									for (String s : ImageType.images) {
										// An exception in the comparison just counts as no match
										// for that entry.
										try {
											if (s.equalsIgnoreCase(file_name.substring(
													file_name.lastIndexOf(".") + 1))) {
												isImage = true;
												break;
											}
										} catch (Exception e) {
										}
									}
									if (isImage) {
										imageList.add(filePath);
									} else {
										fileList.add(filePath);
									}

								}

								// One notification after the loop refreshes both views with all
								// appended items.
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
	 * 提交操作
	 *
	 * @param parmApplyID
	 *            ：申请ID
	 * @param parmFlagPass
	 *            : 1 同意 ， 2 不同意， 3转发 （在转发对话框点击了确定）
	 * @param parmAdvice
	 *            ： 意见内容
	 * @param parmLeaderCode
	 * 			   存档人code
	 * @param parmUsrCode
	 *            ：用户编号
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass,
						final String parmAdvice, final String parmLeaderCode, final String parmUsrCode, final String parmCundang, final String parmCundangName) {
		// Chooses passApply or the userDefined endpoint by isWorkFlow and posts the decision,
		// opinion and user code.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// An empty leader code leaves apply_passer_code out, as on reject and on agree with no
		// picked person.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// Non-workflow mode sends the applicant code and the name shown in txtPson, so it depends
		// on InitData having filled them; workflow mode sends the stored enterprise id and
		// apply_type 04, the code the type table maps to the loan application.
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			params.put("sender_name", txtPson.getText().toString().trim());
		} else {
			String enterpriseId = getActivity().getSharedPreferences("myuser", Activity.MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "04");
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
					// A 401 triggers a token exchange and one resend with identical arguments.
					Submit(parmApplyID, parmFlagPass, parmAdvice, parmLeaderCode,
							parmUsrCode, parmCundang, parmCundangName);
				} else {
					// Cleared so a later 401 on another submit can still retry once.
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] responseBody) {
				submitRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// The server message is toasted for every parsed reply; only 10000001
						// broadcasts the wait-approval action and closes the activity.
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
	 * Handles the forward dialog result and the archive picker result; any other request and
	 * result pair is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The literal 1000 matches the requestCode field used when starting RelayDialogActivity.
		if (requestCode == 1000 && resultCode == 2000) {// 点击了“确定” 转发
			final String strAdvice = data.getStringExtra("pass_advice");
			data.getStringExtra("leader_name");

			final String strLeaderCode = data.getStringExtra("leader_code");

			// Pass 3 sends the forward opinion with the chosen leader code as apply_passer_code
			// and no archive values.
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
		} else if (requestCode == requestCode2 && resultCode == 10003) {
			// Replaces the selection with the picker's lists and joins them, so names A and B with
			// codes u1 and u2 give strLeaderName A,B and gLeaderCode u1,u2.
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
			strLeaderName = JieKuanApprovalDetail_F.listToString(psonNamesArr);
			gLeaderCode = JieKuanApprovalDetail_F.listToString(usrCodesList);

			// The check compares each selected code. Selecting the
			// current user or the applicant resets the whole selection, including the field's
			// text.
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
			} else if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {// 选择了 申请人
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(),
						getResources().getString(R.string.cundang_not_b));
			} else {
				// An accepted selection is shown in the agree dialog's field if that dialog has
				// been opened.
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText(strLeaderName);
				}
			}
		}
	}

	/**
	 * List<String> 拼接成字符串
	 *
	 */
	public static String listToString(List<String> list) {
		// Joins the items with commas and no trailing comma; null or an empty list gives an empty
		// string, and a, b, c becomes a,b,c.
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
