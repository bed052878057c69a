/*
 * Shows one expense-claim approval record and lets the current user approve it, reject it or
 * forward it. onCreateView builds the view once; initView reads the fragment arguments and starts
 * InitData, which posts the apply id and fills the text fields, the approver and reader lists and
 * the attachment adapters from the JSON reply. Button clicks open a dialog or start a picker
 * activity, and their answers come back through onActivityResult. Every path ends in Submit, which
 * posts the decision code and on success broadcasts "waitapproval.broadcast.action" and finishes
 * the activity. A 401 on either request triggers one token exchange and one repeat of the same
 * call.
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

public class BaoXiaoApprovalDetail_F extends Fragment implements OnClickListener{
	/**
	 * Guards against endless re-login loops: set before the single retry after a 401, and cleared
	 * on success or on the next failure so a later load may retry again. submitRetried does the
	 * same for Submit.
	 */
	private boolean initRetried = false;
	private boolean submitRetried = false;
	RelativeLayout rllAgree, rllReject, rllRelay;
	MyListView lvShenPi;
	LinearLayout llOperation;
	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;
	private View layout;
	TextView txtDept, txtPson, txtType, txtMoneyNums, txtTime, txtReason, txtBeizhu, txt_pson_time, txt_send_pson_name;
	 RelativeLayout rll_send_pson_name;
	 
	/**
	 * Current record and user, taken from the fragment arguments in initView and reused by every
	 * Submit call.
	 */
	String gApplyID = "";
	String gShenpiPson = "";
	/**
	 * gEmpCode is the applicant's code from the detail response, not the current user; gLeaderCode
	 * holds the comma-joined codes of the archivers picked in onActivityResult.
	 */
	String gLeaderCode = "", gUsrCode = "", gEmpCode;
	private ImageAdapter imageAdapter;
	private GridView gv;
	private List<Filepaths> imageList;
	private FileAdapter fileAdapter;
	private MyListView lv_fujian;
	private List<Filepaths> fileList;
	
	/**
	 * Request codes for the forward screen (1000) and the archiver picker (3000). onActivityResult
	 * pairs them with result codes 2000 and 10003.
	 */
	private int requestCode = 1000;
	private int requestCode2 = 3000;
	
	private String cundangId;
	private TextView tv_value_type;
	private int type = 0;
	/**
	 * Turned off when the arguments carry type 1, and passed to both attachment adapters in
	 * initFileView.
	 */
	private boolean isDo = true;

	RelativeLayout rllSect1, rllSect2;
	/**
	 * Archiver selection as parallel name and code lists, shared between the approve dialog, the
	 * picker intent and onActivityResult; the cancel button and the rejection branches empty them.
	 */
	List<String> psonNamesArr = new ArrayList<>();
	List<String> usrCodesList = new ArrayList<>();
	
	private String strLeaderName;
	String strApplyFlag = "";
	private ReaderListAdapter readeradapter;
	private MyListView lv2;
	private  List<Map<String, String>> readerData;
	/**
	 * Boxed value filled from getBoolean in initView. It chooses between the plain and the
	 * custom-workflow endpoint in Submit and hides the forward button and the archiver row in
	 * workflow mode.
	 */
	Boolean isWorkFlow;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	/**
	 * Inflates and initializes only on the first call; later calls return the cached layout, so
	 * the arguments are read and the detail request is sent once per fragment instance.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (layout != null) {
			view = layout;
		} else {
			layout = inflater.inflate(R.layout.baoxiao_approval_detail_f, container, false);
			initView();
			initFileView();
			view = layout;
		}
		return view;
	}
	
	/**
	 * Reads the arguments before binding views, because isWorkFlow and strApplyFlag decide what is
	 * visible. The detail request is started last, once every view it writes to has been found.
	 */
	private void initView(){
		String strApplyID = "";
		Bundle bundle = getArguments();
		if (bundle!=null) {
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			gShenpiPson = bundle.getString("shenpi_usr");
			gUsrCode = bundle.getString("usr_code");
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			//是否是我的已审批过来的
			type =  bundle.getInt("type");
			// The arguments carry type 1 only when the record is opened from the user's
			// already-approved list; isDo then turns off further changes in the attachment
			// adapters.
			if(type == 1){
				//我的已审批过来的不能再点了
				isDo = false;
			}
		}
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);

		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txtMoneyNums = (TextView) layout.findViewById(R.id.txt_money);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);
		
		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
			rllRelay.setVisibility(View.GONE);
		}
		// Any flag other than "1" or "2" leaves the operation bar and both sections as the layout
		// declares them.
		if (strApplyFlag.equalsIgnoreCase("1")) { // 1：审批中，显示操作区
			llOperation.setVisibility(View.VISIBLE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		} else if (strApplyFlag.equalsIgnoreCase("2")) { // 2：已审批，隐藏操作区
			llOperation.setVisibility(View.GONE);
			rllSect1.setVisibility(View.VISIBLE);
			rllSect2.setVisibility(View.VISIBLE);
		}
		
		lvShenPi = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);
		
		// The request is asynchronous; its reply fills lists that initFileView creates right after
		// this method returns, within the same onCreateView call.
		InitData(strApplyID);
	}
	
	/**
	 * Creates empty image and file lists shared with their adapters; InitData later adds to these
	 * same list objects and calls notifyDataSetChanged. Both add buttons are hidden because this
	 * screen only displays attachments.
	 */
	private void initFileView(){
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

	// 点击事件切换
	@Override
	public void onClick(View v) {
		// Approve and reject both inflate dialog_shenpi_layout but send different pass codes ("1"
		// and "2"); forward hands off to another activity whose result is submitted from
		// onActivityResult.
		switch (v.getId()) {
		case R.id.rll_agree:
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			View view_custom_dlg = inflater.inflate(R.layout.dialog_shenpi_layout, null);
			// new Dialog对象，自定义布局样式并显示
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			final Dialog dlg = builder.show();
			final EditText etAdvice = (EditText) view_custom_dlg.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser = (TextView) view_custom_dlg.findViewById(R.id.txt_shengpiren_name);
			etAdvice.setHint(getResources().getString(R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);
			// cancel取消按钮
			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancelling the approve dialog also drops any archivers already picked, so
					// reopening it starts with an empty selection.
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
			// submit按钮事件，提交服务器并关闭dialog
			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String strAdvice = etAdvice.getText().toString();
					// Sends pass "1" with the advice text and the comma-joined archiver codes from
					// gLeaderCode; an empty gLeaderCode leaves apply_passer_code out of the
					// request.
					Submit(gApplyID, "1", strAdvice, gLeaderCode, gUsrCode,cundangId,strLeaderName);
					if(!("").equals(tv_value_type.getText().toString())){
						
					}
					dlg.dismiss();
				}
			});
			// 选择存档人
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_select_leader);
			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg.findViewById(R.id.rll_leader_name);
			// In workflow mode the archiver row is hidden, so gLeaderCode stays empty unless it
			// was set earlier.
			if(isWorkFlow){
				rll_leader_name.setVisibility(View.GONE);
			}
			tv_value_type = (TextView) view_custom_dlg.findViewById(R.id.tv_value_type);
			if(!TextUtils.isEmptyString(strLeaderName)){
				tv_value_type.setText(strLeaderName);
			}
			rll_select_leader.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the current selection so the picker can show it as already chosen;
					// the picker answers with result code 10003, handled in onActivityResult.
					Intent it = new Intent(getActivity(),MultipleListActivity.class); 
					it.putExtra("isAll", false); //传递一个boolean值给下个页面 
					it.putExtra("title", "选择存档人");	
					it.putExtra("type", "add_member");	
					it.putExtra("mov", "y");
					it.putStringArrayListExtra("pson_names_array", (ArrayList<String>) psonNamesArr);
					it.putStringArrayListExtra("pson_code_array", (ArrayList<String>) usrCodesList);
					startActivityForResult(it, requestCode2);  // 启动另一个页面
				}
			});
			break;
		// Sends the applicant's code, not the current user's; gEmpCode is only set once the detail
		// response has arrived.
		case R.id.rll_reforward_relay: // 转发批复功能
			Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
			intent.putExtra("empCode", gEmpCode);
			startActivityForResult(intent, requestCode);
			break;
		// Rejection uses the same dialog layout with a different hint and no archiver choice.
		case R.id.rll_reject:
			LayoutInflater inflater2 = LayoutInflater.from(getActivity());
			View view_custom_dlg2 = inflater2.inflate(R.layout.dialog_shenpi_layout, null);
			// new Dialog对象，自定义布局样式并显示
			AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity(), R.style.Theme_Transparent);
			builder2.setView(view_custom_dlg2);
			final Dialog dlg2 = builder2.show();
			final EditText etAdvice2 = (EditText) view_custom_dlg2.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser2 = (TextView) view_custom_dlg2.findViewById(R.id.txt_shengpiren_name);
			etAdvice2.setHint(getResources().getString(R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			// cancel取消按钮
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlg2.dismiss();
				}
			});
			// submit按钮事件，提交服务器并关闭dialog
			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();
					// Pass "2" with an empty leader code, so Submit omits apply_passer_code for
					// rejections.
					Submit(gApplyID, "2", strAdvice2, "", gUsrCode, "","");
					dlg2.dismiss();
				}
			});
			RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2.findViewById(R.id.rll_leader_name);
			rll_leader_name2.setVisibility(View.GONE);
			RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	// 初始化获取页面静态数据
		private void InitData(final String parmApplyID) {
			// Loads the record by apply id and fills the screen. Only HTTP 200 replies are parsed,
			// and the "result" string picks the branch: withdrawn, loaded, or an error message
			// shown as a toast.
			AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
			String strUrl = ContentLink.URL_PATH + "/phone/applyDetail.action";
			RequestParams params = new RequestParams();
			params.put("apply_Id", parmApplyID);
			client.post(strUrl, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					error.printStackTrace();
					// Only the first 401 of a chain retries; the retry runs with initRetried
					// already true, so a second 401 resets the flag and stops.
					if(statusCode == 401 && !initRetried){
						initRetried = true;
						// A 401 exchanges the token and then requests the same apply id again, once.
						AsyncHttpUtils.ExchangeToken(getActivity());
						InitData(parmApplyID);
					} else {
						initRetried = false;
					}
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					initRetried = false;
					if (statusCode == 200) {
						String retData = new String(responseBody);
						try {
							JSONObject jsonObject = new JSONObject(retData);
							String return_status = jsonObject.getString("result");
							String return_info = jsonObject.getString("message");
							// This result code closes the screen: after the toast it broadcasts
							// the same action Submit sends on success, so the waiting list can
							// react, and finishes the hosting activity.
							if (return_status.equalsIgnoreCase("10000002")) {
								ToastUtils.showToast(getActivity(), "该申请已撤销");
								Intent intent = new Intent("waitapproval.broadcast.action");
								getActivity().sendBroadcast(intent);
								getActivity().finish();
							} else if (return_status.equalsIgnoreCase("10000001")) {
								JSONObject jsonObj = jsonObject.optJSONObject("root");
								String strDept = jsonObj.optString("dept_name");
								String strEmpName = jsonObj.optString("emp_name");
								String strEmpCode = jsonObj.optString("emp_code");
								gEmpCode = strEmpCode;
								String strType = jsonObj.optString("apply_type");
								String strMoney = jsonObj.optString("apply_money");
								String strTime = jsonObj.optString("s_time");
								String applyTime = jsonObj.optString("create_time"); //申请时间
								String strReason = jsonObj.optString("apply_main");
								String strBeizhu = jsonObj.optString("apply_remark");
								String sendPsonName = jsonObj.optString("forward_object_name");
								if (!TextUtils.isEmptyString(sendPsonName)) {
									txt_send_pson_name.setText(sendPsonName);
									rll_send_pson_name.setVisibility(View.VISIBLE);
								} else {
									rll_send_pson_name.setVisibility(View.GONE);
								}
								String strShenpiResult = jsonObj.optString("pass");
								if (strShenpiResult.equalsIgnoreCase("1") || strShenpiResult.equalsIgnoreCase("2")) {
									// 通过、拒绝
								} else if (strShenpiResult.equalsIgnoreCase("3")) {
									// 待批准,暂时不处理
								}
								// Keeps only approver entries with non-empty advice. For example,
								// three passers where one wrote advice give a one-row list, and
								// section 2 is visible; with none it is hidden.
								JSONArray jsonPassArray = jsonObj.optJSONArray("passers");
								int iArrPassSize = jsonPassArray.length();
									boolean isShowPassTitle = false;
									relayData = new ArrayList<Map<String, String>>();
									if (iArrPassSize != 0) {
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
											// isShowPassTitle turns true exactly when at least one
											// entry is added to relayData, so it tracks whether
											// the list is non-empty.
											if(!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)){
												isShowPassTitle = true;
											}
											if (!TextUtils.isEmptyString(strPassAdvice)) {
												relayData.add(map);
											}
										}
										if (isShowPassTitle) {
											layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
										} else{
											layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
										}
										adapter = new RelayListAdapter(getActivity(), relayData);
										lvShenPi.setAdapter(adapter);
									} else {
										layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
									}
								// Unlike passers, every reader entry is kept; the adapter is only
								// attached when at least one reader exists.
								JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
								int iReaderArrLen = jsonReaderArr.length();
								readerData = new ArrayList<Map<String, String>>();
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
									readeradapter = new ReaderListAdapter(getActivity(), readerData,Dictionary.BAOXIAO);
									lv2.setAdapter(readeradapter);
								} 
								
								txtDept.setText(strDept);
								txtPson.setText(strEmpName);
								// Maps the two-digit type code to a label; any other code is shown
								// unchanged, e.g. "05" shows the expense label while "12" is shown
								// as "12".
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
								txtMoneyNums.setText(strMoney+"元");
								txtTime.setText(strTime);
								txt_pson_time.setText(applyTime);
								// Raw newlines would collapse inside Html.fromHtml, so each "\n"
								// becomes "<br>" first to keep the line breaks.
								strReason = strReason.replace("\n", "<br>");
								txtReason.setText(Html.fromHtml(strReason));
								// A remark holding the literal text "null" is shown as empty
								// instead of being rendered.
								if (strBeizhu.equalsIgnoreCase("null")) {
									txtBeizhu.setText("");
								} else {
									strBeizhu = strBeizhu.replace("\n", "<br>");
									txtBeizhu.setText(Html.fromHtml(strBeizhu));
								}
								
								// A missing "filepaths" array leaves both attachment lists empty.
								// Each stored path gets the server base URL in front, so the
								// adapters receive full URLs.
								JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
								if(jsonPathArray != null) {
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
										for (String s : ImageType.images) {
											try {
												// The extension is the text after the last dot,
												// compared case-insensitively, so "scan.JPG" matches
												// "jpg"; a name without a dot is compared as a
												// whole, because lastIndexOf gives -1 and substring
												// starts at 0.
												String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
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
									// Both adapters are notified once, after every entry has been
									// sorted into the image or the file list.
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
	// 提交审批结果到服务器
	private void Submit(final String parmApplyID, final String parmFlagPass, final String parmAdvice,
			final String parmLeaderCode, final String parmUsrCode,final String parmCundang,final String parmCundangName) {
		// Posts one approval decision: pass "1" approve, "2" reject, "3" forward. The endpoint and
		// the extra fields depend on isWorkFlow.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String strUrl;
		if (!isWorkFlow) {
			strUrl = ContentLink.URL_PATH + "/phone/passApply.action";
		} else {
			strUrl = ContentLink.URL_PATH + "/phone/userDefined/passApply.action";
		}
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);
		// The approver/archiver code is sent only when non-empty, which is how reject and an
		// approve without archivers leave it out.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}
		// The plain flow sends the applicant's code and the displayed applicant name, so it relies
		// on InitData having filled gEmpCode and txtPson.
		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			params.put("sender_name", txtPson.getText().toString().trim());
		} else { //自定义流程
			// The custom workflow instead needs the enterprise id stored in the "myuser"
			// preferences, with the request type fixed at "05".
			String enterpriseId = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE)
					.getString("my_enterprise_id", "");
			params.put("enterpriseId", enterpriseId);
			params.put("apply_type", "05");
		}
		params.put("emp_code", parmUsrCode);
		client.post(strUrl, params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On a single 401 the call is repeated with the same arguments after the token
				// exchange; the flag stops a second retry.
				if(statusCode == 401 && !submitRetried){
					submitRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					Submit(parmApplyID,parmFlagPass,parmAdvice,parmLeaderCode,parmUsrCode,parmCundang,parmCundangName);
				} else {
					submitRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				submitRetried = false;

				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");
						// Success broadcasts the waiting-list action and closes the activity; any
						// other result only shows the server message and leaves the screen open.
						if (return_status.equalsIgnoreCase("10000001")) {
							ToastUtils.showToast(getActivity(), return_info);
							Intent intent = new Intent("waitapproval.broadcast.action");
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

	// 监听返回结果
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parameter requestCode shadows the field, so the fields are compared through this.
		super.onActivityResult(requestCode, resultCode, data);
		// The forward screen returns the advice and the chosen leader code, which are submitted at
		// once with pass "3".
		if (requestCode == this.requestCode && resultCode == 2000) {
			String strAdvice = data.getStringExtra("pass_advice");
			data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode,"","");// 转发审批
		} else if(requestCode == this.requestCode2 && resultCode== 10003){
			psonNamesArr = data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList = data.getStringArrayListExtra("pson_codes_array_list");
			strLeaderName = listToString(psonNamesArr);
			gLeaderCode =  listToString(usrCodesList);
			// The current user's code is compared against each whole picked code. A match clears
			// the whole selection and shows a toast.
			if(usrCodesList != null && usrCodesList.contains(gUsrCode)){
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName ="";
				gLeaderCode="";
				cundangId="";
				if(tv_value_type != null){
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
				
			}else if(usrCodesList != null && usrCodesList.contains(gEmpCode)){
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName ="";
				gLeaderCode="";
				cundangId="";
				if(tv_value_type != null){
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
			}else{
				cundangId="";
				if(tv_value_type != null){
					tv_value_type.setText(strLeaderName);
				}
			}
		}
	}
	/**
	 * list转换为","分割
	 * @param list
	 * @return
	 */
	public static String listToString(List<String> list){
		// Joins the items with commas and no trailing separator, e.g. ["a","b","c"] gives "a,b,c".
		StringBuilder sb = new StringBuilder();
		// A null or empty list yields an empty string, which Submit treats as no leader code.
		if(list !=null && list.size()>0){
			for (int i=0;i<list.size();i++) {
				// Only the last item skips the comma, so a single item ["a"] gives "a".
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
