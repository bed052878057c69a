/*
 * Shows a read-only detail screen for one application, found by the "apply_id" and "person_code"
 * fragment arguments. onCreateView inflates the layout once, then initView binds the views and
 * starts the InitData request, and initFileView sets up the empty image and file lists. When the
 * response arrives, InitData fills the header fields, the approver and reader lists and the
 * attachments, and disables every input. onDestroy then sends a broadcast with a fixed action
 * string so that receivers of that action are told the screen closed.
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
 * The class keeps the inflated layout, the adapters and their backing lists as fields so the
 * asynchronous response handler can fill them after onCreateView has returned.
 */
public class AJiabanDetail_F extends Fragment {

	private RelativeLayout add_image, add_file;
	private List<Map<String, String>> relayData, readerData;
	private RelayListAdapter adapter;
	private ReaderListAdapter readeradapter;
	private View layout;
	private MyListView lv, lv2, lv_fujian;
	private GridView gv;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;

	private String thisApplyID;
	private String thisPsonCode;
	/**
	 * Limits token renewal to one retry per failing request chain; it is cleared again by any
	 * success or by the second failure.
	 */
	private boolean tokenRetried = false;
	/*
	 * 控件开始
	 * 
	 */
	RelativeLayout rllTimeBegin;
	RelativeLayout rllTimeEnd;
	RelativeLayout rllSelectLeader;

	TextView txtArchives, txtPson, txtDept, txt_pson_time;
	TextView txtTimeBegin, txtTimeEnd, txtLeaderName;

	ImageView ivArrow;

	EditText etHours, etReason, etBeizhu;

