/*
 * Shows one business-trip approval request loaded from the server and lets the approver agree,
 * reject or forward it. onCreateView inflates the layout once, and initView reads the fragment
 * arguments, binds the views and calls InitData. InitData posts the apply id to applyDetail.action
 * and fills in the text fields, the approval-opinion list, the reader list and the attachment
 * lists. The agree and reject dialogs and the relay activity's result all end in Submit, which
 * posts the decision and finishes the host activity on success. The archive-person picker's result
 * is held in shared fields that the agree dialog later sends, and each request is resent once
 * after a 401 with a fresh token.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.annotation.SuppressLint;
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
 * 出差审批
 */
public class ChuChaiApprovalDetail_F extends Fragment implements
		OnClickListener {
	/**
	 * Set just before InitData resends after a 401 and cleared on success or on any other failure,
	 * so a run of 401s causes at most one resend.
	 */
	private boolean initRetried = false;
	/**
	 * Does the same as initRetried, but for Submit's request.
	 */
	private boolean submitRetried = false;
	/**
	 * Rebuilt on every successful detail load from relayData and set on lvShenPi.
	 */
	RelayListAdapter adapter = null;
	// 办件数据集合
	private List<Map<String, String>> relayData = null;

	// 传阅人
	private ReaderListAdapter readeradapter;
	/**
	 * Each row holds readerName, create_time, readed, replyContent, replyStatus and reply_time
	 * exactly as the server sent them.
	 */
	private List<Map<String, String>> readerData;

	/**
	 * Created in onCreateView before any request is made; the detail callback uses it to turn the
	 * transport code into names.
	 */
	Dictionary dictionary;
	private View layout;
	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	// 开始时间
	TextView txtTimeBegin;
	// 结束时间
	TextView txtTimeEnd;
	// 总时长
	TextView txtHours;
	// 出差起点
	TextView txtAddr;
	// 出差终点
	TextView etAddr2;
	// 交通工具
	TextView txt_jt;

	// 出差理由
	TextView txtReason;
	TextView txtBeizhu;
	/**
	 * Holds the agree, reject and relay buttons; only apply_flag "1" makes it visible.
	 */
	LinearLayout llOperation;
	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;// 转发
	/** 审批listview **/
	MyListView lvShenPi;
	/** 传阅listview **/
	MyListView lv2;
	RelativeLayout rllSect1;
	RelativeLayout rllSect2;

	/** 传阅人 **/
	TextView tv_value_type;

	/** 发件人布局 **/
	RelativeLayout rll_send_pson_name;
	/** 发件人名字 **/
	TextView txt_send_pson_name;
	TextView txt_pson_time; // 填写时间

	/**
	 * Applicant's emp_code from the detail response. It stays null until a load succeeds, and it
	 * is sent as sender_code, passed to the relay dialog and refused as an archive person.
	 */
	String gEmpCode;
	/**
	 * Taken from the "apply_id" argument; every Submit call sends it.
	 */
	String gApplyID = ""; // 申请单号（唯一）
	/**
	 * Shown as the approver's name in both decision dialogs.
	 */
	String gShenpiPson = "";
	/**
	 * Comma-joined codes from the archive picker; Submit adds them as apply_passer_code only when
	 * this is non-empty.
	 */
	String gLeaderCode = "";// 存档人
	/**
	 * Current user's code, sent as emp_code on every submit; the archive picker result may not
	 * include it.
	 */
	String gUsrCode = "";
	/**
	 * onActivityResult compares against the literal 1000, so changing this value alone would stop
	 * relay results from being handled.
	 */
	private int requestCode = 1000;
	/**
	 * Request code for the archive-person picker started from the agree dialog.
	 */
	private int requestCode2 = 3000;

	/**
	 * Comma-joined names of the chosen archive people, shown in the agree dialog.
	 */
	private String strLeaderName; // 存档人

	// 附件
	private GridView gv;
	private MyListView lv_fujian;

	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private FileAdapter fileAdapter;
	private List<Filepaths> fileList;
	private RelativeLayout add_image;
	private RelativeLayout add_file;

	/**
	 * Passed to the picker on each open and replaced by the lists it returns. Both start as
	 * ArrayList, which the casts in onClick rely on.
	 */
	List<String> psonNamesArr = new ArrayList<String>(); // 存档人员姓名集合
	List<String> usrCodesList = new ArrayList<String>(); // 存档人员编号集合

	/**
	 * Reset to "" on every picker result and passed through the agree dialog to Submit.
	 */
	private String cundangId; // 选择存档人员返回值ID
	private int type = 0; // 默认为点击从待审批进入，1是从已审批进入，不可编辑
	/**
	 * Passed to both attachment adapters; it becomes false only when the "type" argument is 1.
	 */
	private boolean isDo = true;
	/**
	 * Boxed value read from the arguments. True picks the user-defined submit endpoint, hides the
	 * relay button and hides the archive row in the agree dialog.
	 */
	Boolean isWorkFlow; // 自助流程标志

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Reuses the view inflated earlier, so a recreated view keeps its loaded data and does not
		// send a second detail request.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.chuchai_approval_detail_f, container,
				false);
		dictionary = new Dictionary();
		// initView starts the asynchronous detail request, and initFileView runs synchronously
		// right after it, so the attachment lists and adapters exist before the response is
		// handled.
		initView();
		initFileView();
		return layout;
	}

	/**
	 * "1" shows the operation buttons and both sections, "2" hides the buttons; any other value
	 * leaves the layout's own visibility.
	 */
	String strApplyFlag = "";

	@SuppressLint("NewApi")
	private void initView() {

		// Without arguments strApplyID stays "", the default flags stay in place, and the request
		// is sent with an empty id.
		Bundle bundle = this.getArguments();
		String strApplyID = "";
		if (bundle != null) {
			// 取得申请单号
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			// 取得申请标志
			strApplyFlag = bundle.getString("apply_flag");
			// 取得审批人员
			gShenpiPson = bundle.getString("shenpi_usr");
			// 取得用户号
			gUsrCode = bundle.getString("usr_code");
			// getInt returns 0 when the key is missing, so a missing type counts as coming from
			// the pending list.
			type = bundle.getInt("type");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			if (type == 1) {
				isDo = false;
			}
		}
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout) layout
				.findViewById(R.id.rll_send_pson_name);

		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		// 填写时间
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout
				.findViewById(R.id.txt_send_pson_name);

		// 开始时间
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		// 结束时间
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		// 总时长
		txtHours = (TextView) layout.findViewById(R.id.txt_time_total);
		// 起点(出差)
		txtAddr = (TextView) layout.findViewById(R.id.txt_chuchai_addr);
		// 终点(出差)
		etAddr2 = (TextView) layout.findViewById(R.id.et_chuchai_addr2);

		// 交通工具
		txt_jt = (TextView) layout.findViewById(R.id.txt_jt);

		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);

		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		// Forwarding is offered only for non-workflow requests.
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
			rllRelay.setVisibility(View.GONE);
		}

		// 已审批状态下隐藏操作按钮
		if (strApplyFlag.equalsIgnoreCase("1")) {
			// 显示操作按钮
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		} else if (strApplyFlag.equalsIgnoreCase("2")) {
			// 隐藏操作按钮
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}

		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// 加载申请详情
		InitData(strApplyID);
	}

	/**
	 * Starts both attachment lists empty; InitData fills them and notifies the adapters. The add
	 * buttons are INVISIBLE rather than GONE, so they keep their space in the layout.
	 */
	private void initFileView() {
		imageList = new ArrayList<>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, isDo);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, isDo);
		lv_fujian.setAdapter(fileAdapter);
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);

	}

	/**
	 * Agree and reject both inflate dialog_shenpi_layout and differ only in hint, pass flag and
	 * archive row; relay opens a separate activity instead.
	 */
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.rll_agree:
			// 获取自定义View
			final View view_custom_dlg = LayoutInflater.from(getActivity())
					.inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
					R.style.Theme_Transparent);
			// 设置view
			builder.setView(view_custom_dlg);
			// show() returns the dialog, which is kept so the cancel and submit handlers can
			// dismiss it.
			final Dialog dlg = builder.show();

			final EditText etAdvice = (EditText) view_custom_dlg
					.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser = (TextView) view_custom_dlg
					.findViewById(R.id.txt_shengpiren_name);
			etAdvice.setHint(getResources()
					.getString(R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);
			// 取消按钮
			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling clears the archive choice, so the next agree dialog starts with
					// no archive people.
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
			// 提交按钮
			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends pass "1". When no archive person was picked, gLeaderCode is "" and
					// apply_passer_code is left out of the request.
					String strAdvice = etAdvice.getText().toString();
					Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode,
							cundangId, strLeaderName);
					dlg.dismiss();
				}
			});

			// 添加布局
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_select_leader);
			
			// 输入布局
			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_leader_name);
			
			// Workflow approvals have no archive step, so the row is hidden.
			if (isWorkFlow) {
				rll_leader_name.setVisibility(View.GONE);
			}

			// Kept in a field so onActivityResult can write the picked names into this open
			// dialog.
			tv_value_type = (TextView) view_custom_dlg
					.findViewById(R.id.tv_value_type);
			// Reopening the dialog after an earlier pick shows the names already chosen.
			if (!TextUtils.isEmptyString(strLeaderName)) {
				tv_value_type.setText(strLeaderName);
			}

			rll_select_leader.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 到存档人
					Intent it = new Intent(getActivity(),
							MultipleListActivity.class);
					it.putExtra("isAll", false); // 判断是否有全选功能，true：有，false：无
					it.putExtra("title", "选择存档人");
					// 判断处于哪个界面（为了判断不能选自己）
					it.putExtra("type", "add_member");
					it.putExtra("mov", "y");
					it.putStringArrayListExtra("pson_names_array",
							(ArrayList<String>) psonNamesArr);
					it.putStringArrayListExtra("pson_code_array",
							(ArrayList<String>) usrCodesList);
					// The picker's answer arrives in onActivityResult with requestCode2 and result
					// code 10003.
					startActivityForResult(it, requestCode2);
				}
			});

			break;
		// The reject dialog sends pass "2" and never carries archive people.
		case R.id.rll_reject:
			// 获取自定义View
			final View view_custom_dlg2 = LayoutInflater.from(getActivity())
					.inflate(R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(),
					R.style.Theme_Transparent);
			// 设置view
			builder2.setView(view_custom_dlg2);
			final Dialog dlg2 = builder2.show();

			final EditText etAdvice2 = (EditText) view_custom_dlg2
					.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser2 = (TextView) view_custom_dlg2
					.findViewById(R.id.txt_shengpiren_name);
			etAdvice2.setHint(getResources()
					.getString(R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			// 取消按钮
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});
			// 提交按钮
			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice2.getText().toString();
					// Empty leader code, archive id and name mean Submit adds no
					// apply_passer_code.
					Submit(gApplyID, "2", strAdvice, "", gUsrCode, "", "");
					dlg2.dismiss();
				}
			});
			// 存档
			RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_leader_name);
			// Hides the archive row and its divider, since a rejection has no archive step.
			rll_leader_name2.setVisibility(View.GONE);
			RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);

			break;
		case R.id.rll_reforward_relay:
			// RelayDialogActivity answers with result code 2000, and onActivityResult then submits
			// pass "3".
			it = new Intent(getActivity(), RelayDialogActivity.class);
			it.putExtra("empCode", gEmpCode);
			startActivityForResult(it, requestCode);
			break;
		default:
			break;
		}
	}

	/**
	 * funtion: 初始化数据
	 */
	private void InitData(final String parmApplyID) {
		// Posts the apply id to the detail endpoint and fills the whole screen from the JSON
		// reply; only HTTP 200 bodies are parsed.
		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		// 开启一个通讯调用服务器
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// After a 401 the token is exchanged and the same request is sent again with the
				// same apply id, once. A second 401 in a row is not resent.
				if (statusCode == 401 && !initRetried) {
					initRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					// Resetting here lets a 401 in a later, separate load trigger its own resend.
					initRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any success ends the retry run, even when the body reports an error.
				initRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// "10000002" means revoked: it shows a toast, sends the waitapproval
						// broadcast and finishes the activity. "10000001" fills the screen,
						// "10000003" shows the server message, and any other code does nothing.
						if (return_status.equalsIgnoreCase("10000002")) {
							// 该申请已撤销
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							// 发广播
							Intent intent = new Intent(
									"waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						} else if (return_status
								.equalsIgnoreCase("10000001")) {

							// Only day is used below, for the total-duration field; hour and
							// miniute are read but not shown.
							String dayStr = jsonObject.optString("day");
							String hourStr = jsonObject.optString("hour");
							String miniuteStr = jsonObject.optString("miniute");

							// 取第二部分
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored for Submit, for the relay dialog and for the archive-picker
							// check.
							gEmpCode = strEmpCode;
							String strType = jsonObj.optString("apply_type");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							@SuppressWarnings("unused")
							String strTotalHours = jsonObj.optString("days");
							String strAddr = jsonObj.optString("s_adr");
							String strAddr2 = jsonObj.optString("e_adr");
							String strJt = jsonObj.optString("transport");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");

							String strTime = jsonObj.optString("create_time");
							String sendPsonName = jsonObj
									.optString("forward_object_name");
							String strShenpiResult = jsonObj.optString("pass");

							if (strShenpiResult.equalsIgnoreCase("1")) {

							} else if (strShenpiResult.equalsIgnoreCase("2")) {

							} else if (strShenpiResult.equalsIgnoreCase("3")) {

							}
							// 填写时间
							txt_pson_time.setText(strTime);
							// The sender row appears only when the request was forwarded by
							// someone, meaning forward_object_name is non-empty.
							if (!TextUtils.isEmptyString(sendPsonName)) {
								// 发件人名字
								txt_send_pson_name.setText(sendPsonName);
								// 显示布局
								rll_send_pson_name.setVisibility(View.VISIBLE);
							} else {
								rll_send_pson_name.setVisibility(View.GONE);
							}

							// Only passers with a non-empty opinion become rows. For example,
							// three passers of which one has written advice give one row and a
							// visible section 2, while all-empty advice hides section 2 and leaves
							// the list empty.
							JSONArray jsonPassArray = jsonObj
									.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<Map<String, String>>();
							if (iArrPassSize != 0) {
								boolean isShowPassTitle = false;
								for (int i = 0; i < iArrPassSize; i++) {
									JSONObject jsonPassItemObj = jsonPassArray
											.optJSONObject(i);
									String strPassUpdateTime = jsonPassItemObj
											.optString("update_time");
									String strPassPerson = jsonPassItemObj
											.optString("apply_passer_name");
									String strPassDept = jsonPassItemObj
											.optString("apply_dept_name");
									String strPassAdvice = jsonPassItemObj
											.optString("apply_passer_main");
									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									if (!isShowPassTitle
											&& !TextUtils
													.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									if (!TextUtils.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}
								}
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.GONE);
								}

								adapter = new RelayListAdapter(getActivity(),
										relayData);
								lvShenPi.setAdapter(adapter);
							} else {
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE);
							}

							// 读取传阅人
							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
							// The reader adapter is set only when at least one reader exists;
							// otherwise lv2 keeps whatever adapter it had, which is none on first
							// load.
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
									String readed = jsonReaderObj
											.optString("readed");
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
								readeradapter = new ReaderListAdapter(
										getActivity(), readerData, Dictionary.CHUCHAI);
								lv2.setAdapter(readeradapter);
							}

							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							// Maps the two-digit type code to its label; an unknown code is shown
							// as sent.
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
							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);
							// Takes the text after the first "." to decide how to show the days.
							// "3.0" gives "0", so it shows "3天"; "2.5" shows "2.5天". Without a
							// dot, indexOf is -1 and the whole string is compared, so "0" shows
							// "0天" and "3" shows "3天".
							String days1 = dayStr.substring(
									dayStr.indexOf(".") + 1, dayStr.length());
							if (days1.equalsIgnoreCase("0")) {
								// 取整数

								txtHours.setText(new Double(dayStr).intValue()
										+ "天");
							} else {
								// 有小数
								txtHours.setText(dayStr + "天");
							}
							// optString yields the text "null" for a JSON null, so that text is
							// shown as empty.
							txtAddr.setText("null".equals(strAddr) || strAddr == null ? "" : strAddr);
							etAddr2.setText("null".equals(strAddr2) || strAddr2 == null ? "" : strAddr2);
							// 交通工具
							txt_jt.setText(dictionary
									.getjtNamesByCodes(strJt));

							// Html.fromHtml treats line breaks as spaces, so they are turned into
							// <br> first to keep the user's line layout.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));
							// A JSON null remark arrives as the text "null" and is shown as empty.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}

							// 附件：按扩展名分为图片和文件
							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
							// With no filepaths array, both attachment lists stay empty and the
							// adapters are not notified.
							if (jsonPathArray != null) {

								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray
											.getJSONObject(i);
									String type = jsonPathObj.optString("type");
									String file_name = jsonPathObj
											.optString("file_name");
									String create_time = jsonPathObj
											.optString("create_time");
									String file_path = jsonPathObj
											.optString("file_path");
									String deptId = jsonPathObj
											.optString("deptId");
									String enterpriseId = jsonPathObj
											.optString("enterpriseId");
									String emp_code = jsonPathObj
											.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");

									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									// The server returns a relative path, so the base URL is
									// prefixed to make it loadable.
									filePath.setFile_path(ContentLink.URL_PATH
											+ file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									boolean isImage = false;
									// Compares the text after the last "." with each entry of
									// ImageType.images, ignoring case. For example, report.pdf is
									// checked as "pdf", and a name without a dot is compared
									// whole; matches go to the grid and the rest go to the file
									// list.
									for (String s : ImageType.images)
										if (s.equalsIgnoreCase(file_name
												.substring(file_name
														.lastIndexOf(".") + 1)))
											isImage = true;
									if (isImage)
										imageList.add(filePath);
									else
										fileList.add(filePath);
								}
								// Items are added directly to the adapters' own lists, so only a
								// notify is needed to redraw.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						} else if (return_status
								.equalsIgnoreCase("10000003")) {
							// 异常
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
	 * 提交审批结果
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass,
			final String parmAdvice, final String parmLeaderCode,
			final String parmUsrCode, final String parmCundang,
			final String parmCundangName) {
		// Posts an approval decision: pass is "1" to agree, "2" to reject or "3" to forward. It is
		// resent once after a 401 with the same arguments.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// 请求路径
		String url;
		// Workflow requests go to the user-defined endpoint and carry enterprise and type fields
		// instead of sender fields.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			url = ContentLink.URL_PATH
					+ "/phone/userDefined/passApply.action";
		}

		RequestParams params = new RequestParams();

		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// apply_passer_code(传阅人)有就传
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// The sender name is read from the applicant name shown on screen, so it is empty until
		// the detail load has filled it.
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			params.put("sender_name", txtPson.getText().toString().trim());
		} else {
			String enterpriseId = this.getActivity()
					.getSharedPreferences("myuser", this.getActivity().MODE_PRIVATE)
					.getString("my_enterprise_id", "");
			// Enterprise id comes from the "myuser" preferences, or "" when unset; the fixed type
			// "03" is the business-trip code that the label map above uses.
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "03");
		}
		// emp_code is always the current user's code, taken from the "usr_code" argument.
		params.put("emp_code", parmUsrCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// The resend reuses the original arguments, so the decision and advice are not
				// lost if the token has expired.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID, parmFlagPass, parmAdvice,
							parmLeaderCode, parmUsrCode, parmCundang,
							parmCundangName);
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

						// Success broadcasts the waitapproval action and finishes the activity;
						// any other result only shows the server message and leaves the screen
						// open.
						if (return_status
								.equalsIgnoreCase("10000001")) {

							// 发广播
							Intent intent = new Intent(
									"waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();

						} else {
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

	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A relay result submits pass "3" with the advice and leader code chosen in the relay
		// dialog; no archive data is sent.
		if (requestCode == 1000 && resultCode == 2000) {
			String strAdvice = data.getStringExtra("pass_advice");
			String strLeaderName = data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode, "", "");
		} else if (requestCode == requestCode2 && resultCode == 10003) { // 选择存档人员返回值
			// 获取存档人名字
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			// 获取存档人code
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
			// 将存档人员名字集合转换成字符串
			strLeaderName = listToString(psonNamesArr);
			// 将存档人code集合转换成字符串
			gLeaderCode = listToString(usrCodesList);
			
			// 判断是否包含流程申请人和审批人，排除用户自身
			if (usrCodesList != null && usrCodesList.contains(gUsrCode)) {
				// 如果包含，告知流程申请人和审批人不能选为存档人
				psonNamesArr.clear();
				// A pick that contains the current user is thrown away whole, not just that entry,
				// and the toast explains why.
				usrCodesList.clear();
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(),
						this.getResources().getString(R.string.cundang_not_s));
			} else if (usrCodesList != null && usrCodesList.contains(gEmpCode)) {
				// The same whole reset happens when the pick contains the applicant's code.
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName = "";
				gLeaderCode = "";
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(),
						this.getResources().getString(R.string.cundang_not_b));
			} else {
				// A valid pick shows the joined names in the open agree dialog, and gLeaderCode is
				// sent on the next agree submit.
				cundangId = "";
				if (tv_value_type != null) {
					tv_value_type.setText(strLeaderName);
				}
			}
		}

	}

	/**
	 * list转字符串
	 * 
	 * @param list
	 * @return
	 */
	public static String listToString(List<String> list) {
		// Joins the items with commas and no spaces, for example ["a","b","c"] becomes "a,b,c". A
		// null or empty list gives "".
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
