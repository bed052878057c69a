/*
 * Shows one submitted application in read-only form. InitData posts the apply id and employee code
 * from the fragment arguments to the detail endpoint, and its response handler fills several
 * things: the header fields, a joined approver line, the approver-advice list, the reader list,
 * and the attachments, which are split into an image grid and a file list. The OK row opens
 * ReplyDialogActivity for a result. A returned reply is sent through ReplyUtil, whose success
 * callback runs InitData again, so the screen reloads with the new reply. Destroying the fragment
 * sends a broadcast with a fixed action string.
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
import android.view.View.OnClickListener;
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
import cn.nj.suberbtechoa.archives.ReplyDialogActivity;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.ReplyUtil;
import cn.nj.suberbtechoa.utils.ReplyUtil.ReadonSuccess;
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
 * Only rllOK registers this class as its click listener, so onClick does not check which view was
 * clicked.
 */
public class ABaoxiaoDetail_F extends Fragment implements OnClickListener {

	/**
	 * Lists the approvers whose advice is non-empty, through adapter and relayData.
	 */
	private MyListView lv;
	/**
	 * Lists the readers and their reply state, through readeradapter and readerData.
	 */
	private MyListView lv2;
	private RelayListAdapter adapter;
	/**
	 * Rebuilt from scratch on every successful load, then handed to a new ReaderListAdapter.
	 */
	private List<Map<String, String>> readerData;
	private List<Map<String, String>> relayData;
	private ReaderListAdapter readeradapter;
	TextView txtArchives;
	TextView txtPson;
	TextView txtDept;
	TextView txt_pson_time;
	EditText etMoneyNums;
	RelativeLayout rllTime;
	TextView txtTime;
	EditText etReason;
	EditText etBeizhu;
	RelativeLayout rllSelectLeader;
	TextView txtLeaderName;
	ImageView ivArrow;
	RelativeLayout rllOK;

	private View layout;