	long gLBeginTime = 0;
	long gLEndTime = 0;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/*
	 * 
	 * 控件结束
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and loaded only once per fragment instance; when the view is
		// recreated, the cached view is returned without a new request.
		if (layout != null) {
		} else {
			layout = inflater.inflate(R.layout.a_jiaban_detail_f, container,
					false);
			initView();
			initFileView();
		}
		return layout;
	}

	private void initView() {
		// Without arguments both IDs stay empty strings and are still sent; a bundle lacking a key
		// yields null for that ID instead.
		Bundle bd = getArguments();
		String strApplyID = "";
		String strPsonCode = "";
		if (bd != null) {
			strApplyID = bd.getString("apply_id");
			strPsonCode = bd.getString("person_code");
		}

		this.thisApplyID = strApplyID;
		this.thisPsonCode = strPsonCode;

		/*
		 * 控件连接开始
		 */
		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);

		rllTimeBegin = (RelativeLayout) layout
				.findViewById(R.id.rll_time_begin);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);

		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);

		etHours = (EditText) layout.findViewById(R.id.et_time_total);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);

		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);

		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		/*
		 * 控件连接结束
		 */

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
		});
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// 隐藏拟办人信息
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		// The request starts before initFileView runs, but the loopj handler delivers its callback
		// later on the main thread's message loop, so imageList and fileList already exist when
		// onSuccess adds to them.
		InitData(strApplyID, strPsonCode);

	}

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
		// INVISIBLE rather than GONE keeps the space of the add buttons in the layout while hiding
		// them on this read-only screen.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts the application ID and employee code to the detail action and, on a 200 response whose
	 * result code matches, fills the whole screen from the "root" object.
	 */
	private void InitData(final String parmApplyId, final String parmEmpCode) {
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
		RequestParams parmes = new RequestParams();
		parmes.put("apply_Id", parmApplyId);
		parmes.put("emp_code", parmEmpCode);

		client.post(url, parmes, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is sent again, only once.
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					// token过期，自己去重新登陆，再获取token
					AsyncHttpUtils.ExchangeToken(getActivity());
					// A new handler is made by this call, and tokenRetried is already true, so a
					// second 401 takes the else branch and ends the chain.
					InitData(parmApplyId, parmEmpCode);
				} else {
					tokenRetried = false;
				}
			}

			/**
			 * 数据返回 @param statusCode @param headers @param responseBody 响应体 @return
			 * void
			 */
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// Resetting here lets a later 401 on a new request retry once again.
				tokenRetried = false;
				if (statusCode == 200) {
					// 测试是正确的返回值
					String retData = new String(responseBody);
					try {
						// 转成json格式
						JSONObject jsonObject = new JSONObject(retData);

						// getString throws when "result" or "message" is missing, so both keys
						// must exist; the JSONException catch below then leaves the screen
						// unfilled.
						String return_status = jsonObject.getString("result");
						jsonObject.getString("message");
						// Any other result code leaves every field empty without a message to the
						// user.
						if (return_status.equalsIgnoreCase("10000001")) {
							// If "root" or "passers" is absent, the opt calls return null, and the
							// next dereference throws into the catch-all at the end, skipping the
							// rest of the filling.
							JSONObject jsonObj = jsonObject.optJSONObject(
									"root");
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strApplyTime = jsonObj
									.optString("create_time");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");

							String strHours = jsonObj.optString("hours");

							String strReason = jsonObj.optString("apply_main");

							String strBeizhu = jsonObj
									.optString("apply_remark");

							JSONArray jsonPassArr = jsonObj
									.optJSONArray("passers");
							int iPassArrLen = jsonPassArr.length();

							String strLeaderName = "";

							txt_pson_time.setText(strApplyTime);

							if (iPassArrLen != 0) {
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(i);
									tmpArr[i] = jsonPassObj
											.optString("apply_passer_name");
								}

								// Names are joined in reverse order; for passers A, B, C the
								// leader text becomes "C , B , A".
								for (int j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}

								relayData = new ArrayList<Map<String, String>>();
								boolean isShowPassTitle = false;
								// The approval section is hidden first and shown again below only
								// if a passer has left advice.
								layout.findViewById(R.id.rll_section_2)
										.setVisibility(View.GONE);
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(i);

									String strPassUpdateTime = jsonPassObj
											.optString("update_time");
									String strPassPerson = jsonPassObj
											.optString("apply_passer_name");
									String strPassDept = jsonPassObj
											.optString("apply_dept_name");
									String strPassAdvice = jsonPassObj
											.optString("apply_passer_main");

									Map<String, String> map = new HashMap<String, String>();

									map.put("passer_time", strPassUpdateTime);
									map.put("passer_person", strPassPerson);
									map.put("passer_dept", strPassDept);
									map.put("passer_advice", strPassAdvice);
									// Only passers with non-empty advice reach relayData, so
									// isShowPassTitle is true exactly when that list is non-empty;
									// for two passers where only the second wrote advice, one row
									// is listed and the section is shown.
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
								lv.setAdapter(adapter);

							}

							
							JSONArray  jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							readerData = new ArrayList<Map<String, String>>();
							
							// With no readers, lv2 gets no adapter and stays empty; readerData is
							// still replaced with an empty list.
							if (iReaderArrLen != 0) {
								for (int i = 0; i < iReaderArrLen; i++) {
									JSONObject jsonReaderObj = jsonReaderArr.getJSONObject(i);
									String readerName = jsonReaderObj
											.optString("readerName");
									String create_time = jsonReaderObj
											.optString("create_time");
									String readed = jsonReaderObj.optString("readed");
									String replyContent = jsonReaderObj
											.optString("replyContent");
									String replyStatus = jsonReaderObj.optString("replyStatus");
									String reply_time = jsonReaderObj.optString("reply_time");
									
									Map<String,String> map = new HashMap<String,String>();
									map.put("readerName", readerName);
									map.put("create_time", create_time);
									map.put("readed", readed);
									map.put("replyContent", replyContent);
									map.put("replyStatus", replyStatus);
									map.put("reply_time", reply_time);
									
									String reader_code = jsonReaderObj.optString("reader_code");
									
									// The signed-in user's code is read from the "myuser"
									// preferences on every iteration; with no stored code, it is
									// compared as an empty string.
									SharedPreferences sp = getActivity().getSharedPreferences("myuser", getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString("my_user_code", "");
									
									// Only the local map changes, so the current user's own unread
									// entry is shown as read in this list.
									if(reader_code.equals(strUsrCode) && "0".equals(readed)) {//本人且未读
									map.put("readed", "1");
									}
									
									readerData.add(map);

								}
								readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.JIABAN);
								lv2.setAdapter(readeradapter);

							}

							

							// Every input is disabled and the picker arrow hidden, turning the
							// form into a display.
							rllTimeBegin.setEnabled(false);
							rllTimeEnd.setEnabled(false);
							etHours.setEnabled(false);
							etReason.setEnabled(false);
							etBeizhu.setEnabled(false);
							etBeizhu.setHint("");
							rllSelectLeader.setEnabled(false);
							ivArrow.setVisibility(View.GONE);

							txtArchives.setText(strArchiver);
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);

							txtTimeBegin.setText(strBeginTime);
							txtTimeEnd.setText(strEndTime);

							etHours.setText(strHours);

							// Newlines become <br> because Html.fromHtml treats raw newlines as
							// whitespace; the text is also parsed as HTML, so tags in it are
							// rendered.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));

							// A JSON null comes back from optString as the text "null", which is
							// shown as an empty remark; the reason field has no such check.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}

							txtLeaderName.setText(strLeaderName);

							// 添加附件
							JSONArray jsonPathArray = jsonObj
									.optJSONArray("filepaths");
							// Unlike "passers" and "readers", a missing "filepaths" array is
							// tolerated and simply leaves both attachment lists empty.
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
										// The server sends a relative path, so the base URL is
										// prefixed to make it loadable.
										filePath.setFile_path(ContentLink.URL_PATH + file_path);
									
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									

									/*
									 * 重要，判断是否为图片
									 */
									boolean isImage = false;
									// The extension is the text after the last dot, compared
									// case-insensitively with ImageType.images; "scan.JPG" gives
									// "JPG", while a name without a dot is compared whole.
									for (String s : ImageType.images) {
										try {
											String fileType = file_name.substring(file_name
													.lastIndexOf(".") + 1);
											if (s.equalsIgnoreCase(fileType)) {
												isImage = true;
												break;
											}
										} catch (Exception e) {
										}
										;
									}
									if (isImage) {
										imageList.add(filePath);
									} else {
										fileList.add(filePath);
									}
								}
								// Both adapters are notified once, after all entries are added.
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
		// The broadcast is sent every time the fragment is destroyed, whether or not the detail
		// loaded.
		sendBroadcast();
	}

	/**
	 * 发送消息队列广播 return void
	 */
	private void sendBroadcast() {
		// The action string must match the one the receiving side registers for, or the broadcast
		// reaches no one.
		Intent intent = new Intent("archivesapplyactivity.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

}
