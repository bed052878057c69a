/*
 * Shows one leave application read-only: on first view creation it takes an apply id and person
 * code from the fragment arguments, posts them to the send-detail endpoint, and fills text fields,
 * an approval list, a reader list and image and document lists from the JSON reply. initView binds
 * the widgets and starts the request, then initFileView creates the empty image and file lists
 * with their adapters; the reply handler adds to those lists, so it depends on both having run. A
 * 401 reply triggers one token exchange and one repeat of the request. When the fragment is
 * destroyed it sends a broadcast with a fixed action and no extras.
 */
package cn.nj.suberbtechoa.archives.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.nj.suberbtechoa.ContentLink;
import cn.nj.suberbtechoa.Dictionary;
import cn.nj.suberbtechoa.R;
import cn.nj.suberbtechoa.apply.adapter.ReaderListAdapter;
import cn.nj.suberbtechoa.approval.adapter.RelayListAdapter;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.CalendarUtil;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.TextUtils;
import cn.nj.suberbtechoa.widget.MyListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请假申请详情
 */
public class AQingJiaDetail_F extends Fragment {

	/**
	 * Holds only approval entries whose advice text is not empty.
	 */
	private MyListView lv;// 审批流程
	private GridView gv;
	private ImageAdapter imageAdapter;
	/**
	 * Filled in place by the reply handler with attachments whose extension is in
	 * ImageType.images; imageAdapter wraps this same list, so notifyDataSetChanged is enough to
	 * redraw it.
	 */
	private List<Filepaths> imageList;
	private MyListView lv2;// 阅读人列表
	private RelayListAdapter adapter;// 适配器
	private ReaderListAdapter readeradapter; // 阅读人适配器
	private FileAdapter fileAdapter;
	private MyListView lv_fujian;
	/**
	 * Receives every attachment not classed as an image, including names without an extension.
	 */
	private List<Filepaths> fileList;
	private RelativeLayout add_image;
	private RelativeLayout add_file;

	TextView txtArchives;
	TextView txtPson;
	TextView txtDept;
	TextView txtTimeBegin;
	TextView txtTimeEnd;
	RelativeLayout rllTimeBegin;
	RelativeLayout rllTimeEnd;
	EditText etHours;
	EditText etReason;
	EditText etBeizhu;
	RelativeLayout rllSelectLeader;
	TextView txtLeaderName;
	ImageView ivArrow;

	private View layout;
	private List<Map<String, String>> relayData; // 流转
	private List<Map<String, String>> readerData; // 阅读人
	long gLBeginTime = 0;
	long gLEndTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private String thisApplyID;
	private String thisPsonCode;