	private MyListView lv_fujian;
	private GridView gv;
	private List<Filepaths> fileList;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private List<Filepaths> imageList;
	private RelativeLayout add_file;
	private RelativeLayout add_image;
	/**
	 * Kept so the reply success callback can reload the same record without the arguments bundle.
	 */
	private String thisApplyID;
	private String thisPsonCode;
	private ReplyUtil replyUtil;
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Matched in onActivityResult so that only results from the reply dialog trigger sendHuiZhi.
	 */
	private int requestCode = 700;
	/**
	 * Shared across every InitData call so a 401 causes at most one resend; any success or any
	 * other failure clears it again.
	 */
	private boolean tokenRetried = false;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view inflated earlier, so initView, initFileView and the network load run
		// only for the first inflation.
		if (layout != null) {
			return layout;
		}
		layout = inflater.inflate(R.layout.a_baoxiao_detail_f, container, false);
		// replyUtil must exist before any reply result reaches onActivityResult, so it is built
		// before the views.
		returnValue();
		initView();
		initFileView();
		return layout;
	}

	private void initView() {
		// Empty strings are the defaults when there are no arguments; if a key is missing from an
		// existing bundle, getString returns null instead.
		String strApplyID = "";
		String strPsonCode = "";
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			strPsonCode = bundle.getString("person_code");
		}
		this.thisApplyID = strApplyID;
		this.thisPsonCode = strPsonCode;

		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		rllOK.setVisibility(View.VISIBLE);
		
		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		this.lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		this.lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// The leader row is hidden; in this screen the approver names appear in txtLeaderName
		// instead.
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		// Starts the asynchronous load; its handler uses imageList and fileList, which
		// initFileView creates right after this returns.
		InitData(strApplyID, strPsonCode);

	}

	private void initFileView() {
		// The adapters keep these same list instances, so the response handler clears and refills
		// them and then only calls notifyDataSetChanged.
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList, false);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList, false);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);
		// INVISIBLE keeps the add buttons' space in the layout while blocking new attachments in
		// this read-only view.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	private void InitData(final String parmApplyId, final String parmEmpCode) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());

		String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyId);
		params.put("emp_code", parmEmpCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// The trace is printed for every failure; only a 401 gets any further handling.
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again with the same
				// ids, once; a second 401 in a row is not resent.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyId, parmEmpCode);
				} else {
					tokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// A success ends the retry cycle, so a later 401 can trigger a fresh token
				// exchange.
				tokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);

					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The value is unused, but getString throws if "message" is absent, and
						// the JSONException catch then leaves the screen untouched.
						jsonObject.getString("message");
						// Any other result code also leaves every field as it was.
						if (return_status.equalsIgnoreCase("10000001")) {

							JSONObject jsonObj = jsonObject
									.optJSONObject("root");
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strBeginTime = jsonObj
									.optString("create_time");
							String strReason = jsonObj.optString("apply_main");
							String strSTime = jsonObj.optString("s_time");
							String strBeizhu = jsonObj
									.optString("apply_remark");

							JSONArray jsonArr = jsonObj.optJSONArray("passers");
							int jsonArrayLen = jsonArr.length();

							txt_pson_time.setText(strBeginTime);
							String jsonStr = "";
							// When there are no passers, jsonStr stays empty, relayData stays
							// unset and lv gets no adapter.
							if (jsonArrayLen != 0) {
								String[] tmpArr = new String[jsonArrayLen];
								int i = 0;
								for (i = 0; i < jsonArrayLen; i++) {
									JSONObject jsonPsonTmp = jsonArr
											.getJSONObject(i);
									String passer_name = jsonPsonTmp
											.optString("apply_passer_name");
									tmpArr[i] = passer_name;
								}

								// The names are joined in reverse order; for passers A, B, C the
								// label reads "C , B , A".
								int j = 0;
								for (j = jsonArrayLen - 1; j >= 0; j--) {

									jsonStr += tmpArr[j];
									if (j != 0) {
										jsonStr += " , ";
									}

								}

								relayData = new ArrayList<Map<String, String>>();

								// 如果该节点下没有领导的批示，不显示这个模块
								boolean isShowPassTitle = false;
								// The section is hidden first and shown again only after some
								// passer is found to have written advice.
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE);
								for (i = 0; i < jsonArrayLen; i++) {
									JSONObject jsonPsonTmp = jsonArr
											.getJSONObject(i);

									String passer_time = jsonPsonTmp
											.optString("update_time");
									String passer_person = jsonPsonTmp
											.optString("apply_passer_name");
									String passer_dept = jsonPsonTmp
											.optString("apply_dept_name");
									String passer_advice = jsonPsonTmp
											.optString("apply_passer_main");

									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", passer_time);
									map.put("passer_person", passer_person);
									map.put("passer_dept", passer_dept);
									map.put("passer_advice", passer_advice);

									if (!isShowPassTitle
											&& !TextUtils
													.isEmptyString(passer_advice)) {
										isShowPassTitle = true;
									}

									// A passer without advice still appears in jsonStr but gets no
									// row in the advice list.
									if (!TextUtils.isEmptyString(passer_advice)) {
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
								lv.setAdapter(adapter);
							}

							JSONArray jsonArr2 = jsonObj
									.optJSONArray("readers");
							// With an empty readers array, the reader list gets no adapter and
							// rllOK keeps the VISIBLE state set in initView.
							int filepathsLen = jsonArr2.length();

							boolean isShowReaderBtn = true;
							readerData = new ArrayList<Map<String, String>>();

							if (filepathsLen != 0) {
								for (int i = 0; i < filepathsLen; i++) {
									JSONObject jsonPsonTmp = jsonArr2
											.getJSONObject(i);

									String readerName = jsonPsonTmp
											.optString("readerName");
									String create_time = jsonPsonTmp
											.optString("create_time");
									String readed = jsonPsonTmp
											.optString("readed");
									String replyContent = jsonPsonTmp
											.optString("replyContent");
									String replyStatus = jsonPsonTmp
											.optString("replyStatus");
									String reply_time = jsonPsonTmp
											.optString("reply_time");

									Map<String, String> map = new HashMap<String, String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);

									String reader_code = jsonPsonTmp
											.optString("reader_code");
									// The current user's code is read from the "myuser"
									// preferences; an empty default never equals a non-empty
									// reader_code.
									SharedPreferences sp = getActivity()
											.getSharedPreferences("myuser",
													getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString(
											"my_user_code", "");
									// The current user's own entry is shown as read even if the
									// server still reports "0", because they are viewing it now.
									if (reader_code.equals(strUsrCode)) {
										if ("0".equals(readed)) {
											map.put("readed", "1");
										}
									}

									// Once any reader has non-empty replyContent, the reply button
									// is hidden for everyone; for example, readers with replies ""
									// and "ok" give GONE.
									if (isShowReaderBtn
											&& !TextUtils
													.isEmptyString(replyContent)) {
										isShowReaderBtn = false;
									}
									readerData.add(map);
								}

								if (isShowReaderBtn) {
									rllOK.setVisibility(View.VISIBLE);
								} else {
									rllOK.setVisibility(View.GONE);
								}

								readeradapter = new ReaderListAdapter(
										getActivity(), readerData,
										Dictionary.BAOXIAO);
								lv2.setAdapter(readeradapter);
							}

							// 重置控件内容
							etMoneyNums.setEnabled(false);
							rllTime.setEnabled(false);
							etReason.setEnabled(false);
							etBeizhu.setEnabled(false);
							etBeizhu.setHint("");
							rllSelectLeader.setEnabled(false);
							ivArrow.setVisibility(View.GONE);

							// 赋值
							txtArchives.setText(strArchiver);
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strSTime);
							// Html.fromHtml treats raw newlines as whitespace, so they are turned
							// into <br> to keep the line breaks.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// optString yields the text "null" for a JSON null remark, and that
							// text is shown as an empty field instead.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {

								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(jsonStr);

							JSONArray filepathsArray = jsonObj
									.optJSONArray("filepaths");
							// Clearing first means a reload after a reply replaces the attachments
							// instead of appending duplicates.
							imageList.clear();
							fileList.clear();
							if (filepathsArray != null) {
								for (int i = 0; i < filepathsArray.length(); i++) {
									JSONObject item = filepathsArray
											.getJSONObject(i);

									String type = item.optString("type");
									String file_name = item
											.optString("file_name");
									String create_time = item
											.optString("create_time");
									String file_path = item
											.optString("file_path");
									String deptId = item.optString("deptId");
									String enterpriseId = item
											.optString("enterpriseId");
									String emp_code = item
											.optString("emp_code");
									String pkId = item.optString("pkId");

									Filepaths file = new Filepaths();
									file.setType(type);
									file.setFile_name(file_name);
									file.setCreate_time(create_time);
									// Paths arrive relative to the server, so the base URL is
									// prefixed to make them loadable.
									file.setFile_path(ContentLink.URL_PATH
											+ file_path);
									file.setDeptId(deptId);
									file.setEnterpriseId(enterpriseId);
									file.setEmp_code(emp_code);
									file.setPkId(pkId);

									// The text after the last dot is compared, ignoring case, with
									// each entry of ImageType.images; for "scan.JPG" the compared
									// text is "JPG". A name with no dot compares its whole text.
									boolean isImage = false;
									for (String s : ImageType.images) {
										try {
											if (s.equalsIgnoreCase(file_name
													.substring(file_name
															.lastIndexOf(".") + 1))) {
												isImage = true;
												break;
											}
										} catch (Exception e) {

										}
									}

									// Images go to the grid adapter and everything else goes to
									// the file list adapter.
									if (isImage) {
										imageList.add(file);
									} else {
										fileList.add(file);
									}
								}
								// Both adapters are notified even when one of the lists stayed
								// empty, so stale items from an earlier load disappear.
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
	public void onClick(View v) {
		// The dialog collects the reply; its result comes back in onActivityResult under
		// requestCode.
		Intent intent = new Intent(getActivity(), ReplyDialogActivity.class);
		startActivityForResult(intent, this.requestCode);
	}

	private void returnValue() {
		replyUtil = new ReplyUtil(getActivity(), new ReadonSuccess() {

			@Override
			public void onSuccess(String return_status) {
				// Only this status reloads the record, so the new reply shows in the reader list
				// and the button visibility is recomputed.
				if (return_status.equalsIgnoreCase("10000001")) {
					InitData(thisApplyID, thisPsonCode);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and ReplyDialogActivity.resultCode must match; a cancelled dialog
		// sends nothing.
		if (requestCode == this.requestCode) {
			if (resultCode == ReplyDialogActivity.resultCode) {
				// The receipt is sent for thisApplyID, together with the person code and text
				// returned by the dialog.
				String gPsonCode = data.getStringExtra("gPsonCode");
				String content = data.getStringExtra("content");
				replyUtil.sendHuiZhi(thisApplyID, gPsonCode, content);// 回执
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sent after super.onDestroy, while getActivity() is still attached, so receivers of this
		// action hear that the detail screen closed.
		sendBroadcast();
	}

	private void sendBroadcast() {
		// The action string must match the one a receiver registers for, or the broadcast is not
		// delivered to it.
		Intent intent = new Intent(
				"archivesapplyactivity2.broadcast.action");
		getActivity().sendBroadcast(intent);
	}
}
