/*
 * Loads one approval request from the server, fills in its details, approval history, reader list
 * and attachments, and lets the approver agree, reject or forward it. onCreateView inflates the
 * layout once. initView reads the fragment arguments and binds the views, then starts InitData,
 * and initFileView then builds the attachment lists that InitData's response fills. The agree and
 * reject dialogs, and the forward screen's result, all end in Submit, which posts the decision and
 * closes the host activity on success. The archiver picker's result flows through onActivityResult
 * into shared fields that the agree dialog reads.
 */
package cn.nj.suberbtechoa.approval.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class BukaApprovalDetail_F extends Fragment implements
		OnClickListener {
	/**
	 * Allows InitData exactly one token exchange and retry after a 401; it is reset on success or
	 * after the second failure, so a later reload can retry again.
	 */
	private boolean initRetried = false;
	/**
	 * Same single-retry guard as initRetried, used only by Submit.
	 */
	private boolean submitRetried = false;

	/**
	 * Cached root view; onCreateView returns it when set, so the bindings and the detail request
	 * are not repeated for this fragment instance.
	 */
	private View layout;
	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txtTime;
	TextView txtBeizhu;
	TextView txt_yuanyin_value;
	LinearLayout llOperation;

	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rll_send_pson_name;
	TextView txt_send_pson_name;
	TextView txt_pson_time;
	RelativeLayout rllRelay;
	RelativeLayout rll_yuanyin_name;

	RelayListAdapter adapter = null;
	/**
	 * Approval history rows built by InitData; only passers with a non-empty advice are kept.
	 */
	private List<Map<String, String>> relayData = null;

	/**
	 * Applicant's employee code, taken from emp_code in the detail response and empty until then.
	 * It is sent as sender_code, handed to the forward screen and used to refuse an archiver
	 * selection that includes the applicant.
	 */
	String gEmpCode;
	String gApplyID = "";
	/**
	 * Approver name from the arguments, shown as the signer in both the agree and reject dialogs.
	 */
	String gShenpiPson = "";
	/**
	 * Comma-joined archiver codes from the picker, sent as apply_passer_code when agreeing; the
	 * cancel button of the agree dialog resets it.
	 */
	String gLeaderCode = "";
	/**
	 * Current user's code from the arguments; sent as emp_code on every submit and used to refuse
	 * a selection that includes the user.
	 */
	String gUsrCode = "";
	/**
	 * Request code for the forward screen; onActivityResult compares against the literal 1000, so
	 * the two must stay equal.
	 */
	private int requestCode = 1000;
	/**
	 * Request code for the archiver picker, matched in onActivityResult together with result code
	 * 10003.
	 */
	private int requestCode2 = 3000;
	/**
	 * Value 1 switches isDo to false, and isDo is handed to both attachment adapters.
	 */
	private int type = 0;
	private boolean isDo = true;
	/**
	 * Current archiver selection, sent to the picker to preselect entries and replaced by the
	 * picker's returned lists.
	 */
	List<String> psonNamesArr = new ArrayList<String>();
	List<String> usrCodesList = new ArrayList<String>();

	/**
	 * "1" shows the approve/reject/forward bar and "2" hides it; any other value leaves the layout
	 * as inflated.
	 */
	String strApplyFlag = "";
	
	RelativeLayout rllSect1;
	RelativeLayout rllSect2;
	
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private MyListView lv_fujian;
	private FileAdapter fileAdapter;
	
	
	private GridView gv;
	private ImageAdapter imageAdapter;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	// 是否为工作流
	Boolean isWorkFlow;

	MyListView lvShenPi;
	private MyListView lv2; // 存档人listview
	private ReaderListAdapter readeradapter;
	private List<Map<String, String>> readerData;
	/**
	 * Row showing the end time (e_time) of the request.
	 */
	RelativeLayout rllqtTime;
	TextView txtqtTime;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
		// A view recreated for the same fragment reuses this root instead of inflating and
		// requesting the data again.
		if(layout != null){
			return layout;
		}
		
		layout = inflater.inflate(R.layout.buka_approval_detail_f, container,false);
        // initView starts the network request before initFileView creates imageList and fileList;
        // the response parsing relies on those lists existing by the time it runs.
        this.initView();
        this.initFileView();
        return layout;
    }

	private void initView() {
		String strApplyID = "";
		// With no arguments every field keeps its default, so gApplyID stays empty and the request
		// is sent with a null id.
		Bundle bundle = getArguments();
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			type = bundle.getInt("type");
			
			// Type 1 marks the screen read-only for the attachment adapters by passing isDo false.
			if(type == 1){
				isDo = false;
			}
		}
		
		rllSect1 = (RelativeLayout) layout
				.findViewById(R.id.rll_section_1);

		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout)layout.findViewById(R.id.rll_send_pson_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout
				.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		txt_pson_time = (TextView)layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView)layout.findViewById(R.id.txt_send_pson_name);
		rllqtTime = (RelativeLayout) layout.findViewById(R.id.rll_qt_time);
		rllqtTime.setOnClickListener(this);
		txtqtTime = (TextView) layout.findViewById(R.id.txt_qttime);
		rll_yuanyin_name = (RelativeLayout)layout.findViewById(R.id.rll_yuanyin_name);
		rll_yuanyin_name.setOnClickListener(this);
		txt_yuanyin_value = (TextView) layout.findViewById(R.id.txt_yuanyin_value);
		txtBeizhu = (TextView) layout
				.findViewById(R.id.txt_checkin_beizhu);
		llOperation = (LinearLayout)layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout
				.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);

		// Forwarding is offered only outside workflow mode, which matches Submit using the plain
		// endpoint in that case.
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
			rllRelay.setVisibility(View.GONE);
		}
		if(strApplyFlag.equalsIgnoreCase("1")){
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}else if(strApplyFlag.equalsIgnoreCase("2")){
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}
		// lvShenPi lists the approval history and lv2 the readers; both get their adapters only
		// when the response arrives.
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		InitData(strApplyID);
	}
	
	private void initFileView(){
		
		// Both adapters start over empty lists that InitData fills before calling
		// notifyDataSetChanged.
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
		// INVISIBLE rather than GONE keeps the add buttons' space in the layout while hiding them,
		// since this screen only shows existing attachments.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Three clickable rows are handled: agree and reject open a dialog built from the same
		// layout, and forward opens a separate screen; other clicks fall to default and do
		// nothing.
		switch (v.getId()) {
		case R.id.rll_agree:
			LayoutInflater inflaterAgree = LayoutInflater.from(getActivity());
			View view_custom_dlg = inflaterAgree.inflate(
					R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			// show() both creates and displays the dialog, and the returned handle is what the
			// button listeners dismiss.
			final Dialog dlg = builder.show();
			final EditText etAdvice = (EditText) view_custom_dlg
					.findViewById(R.id.et_shengpi_name);
			TextView txtPasser = (TextView) view_custom_dlg
					.findViewById(R.id.txt_shengpiren_name);
			etAdvice.setHint(getResources()
					.getString(R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);
			
			
			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Cancelling discards the archiver selection so the next agree dialog starts
					// empty instead of showing the abandoned choice.
					if(psonNamesArr != null){
						psonNamesArr.clear();
					}
					if(usrCodesList != null){
						usrCodesList.clear();
					}
					strLeaderName = "";
					gLeaderCode = "";
					dlg.dismiss();
				}
			});

			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice.getText().toString();
					// Agree is sent as pass "1" with the archiver codes as leader code and the
					// joined archiver names; the dialog closes right away without waiting for the
					// server.
					Submit(gApplyID, "1", strAdvice,gLeaderCode, gUsrCode,cundangId,strLeaderName);
					dlg.dismiss();
				}
			});
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_select_leader);

			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_leader_name);
			// In workflow mode no archiver is picked, so gLeaderCode stays as it was and is empty
			// unless set earlier.
			if(isWorkFlow){
				rll_leader_name.setVisibility(View.GONE);
			}
			// Kept in a field so onActivityResult can write the picker's result into this open
			// dialog.
			tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
			
			// Reopening the dialog shows the selection made earlier in this fragment.
			if(!cn.nj.suberbtechoa.utils.TextUtils.isEmptyString(strLeaderName)){
				tv_value_type.setText(strLeaderName);	
			}
			
			
			// The picker receives the current selection; its answer comes back through
			// onActivityResult with requestCode2 and result code 10003.
			rll_select_leader.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 选择存档人
					Intent it = new Intent(getActivity(),
							MultipleListActivity.class);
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
		// Reject reuses the agree dialog layout with a different hint and hides the archiver row
		// and its divider, so no archiver can be chosen.
		case R.id.rll_reject:
			LayoutInflater inflaterReject = LayoutInflater
					.from(getActivity());
			View view_custom_dlg2 = inflaterReject.inflate(
					R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder2 = new AlertDialog.Builder(
					getActivity(), R.style.Theme_Transparent);
			builder2.setView(view_custom_dlg2);
			final Dialog dlg2 = builder2.show();
			final EditText etAdvice2 = (EditText) view_custom_dlg2
					.findViewById(R.id.et_shengpi_name);
			TextView txtPasser2 = (TextView) view_custom_dlg2
					.findViewById(R.id.txt_shengpiren_name);
			etAdvice2.setHint(getResources()
					.getString(R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});

			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();
					// Reject is pass "2" with empty leader and archiver values; the empty leader
					// code makes Submit leave out apply_passer_code.
					Submit(gApplyID, "2", strAdvice2, "",gUsrCode,"","");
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
		case R.id.rll_reforward_relay:
			// 调到转发选择框的activity
			Intent intent = new Intent(getActivity(),RelayDialogActivity.class);
			intent.putExtra("empCode", gEmpCode);
			startActivityForResult(intent, requestCode);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Archiver label inside the most recently opened agree dialog; stays null until that dialog
	 * has been shown once.
	 */
	private TextView tv_value_type;

	/**
	 * Posts apply_Id to the detail endpoint and fills the whole screen from the "root" object of a
	 * successful response; a 401 triggers one token exchange and a repeat of this call.
	 */
	private void InitData(final String parmApplyID) {
		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Example: the first 401 sets the flag and retries; if the retry also gets 401 the
				// else branch clears the flag and stops, so there is at most one retry per load.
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
						// Result "10000002" means the request was revoked: the user is told, the
						// waitapproval broadcast goes out and the host activity closes. "10000001"
						// is success, "10000003" only shows the server message, and any other code
						// is ignored.
						if (return_status.equalsIgnoreCase("10000002")) {
							// 该申请已撤销
							// 发广播 听广播接收者
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							Intent intent = new Intent(
									"waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						} else if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							String strYuanyin = jsonObj.optString("apply_main");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							gEmpCode = strEmpCode;
							String strType = jsonObj.optString("apply_type");
							String strTime = jsonObj.optString("create_time");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj.optString("forward_object_name");
							if(!cn.nj.suberbtechoa.utils.TextUtils.isEmptyString(sendPsonName)){
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							}else{
								rll_send_pson_name.setVisibility(View.GONE);
							}

							String strShenpiResult = jsonObj.optString("pass");
							
							txt_pson_time.setText(strTime);

							JSONArray jsonPassArray = jsonObj
									.optJSONArray("passers");
							int iArrPassSize = jsonPassArray.length();
							relayData = new ArrayList<Map<String, String>>();
							// Only passers with a non-empty advice are listed, and section 2 is
							// shown only if at least one exists; e.g. advices "", "ok", "" give
							// one row and a visible section.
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
									if(!isShowPassTitle){
										if(!cn.nj.suberbtechoa.utils.TextUtils.isEmptyString(strPassAdvice)){
											isShowPassTitle = true;
										}
									}
									if(!cn.nj.suberbtechoa.utils.TextUtils.isEmptyString(strPassAdvice)){
										relayData.add(map);
									}
									
								}
								if(isShowPassTitle){
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else{
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								
								adapter = new RelayListAdapter(getActivity(),
										relayData);
								lvShenPi.setAdapter(adapter);
							}else{
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
							}

							// Every reader is kept, unlike passers; the adapter is created only
							// when the array is non-empty, so an empty array leaves lv2 without
							// one.
							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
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
										getActivity(), readerData,
										Dictionary.QITA);
								lv2.setAdapter(readeradapter);
							}

							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							// Numeric type codes become display labels, e.g. "11" shows 补卡申请; an
							// unknown code is shown as the raw code.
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
							// A JSON null comes back from optString as the text "null", which is
							// shown as an empty field instead.
							txtTime.setText(strBeginTime == null || "null".equalsIgnoreCase(strBeginTime) ? "" : strBeginTime);
							txtqtTime.setText(strEndTime == null || "null".equalsIgnoreCase(strEndTime) ? "" : strEndTime);
							txt_yuanyin_value.setText(strYuanyin);
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							} else {
								// Html.fromHtml ignores plain line breaks, so each newline is
								// turned into <br> to keep the remark's lines.
								strBeizhu = strBeizhu.replace("\n","<br>");
								txtBeizhu.setText(Html
										.fromHtml(strBeizhu));
							}

							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
							if(jsonPathArray != null){
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray
											.getJSONObject(i);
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
									// The server sends a relative path, so the base URL is
									// prefixed to make it loadable.
									filePath.setFile_path(ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									
									boolean isImage = false;
									// The extension after the last dot is compared
									// case-insensitively with each entry of ImageType.images; a
									// name with no dot gives lastIndexOf -1, so the whole name is
									// compared. Matches go to the image grid and the rest to the
									// file list.
									for (String s : ImageType.images) {
										try {
											String fileType = file_name
													.substring(file_name
															.lastIndexOf(".") + 1);
											if (s.equalsIgnoreCase(fileType)) {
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

								// The lists were filled in place, so the existing adapters only
								// need to be told the data changed.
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
	 * parmFlagPass is "1" for agree, "2" for reject and "3" for forward. The same arguments are
	 * replayed if a 401 forces a token exchange and retry.
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass,
			final String parmAdvice, final String parmLeaderCode,
			final String parmUsrCode,final String parmCundang,final String parmCundangName) {

		final AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url;
		// The workflow setting decides the endpoint, and below it also decides which sender
		// parameters are sent.
		if (!isWorkFlow) {
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			url = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// An empty leader code, as sent by reject, leaves apply_passer_code out of the request
		// entirely.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			// The applicant's name is read back from the detail field, so it is empty if the
			// details never loaded.
			params.put("sender_name", txtPson.getText().toString().trim());
		} else {
			// Workflow submits identify the company by the enterprise id stored in the "myuser"
			// preferences and send the fixed type "11", the code this screen labels as 补卡申请.
			SharedPreferences pre = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
			String enterpriseId = pre.getString("my_enterprise_id","");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "11");
		}
		
		params.put("emp_code", parmUsrCode);
		
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// Same one-retry pattern as InitData: a second 401 clears the flag instead of
				// looping.
				if (statusCode == 401 && !submitRetried) {
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID, parmFlagPass, parmAdvice,parmLeaderCode, parmUsrCode,parmCundang,parmCundangName);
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
						// The message is toasted once for every parsed response.
						ToastUtils.showToast(getActivity(), return_info);
						// Only success closes the screen; other results leave it open after the
						// message has been shown, so the user can try again.
						if (return_status.equalsIgnoreCase("10000001")) {
							// 发广播 听广播接收者
							Intent intent = new Intent(
									"waitapproval.broadcast.action");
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

		// Result from the forward screen: code 2000 carries the advice and the chosen leader,
		// which are submitted as pass "3". Any other result code does nothing.
		if (requestCode == 1000) {
			if (resultCode == 2000) {
				String strAdvice = data.getStringExtra("pass_advice");
				String strLeaderName = data.getStringExtra("leader_name");
				String strLeaderCode = data.getStringExtra("leader_code");
				Submit(gApplyID, "3", strAdvice, strLeaderCode,gUsrCode,"","");
			}
		} else if (requestCode == requestCode2) {
			// The picked codes are checked against the current user's code and then the
			// applicant's code. On a match the whole selection is discarded with a toast. The test
			// compares each picked code as a whole.
			if (resultCode == 10003) {
				// The picker's lists replace the current selection and are joined with commas,
				// e.g. codes ["E01","E02"] become "E01,E02".
				psonNamesArr = data
						.getStringArrayListExtra("pson_names_array_list");
				usrCodesList = data
						.getStringArrayListExtra("pson_codes_array_list");

				strLeaderName = listToString(psonNamesArr);
				gLeaderCode = listToString(usrCodesList);
				
				if(usrCodesList != null && usrCodesList.contains(gUsrCode)){
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type != null){
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
				}else if(usrCodesList != null && usrCodesList.contains(gEmpCode)){
					psonNamesArr.clear();
					usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					cundangId = "";
					if(tv_value_type != null){
						tv_value_type.setText("");
					}
					ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
				}else{
					// On an accepted selection the names are shown in the open agree dialog; the
					// archive id is reset to empty in every branch.
					cundangId = "";
					if(tv_value_type != null){
						tv_value_type.setText(strLeaderName);
					}
				}
				
			}
		}
	}

	/**
	 * Comma-joined archiver names, shown in the agree dialog and passed to Submit; they stay null
	 * until the picker returns or the agree dialog's cancel button resets them.
	 */
	private String strLeaderName;
	/**
	 * Passed to Submit as the archive id when agreeing; the picker result handler resets it to
	 * empty.
	 */
	private String cundangId;

	/** 把list里面的值 转化成 指定格式的字符串 **/
	public static String listToString(List<String> list) {
		// A comma is appended after every element except the last, so ["E01","E02","E03"] gives
		// "E01,E02,E03"; a null or empty list gives an empty string.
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
