/*
 * Shows one fee application as a read-only form. The record is fetched by apply id and person
 * code, and the page covers the amount, reason, remark, approvers' advice, readers and
 * attachments. The current user can answer the record through a reply dialog. onCreateView
 * inflates the layout once and runs returnValue, initView and initFileView in that order. initView
 * starts InitData, whose response handler fills every view and also the image and file lists that
 * initFileView creates. A reply comes back through onActivityResult and is sent with ReplyUtil.
 * When that send succeeds, InitData runs again to refresh the page. Destroying the fragment sends
 * a broadcast.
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
import cn.nj.suberbtechoa.archives.ReplyDialogActivity;
import cn.nj.suberbtechoa.file.adapter.FileAdapter;
import cn.nj.suberbtechoa.file.adapter.ImageAdapter;
import cn.nj.suberbtechoa.model.Filepaths;
import cn.nj.suberbtechoa.utils.AsyncHttpUtils;
import cn.nj.suberbtechoa.utils.ImageType;
import cn.nj.suberbtechoa.utils.ReplyUtil;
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

public class AFeeDetail_F extends Fragment implements View.OnClickListener {
	/**
	 * Keeps the 401 retry to a single resend. It is set before the retry, cleared by any other
	 * failure and cleared again when a reply succeeds.
	 */
	private boolean tokenRetried = false;
	private View layout;
	TextView txtArchives, txtPson, txtDept, txt_pson_time, txtTime, txtLeaderName;
	EditText etMoneyNums, etReason, etBeizhu;
	RelativeLayout rllTime, rllOK, rllSelectLeader;
	ImageView ivArrow;
	long gLTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private List<Map<String, String>> relayData;// 转发/回复人信息
	private List<Map<String, String>> readerData;// 阅读人信息
	private RelayListAdapter adapter;// 转发/回复人适配器
	private ReaderListAdapter readeradapter;// 阅读人适配器
	private MyListView lv;// 转发/回复人列表
	private MyListView lv2;// 阅读人列表

	/**
	 * The inflated layout is cached, so a recreated view returns the same tree without fetching
	 * again. returnValue runs first so that replyUtil exists before the OK row can be tapped.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (layout != null) {
			return layout;
		} else {
			layout = inflater.inflate(R.layout.a_fee_detail_f, container, false);
			returnValue();
			initView();
			initFileView();
			return layout;
		}
	}

	/**
	 * Kept so that the reload after a reply and the reply send itself use the same record the page
	 * was opened with.
	 */
	private String thisApplyID;
	private String thisPsonCode;

	/**
	 * Reads the record key from the arguments. Without a bundle both values stay empty strings and
	 * are still posted. The OK (reply) row starts visible, and the reader loop in InitData may
	 * hide it again.
	 */
	private void initView() {
		Bundle b = getArguments();
		String strApplyID = "";
		String strPsonCode = "";
		if (b != null) {
			strApplyID = b.getString("apply_id");
			strPsonCode = b.getString("person_code");
		}

		thisApplyID = strApplyID;
		thisPsonCode = strPsonCode;

		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		etMoneyNums = (EditText) layout.findViewById(R.id.et_money_nums);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);

		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		rllOK = (RelativeLayout) layout.findViewById(R.id.rll_ok);
		rllOK.setOnClickListener(this);
		rllOK.setVisibility(View.VISIBLE);

		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);
		InitData(strApplyID, strPsonCode);
	}

	private FileAdapter fileAdapter;
	private ImageAdapter imageAdapter;
	private MyListView lv_fujian;
	private GridView gv;
	private List<Filepaths> fileList;
	private List<Filepaths> imageList;
	private RelativeLayout add_image, add_file;

	/**
	 * The adapters are bound to lists that InitData clears and refills in place, so
	 * notifyDataSetChanged is enough to show new attachments. The add buttons are INVISIBLE rather
	 * than GONE, so they keep their space in the layout.
	 */
	private void initFileView() {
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

		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts apply_Id and emp_code. The views are filled only when the HTTP status is 200 and
	 * result is "10000001". Any other result code leaves the page unchanged. A parse or runtime
	 * error is printed and stops the fill at that step.
	 */
	private void InitData(final String parmApplyId, final String parmEmpCode) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		final String punchUrl = ContentLink.URL_PATH + "/phone/sendDetail.action";
		RequestParams params = new RequestParams();
		params.put("apply_Id", parmApplyId);
		params.put("emp_code", parmEmpCode);
		client.post(punchUrl, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {

						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The message value is discarded, but getString throws JSONException when
						// the key is missing, and that skips the whole fill.
						jsonObject.getString("message");

						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strMoney = jsonObj.optString("apply_money");
							String strBeginTime = jsonObj.optString("create_time");
							String strSTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");

							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							// optJSONArray returns null for an absent key, so length() would
							// throw. The generic catch below then prints the error, and nothing
							// after this point is filled.
							int iPassArrLen = jsonPassArr.length();
							String strLeaderName = "";
							txt_pson_time.setText(strBeginTime);
							if (iPassArrLen != 0) {
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}

								// Joins the approver names in reverse order. For passers A, B, C
								// the text becomes "C , B , A".
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}
								// Only approvers with non-empty advice are listed. Section 2 is
								// shown exactly when at least one such entry exists, so an empty
								// advice list keeps it hidden.
								relayData = new ArrayList<Map<String, String>>();
								boolean isShowPassTitle = false;
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassUpdateTime = jsonPassObj.optString("update_time");
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									String strPassDept = jsonPassObj.optString("apply_dept_name");
									String strPassAdvice = jsonPassObj.optString("apply_passer_main");

									Map<String, String> map = new HashMap<String, String>();
									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);

									if (!isShowPassTitle && !TextUtils.isEmptyString(strPassAdvice)) {
										isShowPassTitle = true;
									}
									if (!TextUtils.isEmptyString(strPassAdvice)) {
										relayData.add(map);
									}

								}
								if (isShowPassTitle) {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								} else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}

								adapter = new RelayListAdapter(getActivity(), relayData);
								lv.setAdapter(adapter);
							}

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
									String reader_code = jsonReaderObj.optString("reader_code");

									// The stored user code identifies the viewer's own reader
									// entry. If that entry is unread ("0"), it is shown as read
									// ("1"), because the viewer is looking at it now.
									SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString("my_user_code", "");
									if (reader_code.equals(strUsrCode) && "0".equals(readed)) {
										map.put("readed", "1");
									}
									// Only the current user's own entry decides whether the reply button is shown
									if (reader_code.equals(strUsrCode) && !TextUtils.isEmptyString(replyContent)) {
										rllOK.setVisibility(View.GONE);
									} else if (reader_code.equals(strUsrCode)) {
										rllOK.setVisibility(View.VISIBLE);
									}
									readerData.add(map);
								}
								readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.FEIYONG);
								lv2.setAdapter(readeradapter);
							}

							// Every input is disabled and the arrow is hidden, so the form stays
							// display-only whatever the server returns.
							etMoneyNums.setEnabled(false);
							rllTime.setEnabled(false);
							etReason.setEnabled(false);
							etBeizhu.setEnabled(false);
							etBeizhu.setHint("");
							rllSelectLeader.setEnabled(false);
							ivArrow.setVisibility(View.GONE);

							txtArchives.setText(strArchiver);
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							etMoneyNums.setText(strMoney);
							txtTime.setText(strSTime);
							// Newlines become <br> because Html.fromHtml folds raw newlines into
							// spaces. A reason of "a\nb" therefore shows on two lines.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// A remark that arrives as the literal text "null", in any letter
							// case, is shown blank. The reason field gets no such check.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);

							// Both lists are cleared first so a reload after a reply does not
							// duplicate attachments. Each file_path is prefixed with the server
							// base path.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null) {
								imageList.clear();
								fileList.clear();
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
									// The extension is the text after the last dot and is compared
									// without regard to case. For "scan.JPG" the extension "JPG"
									// makes it an image if ImageType.images contains "jpg". A name
									// with no dot gives lastIndexOf -1, so the whole name is
									// compared. Exceptions only leave the file classed as
									// non-image.
									for (String imageType : ImageType.images) {
										try {
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if (imageType.equalsIgnoreCase(fileType)) {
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

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// On 401 the token is exchanged and the same arguments are posted again.
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is posted again, once. A second
				// 401 in a row is not resent.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					InitData(parmApplyId, parmEmpCode);
				} else {
					// Any other failure, including a second 401 in a row, clears the flag, so a
					// later 401 may retry once more.
					tokenRetried = false;
				}
			}
		});
	}

	private ReplyUtil replyUtil;

	/**
	 * Only rllOK registers this listener. It opens the reply dialog with requestCode 700, and the
	 * answer is handled in onActivityResult.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(getActivity(), ReplyDialogActivity.class);
		startActivityForResult(intent, requestCode);
	}

	private int requestCode = 700;

	/**
	 * Creates the reply sender. A successful reply with result "10000001" reloads the record, so
	 * the reader list shows the new reply and the OK row hides. Reply failures are ignored.
	 */
	private void returnValue() {
		replyUtil = new ReplyUtil(getActivity(), new ReplyUtil.ReadonSuccess() {
			@Override
			public void onSuccess(String return_status) {
				tokenRetried = false;
				if (return_status.equalsIgnoreCase("10000001")) {
					InitData(thisApplyID, thisPsonCode);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == this.requestCode && resultCode == ReplyDialogActivity.resultCode) {
			String gPsonCode = data.getStringExtra("gPsonCode");
			String content = data.getStringExtra("content");
			replyUtil.sendHuiZhi(thisApplyID, gPsonCode, content);
		}
	}

	/**
	 * Announces on a fixed action string that this detail screen has gone, so receivers registered
	 * for that action can react.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast();
	}

	private void sendBroadcast() {
		Intent intent = new Intent("archivesapplyactivity2.broadcast.action");
		getActivity().sendBroadcast(intent);
	}
}
