/*
 * Shows one archive-related application as a read-only detail screen, loaded from the server by
 * apply id and person code taken from the fragment arguments. onCreateView inflates the layout
 * once and keeps it, then initView binds the views and starts the request, and initFileView
 * creates the image and file lists. The response handler fills these lists in place and builds the
 * approver and reader lists. It also fills the text fields and locks them. A tokenRetried flag is
 * shared by the failure and success callbacks, and a broadcast is sent when the fragment is
 * destroyed.
 */
package cn.nj.suberbtechoa.archives.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

public class AOtherDetail_F extends Fragment {
	/**
	 * Set only by the first 401 failure and cleared by any success or any other failure, so each
	 * new failure sequence gets one token exchange and resend.
	 */
	private boolean tokenRetried = false;
	/**
	 * Holds the inflated root after the first onCreateView; later calls return it as is, so the
	 * views, adapters and loaded data are not rebuilt or fetched again.
	 */
	private View layout;
	private String thisApplyID;
	private String thisPsonCode;
	TextView txt_pson_time,txtArchives,txtPson,txtDept,txtTime,txtLeaderName;
	RelativeLayout rllTime,rllSelectLeader;
	EditText etReason,etBeizhu;
	ImageView ivArrow;
	private GridView gv;
	long gLTime = 0;
	private MyListView lv;// 审批
	private MyListView lv2;// 传阅
	private RelativeLayout add_image;
	private RelativeLayout add_file;
	private MyListView lv_fujian;
	// 传阅
	private RelayListAdapter adapter;
	/**
	 * Rebuilt on every successful response, and holds only the passers whose advice text is not
	 * empty.
	 */
	private List<Map<String, String>> relayData;
	/** 已阅 */
	private ReaderListAdapter readeradapter;
	/**
	 * Rebuilt on every successful response; it is given to an adapter only when the response has
	 * at least one reader.
	 */
	private List<Map<String, String>> readerData;
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	/**
	 * Created once in initFileView and shared with imageAdapter; the response handler appends to
	 * this same list, so the adapter sees new items after notifyDataSetChanged.
	 */
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = null;
		// A cached layout still has its parent from the first inflate, and it is handed back
		// without being inflated again.
		if (layout != null) {
			view = layout;
		} else {
			layout = inflater.inflate(R.layout.a_other_detail_f, container,
					false);
			// initView starts the request before initFileView creates imageList and fileList, so
			// the response handler relies on initFileView having run by the time it adds
			// attachments.
			initView();
			initFileView();
			view = layout;
		}
		return view;
	}

	private void initView() {
		// With no arguments, both ids stay empty strings and are still sent to the server.
		Bundle bundle = this.getArguments();
		String strApplyID = "";
		String strPsonCode = "";
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			strPsonCode = bundle.getString("person_code");
		}
		// Kept in fields, although the retry in InitData passes its own final parameters instead.
		thisApplyID = strApplyID;
		thisPsonCode = strPsonCode;

		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		etReason = (EditText) layout.findViewById(R.id.et_reason_name);
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);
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
		// Hides the leader row in this read-only view, though txtLeaderName is still filled with
		// the joined approver names later.
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		InitData(strApplyID, strPsonCode);
	}

	private void initFileView() {
		imageList = new ArrayList<Filepaths>();
		gv = (GridView) layout.findViewById(R.id.gv_image);
		imageAdapter = new ImageAdapter(getActivity(), imageList,false);
		gv.setAdapter(imageAdapter);

		fileList = new ArrayList<Filepaths>();
		lv_fujian = (MyListView) layout.findViewById(R.id.lv_file);
		fileAdapter = new FileAdapter(getActivity(), fileList,false);
		lv_fujian.setAdapter(fileAdapter);

		add_image = (RelativeLayout) layout.findViewById(R.id.btn_add_image);
		add_file = (RelativeLayout) layout.findViewById(R.id.btn_add_file);

		// INVISIBLE hides the add buttons but keeps their space, so the attachment layout does not
		// shift.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posts apply_Id and emp_code to sendDetail.action and fills the whole screen from the reply;
	 * on a 401 it calls itself again with the same arguments.
	 */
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
				error.printStackTrace();
				if (statusCode == 401 && !tokenRetried) {
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(getActivity());
					// A 401 exchanges the token and re-sends the same request, once. A second 401
					// in a row is not resent.
					InitData(parmApplyId, parmEmpCode);
				} else {
					tokenRetried = false;
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				tokenRetried = false;
				// Only HTTP 200 is parsed; any other success status leaves the screen unchanged.
				if (statusCode == 200) {
					String strRet = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(strRet);
						String strRetStatusCode = jsonObject
								.getString("result");
						// The value is discarded, but getString throws if message is absent, and
						// the catch below then skips the whole fill.
						jsonObject.getString("message");
						// The screen is filled only when result equals this exact code, compared
						// without case; for any other result nothing is shown.
						if (strRetStatusCode.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							String strArchiver = jsonObj.optString("sender");
							String strEmpName = jsonObj.optString("emp_name");
							String strDept = jsonObj.optString("dept_name");
							String strApplyTime = jsonObj.optString("create_time");
							String strBeginTime = jsonObj.optString("s_time");
							String strReason = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");
							
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							// length() is called without a null check, so a missing passers array
							// lands in the generic catch below and stops the rest of the fill.
							int iPassArrLen = jsonPassArr.length();

							txt_pson_time.setText(strApplyTime);
							String strLeaderName = "";
							if (iPassArrLen != 0) {
								String[] tmpArr = new String[iPassArrLen];
								for (int i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									String strPassPerson = jsonPassObj.optString("apply_passer_name");
									tmpArr[i] = strPassPerson;
								}
								// Joins the names in reverse order of the array, for example
								// passers A, B, C give "C , B , A"; one passer gives just the
								// name, with no separator.
								for (int i = iPassArrLen - 1; i >= 0; i--) {
									strLeaderName += tmpArr[i];
									if (i != 0) {
										strLeaderName += " , ";
									}
								}
								
								relayData = new ArrayList<Map<String, String>>();
								
								boolean isShowPassTitle = false;
								// The section starts hidden and is shown below only if at least
								// one passer has non-empty advice.
								layout.findViewById(R.id.rll_section_2).setVisibility(
										View.GONE);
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
									if (!isShowPassTitle
											&& !TextUtils.isEmptyString(strPassAdvice)) {// 至少一个没问题，就显示表题
										isShowPassTitle = true;
									}
									if (TextUtils.isEmptyString(strPassAdvice)) {// 如果基本信息显示有问题，就不添加此条传阅信息
										continue;
									}
									relayData.add(map);
								}

								if (isShowPassTitle)
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.VISIBLE);
								else
									layout.findViewById(R.id.rll_section_2)
											.setVisibility(View.GONE);
								// A new adapter is set on each response instead of notifying the
								// old one, because relayData is a new list.
								adapter = new RelayListAdapter(getActivity(), relayData);
								lv.setAdapter(adapter);

							}
							
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();

							readerData = new ArrayList<Map<String, String>>();

							// With zero readers, lv2 keeps whatever adapter it had before, and
							// readerData stays empty.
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

									String reader_code = jsonReaderObj
											.optString("reader_code");

									FragmentActivity activity = getActivity();
									// SharedPreferences are read again for every reader, and the
									// stored code defaults to an empty string when absent.
									SharedPreferences sp = activity.getSharedPreferences("myuser", Context.MODE_PRIVATE);
									String my_user_cpde = sp.getString("my_user_code", "");// 获取存储的我的用户code
									// If the current user is this reader and the server still says
									// unread ("0"), the row is shown as read ("1") locally;
									// nothing is sent back to the server here.
									if (reader_code.equals(my_user_cpde)
											&& "0".equals(readed)) {
										map.put("readed", "1");
									}
									readerData.add(map);
								}
								readeradapter = new ReaderListAdapter(
										getActivity(), readerData,
										Dictionary.QITA);
								lv2.setAdapter(readeradapter);
							}
							
							
							// The same form layout is used for editing elsewhere, so every input
							// is disabled and the selector arrow hidden to make it read-only.
							rllTime.setEnabled(false);
							etReason.setEnabled(false);
							etBeizhu.setEnabled(false);
							etBeizhu.setHint("");
							rllSelectLeader.setEnabled(false);
							ivArrow.setVisibility(View.GONE);
							
							txtArchives.setText(strArchiver);
							txtPson.setText(strEmpName);
							txtDept.setText(strDept);
							txtTime.setText(strBeginTime);
							// Html.fromHtml treats raw newlines as spaces, so each newline becomes
							// a <br> to keep line breaks, for example "a\nb" is shown on two
							// lines.
							strReason = strReason.replace("\n", "<br>");
							etReason.setText(Html.fromHtml(strReason));
							// optString returns the text "null" for a JSON null, so that value is
							// shown as an empty remark.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);
							
							/** 附件图片数据 */
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							if (jsonPathArray != null) {
								for (int i = 0; i < jsonPathArray.length(); i++) {
									JSONObject jsonObi = jsonPathArray
											.getJSONObject(i);
									String type = jsonObi.optString("type");
									String file_name = jsonObi
											.optString("file_name");
									String create_time = jsonObi
											.optString("create_time");
									String file_path = jsonObi
											.optString("file_path");
									String deptId = jsonObi
											.optString("deptId");
									String enterpriseId = jsonObi
											.optString("enterpriseId");
									String emp_code = jsonObi
											.optString("emp_code");
									String pkId = jsonObi.optString("pkId");

									Filepaths filePath = new Filepaths();
									filePath.setType(type);
									filePath.setFile_name(file_name);
									filePath.setCreate_time(create_time);
									// The server sends a relative path, and it is prefixed with
									// the base URL so the adapters can load it directly.
									filePath.setFile_path(ContentLink.URL_PATH
											+ file_path);
									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);

									boolean isImg = false;
									// The extension is the text after the last dot, compared
									// without case to each entry of ImageType.images. For example
									// "scan.PNG" gives "PNG", while a name with no dot is compared
									// as a whole.
									imgEnd: for (String e : ImageType.images) {
										try {
											String mime = file_name
													.substring(file_name
															.lastIndexOf(".") + 1);
											if (e.equalsIgnoreCase(mime)) {
												isImg = true;
												break imgEnd;
											}
										} catch (Exception e2) {
										}
									}

									// Non-image files go to the file list, so every attachment
									// lands in exactly one of the two adapters.
									if (isImg) {
										imageList.add(filePath);
									} else {
										fileList.add(filePath);
									}
								}
								// The adapters are notified once after the loop; items from an
								// earlier response are not cleared first.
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
		// The broadcast is sent after super.onDestroy, so any receiver listening for this action
		// hears that the detail screen has closed.
		sendBroadcast();
	}
	
	private void sendBroadcast(){
		// This is an implicit intent with only an action and no extras or target, so any receiver
		// registered for the action string gets it.
		Intent intent = new Intent("archivesapplyactivity.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

}
