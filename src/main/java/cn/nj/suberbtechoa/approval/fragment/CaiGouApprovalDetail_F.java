/*
 * Loads one application's detail from applyDetail.action and fills the applicant, amount, goods,
 * time, reason and remark views, the list of approver opinions, the list of readers, and the
 * attachments, which are split into an image grid and a file list. The agree and reject buttons
 * open a dialog, and the forward button opens RelayDialogActivity. Each path ends in Submit, which
 * posts pass flag "1", "2" or "3" to one of two endpoints chosen by isWorkFlow. Submit needs
 * gEmpCode and the applicant name, and both are filled only once the detail response has arrived.
 * Both requests are sent again once after a token exchange on HTTP 401.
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

public class CaiGouApprovalDetail_F extends Fragment implements OnClickListener {
	MyListView lvShenPi;
	private MyListView lv2;
	RelativeLayout rllAgree;
	RelativeLayout rllReject;
	RelativeLayout rllRelay;
	RelayListAdapter adapter = null;
	private List<Map<String, String>> relayData = null;
	private List<Map<String, String>> readerData;
	private ReaderListAdapter readeradapter;

	LinearLayout llOperation;
	TextView txtDept;
	TextView txtPson;
	TextView txtType;
	TextView txtMoneyNums;
	TextView txtGoods;
	TextView txtTime;
	TextView txtReason;
	TextView txtBeizhu;

	/**
	 * Id of the application being shown, copied from the arguments; every Submit call sends it as
	 * apply_Id.
	 */
	String gApplyID = "";
	String gShenpiPson = "";
	/**
	 * Applicant code from the detail response. It stays null until InitData succeeds, yet the
	 * forward screen, Submit and the archive-picker check all read it.
	 */
	String gEmpCode;
	/**
	 * Comma-joined codes of the chosen archive persons, built by listToString in onActivityResult
	 * and sent as apply_passer_code when agreeing.
	 */
	String gLeaderCode = "";
	String gUsrCode = "";
	private String strLeaderName;
	/**
	 * Request codes paired with the result codes 2000 (forward screen) and 10003 (archive picker)
	 * that onActivityResult checks.
	 */
	private int requestCode = 1000;
	private int requestCode2 = 3000;
	RelativeLayout rllSect1;
	RelativeLayout rllSect2;

	TextView txt_pson_time, txt_send_pson_name;
	RelativeLayout rll_send_pson_name;

	private TextView tv_value_type;

	private View layout;
	private GridView gv;// 图片
	private RelativeLayout add_image;// 添加图片
	private RelativeLayout add_file;// 添加附件
	private MyListView lv_fujian;
	
	private List<Filepaths> imageList;
	private ImageAdapter imageAdapter;
	private List<Filepaths> fileList;
	private FileAdapter fileAdapter;
	
	/**
	 * Argument "type"; the value 1 turns isDo off, and isDo is handed to both attachment adapters.
	 */
	private int type=0;
	private String cundangId;
	private boolean isDo=true;
	Boolean isWorkFlow;
	private String usr_name;
	String strApplyFlag = "";
	/**
	 * Guards that allow only one resend per request after a 401; each flag is cleared again once a
	 * later response ends the cycle.
	 */
	private boolean detailRetried = false;
	private boolean submitRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept, so recreating the view reuses the same widgets and adapters
		// and does not send the detail request again.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.caigou_approval_detail_f, container,
				false);
		// initView starts the detail request before initFileView creates imageList and the
		// adapters. This works because the response arrives in a later callback, after both lists
		// exist.
		initView();
		initFileView();
		return layout;
	}

	private void initView() {
		String strApplyID = "";
		Bundle bundle = getArguments();
		if (bundle != null) {
			/** 获取审批ID */
			strApplyID = bundle.getString("apply_id");
			gApplyID = strApplyID;
			strApplyFlag = bundle.getString("apply_flag");
			/** 获取审批人 */
			gShenpiPson = bundle.getString("shenpi_usr");
			/** 获取审批操作人员，用于自选领导时使用 */
			gUsrCode = bundle.getString("usr_code");
			usr_name= bundle.getString("usr_name");
			// getBoolean and getInt return false and 0 when the key is absent, so the defaults are
			// non-workflow mode and an editable attachment view.
			isWorkFlow = bundle.getBoolean("isApprovalWorkFlow");
			type = bundle.getInt("type");
			if(type==1){
				isDo = false;
			}
		}

		/** 控件初始化 */
		rllSect1 = (RelativeLayout) layout.findViewById(R.id.rll_section_1);
		rllSect2 = (RelativeLayout) layout.findViewById(R.id.rll_section_2);
		rll_send_pson_name = (RelativeLayout) layout.findViewById(R.id.rll_send_pson_name);

		/** 申请人 */
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_pson_name);

		/** 采购详情 */
		txtType = (TextView) layout.findViewById(R.id.txt_type_name);
		txtMoneyNums = (TextView) layout.findViewById(R.id.txt_money);
		txtGoods = (TextView) layout.findViewById(R.id.txt_goods);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		txtReason = (TextView) layout.findViewById(R.id.txt_reason_name);
		txtBeizhu = (TextView) layout.findViewById(R.id.txt_checkin_beizhu);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txt_send_pson_name = (TextView) layout.findViewById(R.id.txt_send_pson_name);

		/** 操作区域 */
		llOperation = (LinearLayout) layout.findViewById(R.id.ll_operation);
		rllAgree = (RelativeLayout) layout.findViewById(R.id.rll_agree);
		rllAgree.setOnClickListener(this);
		rllReject = (RelativeLayout) layout.findViewById(R.id.rll_reject);
		rllReject.setOnClickListener(this);
		rllRelay = (RelativeLayout) layout
				.findViewById(R.id.rll_reforward_relay);
		rllRelay.setOnClickListener(this);

		// 工作流采购审批时，转发隐藏
		if (!isWorkFlow) {
			rllRelay.setVisibility(View.VISIBLE);
		} else {
			rllRelay.setVisibility(View.GONE);
		}

		// Flag "1" shows the agree/reject/forward bar and flag "2" hides it; any other value
		// leaves the visibility set in the layout.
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
		InitData(strApplyID);
	}
	/** 初始化附件区域 */
	private void initFileView(){
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(),imageList,isDo);
		gv.setAdapter(imageAdapter);
		
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(),fileList,isDo);
		lv_fujian.setAdapter(fileAdapter);
		
		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/**
	 * Dispatches the three action buttons. Agree and reject build a fresh dialog from the same
	 * layout on every click, and forward hands off to another activity.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		/** 同意 */
		case R.id.rll_agree: {

			View view_custom_dlg = LayoutInflater.from(getActivity()).inflate(
					R.layout.dialog_shenpi_layout, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
					R.style.Theme_Transparent);
			builder.setView(view_custom_dlg);
			// show() returns the dialog, which is held final so the inner cancel and submit
			// listeners can dismiss it.
			final Dialog dlg = builder.show();
			final EditText etAdvice = (EditText) view_custom_dlg
					.findViewById(R.id.et_shengpi_name);
			final TextView txtPasser = (TextView) view_custom_dlg
					.findViewById(R.id.txt_shengpiren_name);
			etAdvice.setHint(getResources().getString(
					R.string.edittext_hini_tongyi));
			txtPasser.setText(gShenpiPson);

			RelativeLayout rllCancel = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_cancel);
			rllCancel.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Cancelling empties the picker lists, so the next picker opens with nothing
					// preselected, and forgets the picked names and codes.
					if(psonNamesArr !=null)
						psonNamesArr.clear();
					if(usrCodesList !=null)
						usrCodesList.clear();
					strLeaderName = "";
					gLeaderCode = "";
					dlg.dismiss();

				}
			});
			RelativeLayout rllSubmit = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_submit);
			rllSubmit.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Agreeing sends pass "1" together with the picked archive codes and names.
					// Cancelling instead resets them, so they don't carry over to the next dialog.
					String strAdvice = etAdvice.getText().toString();

					Submit(
							gApplyID,
							"1",
							strAdvice,
							gLeaderCode,
							gUsrCode,
							cundangId,
									strLeaderName

							);
					dlg.dismiss();

				}
			});

			/** 选择存档人 */
			RelativeLayout rll_select_leader = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_select_leader);
			RelativeLayout rll_leader_name = (RelativeLayout) view_custom_dlg
					.findViewById(R.id.rll_leader_name);
			// In workflow mode the archive-person row is hidden, so gLeaderCode stays as it was
			// and is often empty.
			if (isWorkFlow) {
				rll_leader_name.setVisibility(View.GONE);
			}
			tv_value_type = (TextView) view_custom_dlg
					.findViewById(R.id.tv_value_type);
			// On reopening the dialog, a previous pick is shown again from strLeaderName.
			if (!TextUtils.isEmptyString(strLeaderName)) {
				tv_value_type.setText(strLeaderName);
			}
			rll_select_leader.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The current name and code lists go to the picker so it can preselect them.
					// The casts hold because both fields are only assigned ArrayList instances.
					Intent it = new Intent(getActivity(),MultipleListActivity.class);
					it.putExtra("isAll", false);
					it.putExtra("title", "选择存档人");
					it.putExtra("type", "add_member");
					it.putExtra("mov", "y");
					it.putStringArrayListExtra("pson_names_array",(ArrayList<String>) psonNamesArr);
					it.putStringArrayListExtra("pson_code_array",(ArrayList<String>) usrCodesList);
					// The picker's answer arrives in onActivityResult under requestCode2 with
					// result code 10003. It updates tv_value_type, which belongs to the dialog
					// that is open.
					startActivityForResult(it,requestCode2);

				}
			});
		}
			break;
		/** 转发 */
		case R.id.rll_reforward_relay: {
			// The relay screen gets the applicant code; its result, with code 2000, triggers a
			// pass "3" submit in onActivityResult.
			Intent intent = new Intent(getActivity(), RelayDialogActivity.class);
			intent.putExtra("empCode", gEmpCode);
			startActivityForResult(intent, requestCode);
			break;
		}
		/** 拒绝 */
		case R.id.rll_reject: {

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
			etAdvice2.setHint(getResources().getString(
					R.string.edittext_hini_jujue));
			txtPasser2.setText(gShenpiPson);
			RelativeLayout rllCancel2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_cancel);
			rllCancel2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dlg2.dismiss();

				}
			});
			RelativeLayout rllSubmit2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_submit);
			rllSubmit2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					String strAdvice2 = etAdvice2.getText().toString();
					// Rejecting sends pass "2" with an empty leader code, so Submit leaves out
					// apply_passer_code.
					Submit(gApplyID, "2", strAdvice2, "", gUsrCode,"","");
					dlg2.dismiss();

				}
			});

			// 界面处理
			RelativeLayout rll_leader_name2 = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.rll_leader_name);
			// The reject dialog hides the archive-person row and its divider, since no one is
			// picked when rejecting.
			rll_leader_name2.setVisibility(View.GONE);
			RelativeLayout layout_line = (RelativeLayout) view_custom_dlg2
					.findViewById(R.id.layout_line);
			layout_line.setVisibility(View.GONE);
		}
			break;
		}
	}

	/**
	 * Fetches the detail for one apply id and fills every section. The result code "10000001"
	 * fills the views and "10000003" shows the server message; any other code changes nothing.
	 */
	private void InitData(final String parmApplyID) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

		String url = ContentLink.URL_PATH + "/phone/applyDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Any successful reply ends a retry cycle, so a 401 on a later call can retry
				// again.
				detailRetried = false;
				if (statusCode == 200) {
					// The response bytes are decoded with the platform default charset.
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						if (return_status.equalsIgnoreCase("10000001")) {
							// An exception thrown anywhere in this block is caught by the catch
							// clauses below, so the views filled before that point keep their
							// values.
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strDept = jsonObj.optString("dept_name");
							String strEmpName = jsonObj.optString("emp_name");
							String strEmpCode = jsonObj.optString("emp_code");
							// Stored here for later use by the forward screen, Submit and the
							// archive-picker check.
							gEmpCode = strEmpCode;
							String strType = jsonObj.optString("apply_type");
							String strMoney = jsonObj.optString("apply_money");
							String strGoods = jsonObj.optString("apply_good");
							String caigouTime = jsonObj.optString("s_time");
							String strTime = jsonObj.optString("create_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							String sendPsonName = jsonObj
									.optString("forward_object_name");
							String strShenpiResult = jsonObj.optString("pass");
							if (strShenpiResult.equalsIgnoreCase("1")) {

							} else if (strShenpiResult.equalsIgnoreCase("2")) {

							} else {
								if (strShenpiResult.equalsIgnoreCase("3")) {

								}
							}
							txt_pson_time.setText(strTime);
							// The row for the forwarded-to person is shown only when the server
							// gives a non-empty name.
							if (!TextUtils.isEmptyString(sendPsonName)) {
								txt_send_pson_name.setText(sendPsonName);
								rll_send_pson_name.setVisibility(View.VISIBLE);
							} else {
								rll_send_pson_name.setVisibility(View.GONE);
							}

							// Only passers with a non-empty opinion are listed, and section 2 is
							// shown only if at least one exists. For example, passers with
							// opinions "", "ok" and "" give relayData one entry, and the section
							// is visible.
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
									// After the loop, isShowPassTitle is true exactly when
									// relayData is non-empty.
									if (!isShowPassTitle) {
										if (!TextUtils
												.isEmptyString(strPassAdvice)) {
											isShowPassTitle = true;
										}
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

							// 传阅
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
										Dictionary.CAIGOU);
								lv2.setAdapter(readeradapter);
							}
							txtDept.setText(strDept);
							txtPson.setText(strEmpName);
							// Codes "01" to "11" are replaced by their display labels, and any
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
							// The amount is shown as the raw string with the currency suffix
							// appended.
							txtMoneyNums.setText(strMoney + "元");
							txtGoods.setText(strGoods);
							txtTime.setText(caigouTime);
							// Newlines become <br> because Html.fromHtml treats plain newlines as
							// whitespace. Any markup already in the text is interpreted too.
							strReason = strReason.replace("\n", "<br>");
							txtReason.setText(Html.fromHtml(strReason));
							// optString turns a JSON null into the text "null", which is shown as
							// blank for the remark. The reason has no such check.
							if (strBeizhu.equalsIgnoreCase("null")) {
								txtBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								txtBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							// The attachments array is optional; when it is absent, both lists
							// stay empty and the adapters are not notified.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if(jsonPathArray!=null){
								for(int i=0;i<jsonPathArray.length();i++){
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
									// The server gives a relative path, so the base URL is
									// prefixed to make the full address the adapters load.
									filePath.setFile_path(ContentLink.URL_PATH+file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									// Each attachment is classified by the text after its last
									// dot, compared without regard to case against
									// ImageType.images. For "scan.JPG" the text compared is "JPG";
									// a name with no dot gives lastIndexOf -1, so the whole name
									// is compared.
									boolean isImage=false;
									for(String s:ImageType.images){
										try{
											String fileType = file_name.substring(file_name.lastIndexOf(".")+1);
											if(s.equalsIgnoreCase(fileType)){
												isImage=true;
												break;
											}
										}catch(Exception e){}
									}
									if(isImage){
										imageList.add(filePath);
									}else{
										fileList.add(filePath);
									}
								}
								// The adapters hold the same list objects that were just appended
								// to, so notifying them is enough to redraw.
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

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				// On 401 the token is exchanged and the same detail request is sent again for the
				// same apply ID. This is done once; a further 401 is not sent again.
				if (statusCode == 401 && !detailRetried) {
					detailRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyID);
				} else {
					detailRetried = false;
				}
			}

		});

	}

	/**
	 * Posts the decision for one application. parmFlagPass is "1" for agree, "2" for reject and
	 * "3" for forward. Workflow mode uses the userDefined endpoint and adds enterpriseId and
	 * apply_type; otherwise it adds the sender code and name.
	 */
	private void Submit(final String parmApplyID, final String parmFlagPass,
			final String parmAdvice, final String parmLeaderCode,
			final String parmUsrCode, final String parmCundang,
			final String parmCundangName) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = null;
		if (!isWorkFlow)
			url = ContentLink.URL_PATH + "/phone/passApply.action";
		else
			url = ContentLink.URL_PATH
			+ "/phone/userDefined/passApply.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyID);
		params.put("pass", parmFlagPass);
		params.put("apply_passer_main", parmAdvice);

		// The leader code is sent only when it is non-empty, so reject calls and agree calls with
		// no archive person pick leave it out.
		if (!parmLeaderCode.equalsIgnoreCase("")) {
			params.put("apply_passer_code", parmLeaderCode);
		}

		if (!isWorkFlow) {
			params.put("sender_code", gEmpCode);
			// The sender name is read back from the applicant view, so it is empty if the detail
			// has not loaded yet.
			params.put("sender_name", txtPson.getText().toString().trim());
		} else {
			String enterpriseId = null;
			// The enterprise id comes from the "myuser" preferences and defaults to the empty
			// string.
			enterpriseId = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE).getString("my_enterprise_id", "");
			params.put("enterpriseId", enterpriseId);
			// Workflow submits from this screen always use type "06", which the detail mapping
			// labels as the application type.
			params.put("apply_type", "06");
		}

		params.put("emp_code", parmUsrCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						String return_info = jsonObject.getString("message");

						// Clearing the flag once a reply parses ends the retry cycle, as InitData
						// does.
						submitRetried = false;
						// 如果成功，关闭窗口
						ToastUtils.showToast(getActivity(), return_info);
						// Both "10000002" (the application was withdrawn) and "10000001" broadcast
						// "waitapproval.broadcast.action" to any registered receiver and close the
						// activity. Other codes leave the screen open.
						if (return_status.equalsIgnoreCase("10000002")) {
							ToastUtils.showToast(getActivity(), "该申请已撤销");
							Intent intent = new Intent(
									"waitapproval.broadcast.action");
							getActivity().sendBroadcast(intent);
							getActivity().finish();
						} else if (return_status.equalsIgnoreCase("10000001")) {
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

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();

				// Same 401 handling as InitData: the token is exchanged and the identical
				// submission is re-sent once.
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

		});
	}

	/**
	 * Handles the two child screens. A forward result submits at once with pass "3". An
	 * archive-picker result replaces the selection, which is then checked against the approver and
	 * applicant codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The parameter shadows the field named requestCode, so the field is reached through this.
		if (requestCode == this.requestCode && resultCode == 2000) {
			String strAdvice = data.getStringExtra("pass_advice");
			data.getStringExtra("leader_name");
			String strLeaderCode = data.getStringExtra("leader_code");
			Submit(gApplyID, "3", strAdvice, strLeaderCode, gUsrCode,"","");
		} else if(requestCode==requestCode2&&resultCode==10003){
			// The picker's lists replace the fields outright and may be null; the checks below
			// guard against null before calling contains.
			psonNamesArr=data.getStringArrayListExtra("pson_names_array_list");
			usrCodesList=data.getStringArrayListExtra("pson_codes_array_list");
			// Joined for display and sending. For example, names ["A","B"] become "A,B", and the
			// codes are joined the same way.
			strLeaderName = listToString(psonNamesArr);
			gLeaderCode = listToString(usrCodesList);
			// Each selected code is compared whole, so a selection is rejected when it holds the
			// approver's own code (gUsrCode) or the applicant's code (gEmpCode).
			if(usrCodesList != null && usrCodesList.contains(gUsrCode)){
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName="";
				gLeaderCode="";
				cundangId="";
				if(tv_value_type!=null){
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_s));
			}else if(usrCodesList != null && usrCodesList.contains(gEmpCode)){
				psonNamesArr.clear();
				usrCodesList.clear();
				strLeaderName="";
				gLeaderCode="";
				cundangId="";
				if(tv_value_type!=null){
					tv_value_type.setText("");
				}
				ToastUtils.showToast(getActivity(), getResources().getString(R.string.cundang_not_b));
			}else{
				// A valid pick is shown in the dialog that is open; cundangId is reset to empty on
				// each branch.
				cundangId="";
				if(tv_value_type!=null){
					tv_value_type.setText(strLeaderName);
				}				
			}			
		}
	}
	
	/**
	 * Both lists start empty, so the first picker launch sends empty arrays and the cancel button
	 * can clear them without a null check.
	 */
	List<String> psonNamesArr = new ArrayList<String>();

	List<String> usrCodesList = new ArrayList<String>();
	/**
	 * Joins the items with commas and no trailing comma, and returns "" for a null or empty list.
	 * For example, ["x","y","z"] becomes "x,y,z".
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
