/*
 * Shows one application record as a read-only detail screen, using the apply id and person code
 * passed in the fragment arguments. onCreateView inflates the layout once, and initView binds the
 * views and starts one POST to sendDetail.action. The response handler fills the header fields,
 * joins the approver names, builds the comment and reader lists, and sorts attachments into an
 * image grid and a file list. It then disables every input. The shared tokenRetried flag allows
 * one re-request after a 401. When destroyed, the fragment sends a broadcast.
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

public class AWaichuDetail_F extends Fragment {
	/**
	 * Allows one token exchange and re-request after a 401. It is cleared on any success, and on a
	 * second failure, so a later load can retry again.
	 */
	private boolean tokenRetried = false;
	private View layout;
	/**
	 * These are kept from the arguments, but the request itself gets its ids passed in as
	 * parameters.
	 */
	private String thisApplyID;
	private String thisPsonCode;

	TextView txtArchives;
	TextView txtLeaderName, txtPson, txt_pson_time, txtDept, txtTimeBegin,
			txtTimeEnd;
	EditText etReason, etBeizhu;
	RelativeLayout rllSelectLeader, rllTimeBegin, rllTimeEnd;
	ImageView ivArrow;
	// 时间选择
	long gLBeginTime = 0, gLEndTime = 0;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/**
	 * lv shows approver comments, lv2 shows readers, and lv_fujian shows non-image attachments;
	 * images go to gv instead.
	 */
	private MyListView lv_fujian, lv, lv2;
	/**
	 * Both lists are created empty in initFileView and shared with their adapters, which are told
	 * about new items with notifyDataSetChanged.
	 */
	private List<Filepaths> fileList, imageList;
	private FileAdapter fileAdapter;
	private ImageAdapter imageAdapter;
	private RelayListAdapter adapter;
	private List<Map<String, String>> relayData;
	private ReaderListAdapter readeradapter;
	private List<Map<String, String>> readerData;
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private GridView gv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached, so a recreated view reuses it without rebinding the views
		// or sending the request again.
		if (layout != null) {
		} else {
			layout = inflater.inflate(R.layout.a_waichu_detail_f, container,
					false);
			initView();
			initFileView();
		}
		return layout;
	}

	/**
	 * Reads the arguments, binds the views, wires the back button to finish the host activity, and
	 * finally fires the data request. The request must come last because its callback writes into
	 * the views bound here.
	 */
	private void initView() {
		Bundle bundle = getArguments();
		// Without arguments, both ids stay empty strings and are still sent to the server.
		String strApplyID = "", strPsonCode = "";
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");// 得到传入的申请单的id
			strPsonCode = bundle.getString("person_code");// 得到传入的审批人的code
		}
		thisApplyID = strApplyID;
		thisPsonCode = strPsonCode;

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);

		rllTimeBegin = (RelativeLayout) layout.findViewById(R.id.rll_time_begin);
		txtTimeBegin = (TextView) layout.findViewById(R.id.txt_time_begin);
		rllTimeEnd = (RelativeLayout) layout.findViewById(R.id.rll_time_end);
		txtTimeEnd = (TextView) layout.findViewById(R.id.txt_time_end);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		rllSelectLeader = (RelativeLayout) layout
				.findViewById(R.id.rll_select_leader);
		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// The leader row is hidden on this screen, although txtLeaderName is still filled in
		// later.
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		InitData(strApplyID, strPsonCode); // 异步传输-加载数据
	}
	
	/**
	 * Runs after initView, but the request started there is asynchronous, so the empty lists and
	 * adapters exist before its callback adds attachments to them.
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
		
		//隐藏相关view
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}
	

	/**
	 * Posts the apply id and employee code. The success handler fills the screen only when the
	 * response parses as JSON and its result field matches the expected code; any other result
	 * leaves the fields empty.
	 */
	private void InitData(final String parmApplyId, final String parmEmpCode) {
		// 异步数据传输
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendDetail.action";

		RequestParams params = new RequestParams();

		params.put("apply_Id", parmApplyId);
		params.put("emp_code", parmEmpCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On the first 401, the token is exchanged and this method calls itself with the
				// same parameters. A second 401, or any other status, resets the flag and gives
				// up.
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
				tokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						String return_status = jsonObject.getString("result");
						// The compare ignores case. Any exception raised while parsing or filling
						// the views is caught below and only printed, so the screen may end up
						// partly filled.
						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							String strApplyTime = jsonObj.optString("create_time");
							String iDays = jsonObj.optString("hours");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");

							// 获取审批人的jsonarray
							JSONArray jsonPassArr = jsonObj
									.optJSONArray("passers");
							// passers must be present, because its length is read before anything
							// is checked.
							int iPassArrLen = jsonPassArr.length();
							txt_pson_time.setText(strApplyTime);

							String strLeaderName = "";
							if (iPassArrLen != 0) {

								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr
											.getJSONObject(i);
									String strPerson = jsonPassObj
											.optString("apply_passer_name");
									tmpArr[i] = strPerson;
								}

								// The names are joined in reverse array order. For example,
								// passers A, B, C give "C , B , A", with the separator placed only
								// between names.
								for (int i = iPassArrLen - 1; i >= 0; i--) {
									strLeaderName += tmpArr[i];
									if (i != 0) {
										strLeaderName += " , ";
									}
								}

								// The comment section starts hidden and is shown only if at least
								// one passer wrote a non-empty opinion. Passers with empty
								// opinions are left out of the list altogether.
								relayData = new ArrayList<Map<String, String>>();
								boolean isShowPassTitle = false;
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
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
									layout.findViewById(R.id.rll_section_2).setVisibility(View.VISIBLE);
								}else {
									layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								}
								adapter = new RelayListAdapter(getActivity(),
										relayData);
								lv.setAdapter(adapter);
							}

							JSONArray jsonReaderArr = jsonObj
									.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();
							// readerData is created fresh on each response. The adapter is
							// attached only when there is at least one reader.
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

									// 判断抄送是否已读
									String reader_code = jsonReaderObj.optString("reader_code");
									// The logged-in user's code comes from the "myuser"
									// preferences, with an empty default.
									SharedPreferences sp = getActivity()
											.getSharedPreferences("myuser",
													getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString(
											"my_user_code", "");
									// The current user's own unread entry ("0") is shown as read
									// ("1") in the local map only. The server data is not changed.
									if (reader_code.equals(strUsrCode)
											&& "0".equals(readed)) {
										map.put("readed", "1");
									}

									readerData.add(map);
								}
								readeradapter = new ReaderListAdapter(
										getActivity(), readerData,
										Dictionary.WAICHU);
								lv2.setAdapter(readeradapter);
							}

							// Every input is disabled after loading, so the form layout serves as
							// a view-only display.
							rllTimeBegin.setEnabled(false);
							rllTimeEnd.setEnabled(false);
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
							// Newlines become <br> before Html.fromHtml, because HTML rendering
							// would otherwise collapse them.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// A remark equal to the text "null" in any case is shown as empty.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							
							txtLeaderName.setText(strLeaderName);
							
							// Attachments are optional. Without a filepaths array, both lists stay
							// empty.
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null) {
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonPathObj = jsonPathArray.getJSONObject(i);
									String  type = jsonPathObj.optString("type");
									String  file_name = jsonPathObj.optString("file_name");
									String  create_time = jsonPathObj.optString("create_time");
									String  file_path = jsonPathObj.optString("file_path");
									String deptId = jsonPathObj.optString("deptId");
									String enterpriseId = jsonPathObj.optString("enterpriseId");
									String emp_code = jsonPathObj.optString("emp_code");
									String pkId = jsonPathObj.optString("pkId");
									
									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									// The server returns a relative path, and the base URL is put
									// in front of it. For example, "/up/a.pdf" becomes URL_PATH +
									// "/up/a.pdf".
									filePath.setFile_path(ContentLink.URL_PATH+file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);
									
									boolean isImage = false;
									for (String s : ImageType.images){
										try{
											// This takes the text after the last dot, so
											// "photo.JPG" gives "JPG". With no dot, lastIndexOf
											// gives -1 and the whole name is compared. A match
											// against any ImageType.images entry, ignoring case,
											// sends the entry to the image grid.
											String fileType = file_name.substring(file_name.lastIndexOf(".")+1);
											if(s.equalsIgnoreCase(fileType)) {
												isImage = true;
												break;
											}
										}catch(Exception e1){
											
										}
									}
									if(isImage) {
										imageList.add(filePath);
									}else {
										fileList.add(filePath);
									}
								}
								
								// Both adapters hold the same list objects that were filled above,
								// so a notify is enough to refresh them.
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
	
	/**
	 * The broadcast runs on every destroy, whether or not the data loaded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast();
	}

	/**
	 * Sends an implicit broadcast with this action string. Receivers registered for it in the app
	 * can react to the detail screen closing.
	 */
	private void sendBroadcast() {
		Intent intent = new Intent("archivesapplyactivity.broadcast.action");
		getActivity().sendBroadcast(intent);
	}
	
}