	TextView txt_pson_time; // 填单时间
	private TextView txt_qingjia_type;
	/**
	 * Set on the first 401 so that only one retry happens; cleared on any success and on any
	 * failure that does not retry, so a later InitData may again retry once.
	 */
	private boolean tokenRetried = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in layout, so a second onCreateView returns it without
		// rebinding widgets or sending another request; the data is fetched once per fragment
		// instance.
		if (layout != null) {
			return layout;
		} else {
			layout = inflater.inflate(R.layout.a_qingjia_detail_f, container,
					false);
			// initView must come first because it binds the widgets the reply handler writes to.
			initView();
			initFileView();
			return layout;
		}

	}

	/**
	 * 执行初始化操作
	 */
	private void initView() {

		// With no arguments both values stay empty strings and the request is still sent; if a key
		// is absent, Bundle.getString returns null and that null is sent.
		Bundle bundle = getArguments();
		String strApplyID = "";
		String strPsonCode = "";
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			strPsonCode = bundle.getString("person_code");
		}

		// 获取正在审批的ID
		thisApplyID = strApplyID;
		// 开始审批流水-人员id赋值
		thisPsonCode = strPsonCode;

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time); // 填单时间

		// 资源初始化
		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name); // 发送人
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name); // 人员
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name); // 部门
		txt_qingjia_type = (TextView) layout.findViewById(R.id.txt_qingjia_type); // 请假类型
		rllTimeBegin = (RelativeLayout) layout
				.findViewById(R.id.rll_time_begin); // 开始时间
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin); // 开始时间
		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end); // 结束时间
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end); // 结束时间
		etHours = (EditText) layout.findViewById(R.id.et_time_total); // 时长
		etReason = (EditText) layout.findViewById(R.id.et_reason_name); // 原因
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu); // 备注
		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader); // 审核领导
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type); // 领导名称
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow); // 图标箭头

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);

		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back closes the whole host activity, not just this fragment.
				getActivity().finish();
			}
		});

		// 审批情况列表
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		// 阅读人列表
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// 没有领导名称
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		// 数据初始化
		InitData(strApplyID, strPsonCode);
	}

	/**
	 * 文件展示初始化
	 */
	private void initFileView() {

		// 图片展示初始化
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);
		// 文档展示初始化
		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);

		// 隐藏添加图片和附件按钮
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/**
	 * 请假申请数据初始化
	 * 
	 * @param parmApplyId
	 * @param parmEmpCode
	 */
	private void InitData(final String parmApplyId, final String parmEmpCode) {

		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		// The endpoint is appended to the shared base address ContentLink.URL_PATH.
		String url = ContentLink.URL_PATH + "/phone/sendDetail.action";

		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyId);
		params.put("emp_code", parmEmpCode);
		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401 the token is exchanged and the same request is sent once more
				// with the same apply id and person code.
				if (401 == statusCode && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// The repeat builds a new client and handler; tokenRetried is a fragment
					// field, so the new handler sees it as true and a second 401 ends the retries.
					InitData(parmApplyId, parmEmpCode);
				} else {
					// A non-401 failure, or a 401 after the retry, only logs the error; the screen
					// keeps its layout defaults.
					tokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				tokenRetried = false;

				// Any other status in the success callback is ignored without parsing.
				if (statusCode == 200) {

					String retData = new String(responseBody);
					// ResultStatus
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// Parsing runs only when result equals this code; any other value leaves
						// every field as laid out, with no message shown.
						if (return_status.equalsIgnoreCase("10000001")) {

							// optJSONObject gives null when root is missing; the next optString
							// call then throws, which the general catch at the end logs.
							JSONObject jsonObj = jsonObject.optJSONObject(
									"root");
							String strArchiver = jsonObj.optString("sender");// 发送人
							String strEmpName = jsonObj.optString("emp_name"); // 填单人员
							String strDept = jsonObj.optString("dept_name"); // 科室
							String leaveApplyType = jsonObj.optString("leaveApplyType"); // 请假类型
							String strApplyTime = jsonObj.optString("create_time"); // 填单时间
							String strBeginTime = jsonObj.optString("s_time"); // 开始时间
							String strEndTime = jsonObj.optString("e_time"); // 结束时间
							String strHours = jsonObj.optString("days"); // 时间长度
							String strReason = jsonObj.optString("apply_main"); // 原因
							String strBeizhu = jsonObj.optString("apply_remark"); // 备注

							JSONArray jsonPassArr = jsonObj
									.optJSONArray("passers");
							// passers is required here: optJSONArray returns null when it is
							// missing, length() then throws, and nothing below is filled.
							int iPassArrLen = jsonPassArr.length();

							txt_pson_time.setText(strApplyTime);

							String strLeaderName = "";
							if (iPassArrLen != 0) {
								// Names are first collected in server order, then joined back to
								// front.
								String[] tmpArr = new String[iPassArrLen];
								for (int j = 0; j < iPassArrLen; j++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(j);
									String strPassPerson = jsonPassObj
											.optString("apply_passer_name"); // 审批人员
									tmpArr[j] = strPassPerson;
								}
								// Example: passers A, B, C produce "C , B , A"; a single passer
								// gives just its name with no separator.
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0)
										strLeaderName += " , ";
								}

								relayData = new ArrayList<Map<String, String>>();

								// 一个不为空就显示
								boolean isShowPassTitle = false;
								// The section starts hidden and is shown again only if at least
								// one advice is non-empty.
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE);
								for (int j = 0; j < iPassArrLen; j++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(j);
									String strPassUpdateTime = jsonPassObj
											.optString("update_time");
									String strPassPerson = jsonPassObj
											.optString("apply_passer_name"); // 审批人员
									String strPassDept = jsonPassObj
											.optString("apply_dept_name"); // 审批部门
									String strPassAdvice = jsonPassObj
											.optString("apply_passer_main"); // 审批意见

									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									// isShowPassTitle ends up true exactly when relayData is
									// non-empty, since both depend on the same advice test.
									if (!isShowPassTitle
											&& !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									// Entries with empty advice, as judged by
									// TextUtils.isEmptyString, are left out of the list.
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

								// The adapter is only set when passers is non-empty; with none, lv
								// keeps no adapter and the leader name stays empty.
								adapter = new RelayListAdapter(getActivity(),
										relayData);
								lv.setAdapter(adapter);

							}
							// 解析阅读人JsonObject
							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
							// readers is required in the same way as passers; with zero readers,
							// lv2 gets no adapter.
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							if (iReaderArrLen != 0) {
								for (int k = 0; k < iReaderArrLen; k++) {
									JSONObject jsonReaderObj = jsonReaderArr
											.getJSONObject(k);
									String readerName = jsonReaderObj
											.optString("readerName"); // 阅读人
									String create_time = jsonReaderObj
											.optString("create_time"); // 生成阅读时间
									String readed = jsonReaderObj
											.optString("readed"); // 阅读状态
									String replyContent = jsonReaderObj
											.optString("replyContent"); // 回复内容
									String replyStatus = jsonReaderObj
											.optString("replyStatus"); // 回复状态
									String reply_time = jsonReaderObj
											.optString("reply_time"); // 回复时间

									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);

									// 当没有阅读，并且当前用户等于阅读人就编辑状态为阅读
									String reader_code = jsonReaderObj
											.optString("reader_code"); // 阅读人编号
									// The preferences are read again for each reader; the user
									// code is the same every time.
									SharedPreferences sp = getActivity()
											.getSharedPreferences("myuser",
													getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString(
											"my_user_code", "");

									// When the signed-in user is this reader and readed is "0",
									// the entry is shown as read; only the map given to the
									// adapter changes.
									if (reader_code.equals(strUsrCode)
											&& "0".equals(readed)) {
										map.put("readed", "1");
									}

									readerData.add(map);
								}

								readeradapter = new ReaderListAdapter(
										getActivity(), readerData,
										Dictionary.QINJIA);
								lv2.setAdapter(readeradapter);
							}
							/** 设置为不可编辑 */
							rllTimeBegin.setEnabled(false);
							rllTimeEnd.setEnabled(false);
							etHours.setEnabled(false);
							etReason.setEnabled(false);
							etBeizhu.setEnabled(false);

							etBeizhu.setHint("");
							rllSelectLeader.setEnabled(false);
							ivArrow.setVisibility(View.GONE);

							// 展示数据
							txtArchives.setText(strArchiver);/* 发送人 */
							txtPson.setText(strEmpName); // 人员
							txtDept.setText(strDept); /* 部门 */

							txt_qingjia_type.setText(leaveApplyType);
							txtTimeBegin.setText(strBeginTime); /* 开始时间 */
							txtTimeEnd.setText(strEndTime); /* 结束时间 */

							// 当为婚假,产假,陪产假,丧假
							if ("婚假".equals(leaveApplyType)
									|| "产假".equals(leaveApplyType)
									|| "陪产假".equals(leaveApplyType)
									|| "丧假".equals(leaveApplyType)) {
								txtTimeBegin
										.setText(strBeginTime == null
												|| "null"
														.equalsIgnoreCase(
																strBeginTime)
														? ""
														: strBeginTime
																.split(" ")[0]);/* 开始时间 */
								txtTimeEnd.setText(strEndTime == null
										|| "null"
												.equalsIgnoreCase(strEndTime)
														? ""
														: strEndTime.split(
																" ")[0]);/* 结束时间 */
							}

							// 当为婚假,产假,陪产假,丧假
							if ("婚假".equals(leaveApplyType)
									|| "产假".equals(leaveApplyType)
									|| "陪产假".equals(leaveApplyType)
									|| "丧假".equals(leaveApplyType)) {
								// For these types days is shown as a count with the day suffix;
								// for all other types the raw value goes through
								// CalendarUtil.formatTime2.
								etHours.setText(strHours + "天"); /* 时间总长 */
							} else {

								etHours.setText(
										CalendarUtil.formatTime2(strHours));
								/* 时间总长 */
							}

							// Html.fromHtml treats raw newlines as plain whitespace, so they are
							// turned into <br> to keep the line breaks.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason)); /* 原因 */
							// A remark that is the text "null" is shown as empty instead of the
							// word.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu)); /* 备注 */
							}

							txtLeaderName.setText(strLeaderName); /* 领导名称 */

							// 解析文件JsonObject
							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
							// Unlike passers and readers, filepaths may be absent; if it is, both
							// attachment lists stay empty.
							if (jsonPathArray != null) {
								for (int k = 0; k < jsonPathArray
										.length(); k++) {
									JSONObject jsonPathObj = jsonPathArray
											.getJSONObject(k);
									String type = jsonPathObj
											.optString("type");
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
									// The server returns a relative path, so the base address is
									// prefixed to form the link the adapters use.
									filePath.setFile_path(
											ContentLink.URL_PATH + file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);

									// The extension is the text after the last dot, matched
									// case-insensitively, so "a.b.PNG" yields "PNG". Without a
									// dot, lastIndexOf gives -1, the whole name is compared, and
									// it usually lands in fileList.
									boolean isImage = false;
									for (String s : ImageType.images) {
										try {
											String fileType = file_name
													.substring(file_name
															.lastIndexOf(".")
															+ 1);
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

								// Both adapters are told once, after the loop, that their shared
								// lists have changed.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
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
	public void onDestroy() {
		super.onDestroy();
		// The broadcast is sent every time this fragment is destroyed, whether or not the data
		// loaded.
		sendBroadcast();
	}

	/**
	 * 发送广播
	 */
	private void sendBroadcast() {
		// Implicit broadcast carrying only this action string and no extras.
		Intent intent = new Intent("archivesapplyactivity.broadcast.action");
		getActivity().sendBroadcast(intent);
	}
}
