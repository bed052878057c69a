/*
 * Shows one attendance-correction request's details in read-only form, keyed by the "apply_id" and
 * "person_code" fragment arguments. onCreateView inflates the layout once and calls initView,
 * which binds the views and starts one POST to /phone/sendDetail.action; initFileView then sets up
 * the empty attachment lists. The asynchronous success callback fills the text fields, the
 * approver trail, the copied-reader list and the attachments, and disables the editing controls. A
 * 401 failure triggers one token exchange and one resend, guarded by the shared tokenRetried flag.
 * Destroying the fragment sends a broadcast to its host.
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

public class ABukaDetail_F extends Fragment{
	/**
	 * Set when a 401 has already caused one resend. Both callbacks read and reset it, so a
	 * repeated 401 stops after a single retry.
	 */
	private boolean tokenRetried = false;

	TextView txtArchives, txtPson, txtDept, txt_pson_time, txtTime, txtqtTime, txt_yuanyin_value;

	RelativeLayout rllTime, rllqtTime, rll_yuanyin_name;

	private MyListView lv;
	private MyListView lv2;

	private RelayListAdapter adapter;
	/**
	 * Holds only the approver entries that carry an opinion. It is rebuilt on every successful
	 * response.
	 */
	private List<Map<String, String>> relayData;

	// 抄送人数据源
	private List<Map<String, String>> readerData;
	// 抄送人适配器
	private ReaderListAdapter readeradapter;

	long gLTime = 0;

	// 申请明细ID
	private String gApplyID;
	// 用户编号
	private String gPsonCode;

	/**
	 * Cached root view. Once it is inflated, later onCreateView calls return it without new
	 * lookups or a new request.
	 */
	private View layout;

	// 附件
	private ImageAdapter imageAdapter;
	private FileAdapter fileAdapter;
	private GridView gv;
	private MyListView lv_fujian;
	/**
	 * These lists are passed to the adapters in initFileView, and the response handler appends to
	 * them. Adding items therefore needs only notifyDataSetChanged, not a new adapter.
	 */
	private List<Filepaths> imageList;
	private List<Filepaths> fileList;
	private RelativeLayout add_image, add_file;

	EditText etBeizhu;

	RelativeLayout rllSelectLeader;

	TextView txtLeaderName;
	ImageView ivArrow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated, bound and loaded only the first time. If the fragment's view is
		// recreated, the first tree and its loaded data are reused.
		if (layout != null) {
			return layout;
		} else {

			layout = inflater.inflate(R.layout.a_buka_detail_f, container, false);

			initView();
			initFileView();

			return layout;
		}
	}

	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	private void initView() {
		// 获取从上一界面传递的ID
		Bundle bundle = getArguments();
		// If no arguments are passed, the request is sent with empty strings for both ids. In that
		// case gApplyID and gPsonCode stay null.
		String strApplyID = "";
		String strPsonCode = "";
		if (bundle != null) {
			strApplyID = bundle.getString("apply_id");
			strPsonCode = bundle.getString("person_code");

			gApplyID = strApplyID;
			gPsonCode = strPsonCode;
		}

		// 提出补卡者
		txtArchives = (TextView) layout.findViewById(R.id.txt_archives_name);

		// 申请人
		txtPson = (TextView) layout.findViewById(R.id.txt_apply_name);
		// 所在部门
		txtDept = (TextView) layout.findViewById(R.id.txt_depmnt_name);
		// 申请时间
		txt_pson_time = (TextView) layout.findViewById(R.id.txt_pson_time);
		// 开始时间
		rllTime = (RelativeLayout) layout.findViewById(R.id.rll_time);
		txtTime = (TextView) layout.findViewById(R.id.txt_time);
		// 结束时间
		rllqtTime = (RelativeLayout) layout.findViewById(R.id.rll_qt_time);
		txtqtTime = (TextView) layout.findViewById(R.id.txt_qttime);
		// 原因
		rll_yuanyin_name = (RelativeLayout) layout.findViewById(R.id.rll_yuanyin_name);
		txt_yuanyin_value = (TextView) layout.findViewById(R.id.txt_yuanyin_value);
		// 备注
		etBeizhu = (EditText) layout.findViewById(R.id.et_checkin_beizhu);
		// 领导列表
		rllSelectLeader = (RelativeLayout) layout.findViewById(R.id.rll_select_leader);

		txtLeaderName = (TextView) layout.findViewById(R.id.tv_value_type);
		ivArrow = (ImageView) layout.findViewById(R.id.iv_arrow);

		ImageView img_back = (ImageView) layout.findViewById(R.id.imgBack);

		// The back arrow closes the whole host activity, not just this fragment.
		img_back.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				ABukaDetail_F.this.getActivity().finish();
			}
		});

		// 审批人列表与抄送人列表
		lv = (MyListView) layout.findViewById(R.id.lv_shenpi);
		lv2 = (MyListView) layout.findViewById(R.id.lv_cundang);

		// The leader-name row is always hidden here. txtLeaderName is still filled from the
		// approver trail later.
		layout.findViewById(R.id.rll_leader_name).setVisibility(View.GONE);

		// 初始化值
		InitData(strApplyID, strPsonCode);

	}

	/**
	 * 初始化上传的组件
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

		// Attachments are view-only, so the add buttons are hidden. INVISIBLE keeps their space in
		// the layout, where GONE would collapse it.
		add_image.setVisibility(View.INVISIBLE);
		add_file.setVisibility(View.INVISIBLE);
	}

	/** 初始化数据 */
	private void InitData(final String parmApplyId, final String parmEmpCode) {

		// Request body: apply_Id and emp_code. A success needs HTTP 200, a parsable JSON body, and
		// "result" equal to the exact string "10000001" (case-insensitive). Any other result is
		// ignored silently, and the "message" text is read but not shown.
		AsyncHttpUtils client = new AsyncHttpUtils(getActivity());
		String url = ContentLink.URL_PATH + "/phone/sendDetail.action";
		RequestParams params = new RequestParams();
		// 参数
		params.put("apply_Id", parmApplyId);
		params.put("emp_code", parmEmpCode);

		client.post(url, params, new AsyncHttpResponseHandler() {

			@Override public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				error.printStackTrace();
				// On 401 the token is exchanged and the same request is posted again, once. A second
				// 401 in a row is not resent, and other failure codes are only logged.
				if (statusCode == 401 && !tokenRetried) { //如果token过期，则更新token
					tokenRetried = true;
					AsyncHttpUtils.ExchangeToken(ABukaDetail_F.this.getActivity());
					InitData(parmApplyId, parmEmpCode);
				} else {
					tokenRetried = false;
				}
			}

			@Override public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A success clears the retry guard, so a later expired token can again be resent
				// once.
				tokenRetried = false;
				if (statusCode == 200) {
					String retData = new String(responseBody);
					try {
						JSONObject jsonObject = new JSONObject(retData);
						// getString throws JSONException when "result" or "message" is missing.
						// That is caught below and logged, and the screen stays unfilled.
						String return_status = jsonObject.getString("result");
						String return_message = jsonObject.getString("message");

						if (return_status.equalsIgnoreCase("10000001")) {
							JSONObject jsonObj = jsonObject.optJSONObject("root");
							// 提出补卡者
							String strArchiver = jsonObj.optString("sender");
							// 申请人
							String strEmpName = jsonObj.optString("emp_name");
							// 部门名称
							String strDept = jsonObj.optString("dept_name");
							// 申请时间
							String strApplyTime = jsonObj.optString("create_time");
							// 补卡开始时间
							String strBeginTime = jsonObj.optString("s_time");
							String strEndTime = jsonObj.optString("e_time");
							String strYuanyin = jsonObj.optString("apply_main");
							String strYuanYinType = jsonObj.optString("apply_main");
							String strBeizhu = jsonObj.optString("apply_remark");

							//---------审批人列表----------------------
							JSONArray jsonPassArr = jsonObj.optJSONArray("passers");
							// With no "passers" key, optJSONArray gives null and length() throws.
							// The generic catch below then logs it and skips the rest of the
							// filling.
							int iPassArrLen = jsonPassArr.length();

							// 设置申请时间
							txt_pson_time.setText(strApplyTime);

							// 审批人轨迹部分
							String strLeaderName = "";

							// With zero passers, the approver adapter and rll_section_2 stay as
							// they were.
							if (iPassArrLen != 0) {
								String tmpArr[] = new String[iPassArrLen];
								int i = 0, j = 0;
								for (i = 0; i < iPassArrLen; i++) {
									JSONObject jsonPassObj = jsonPassArr.getJSONObject(i);
									tmpArr[i] = jsonPassObj.optString("apply_passer_name");
								}

								// Names are joined in reverse array order. For passers [A, B, C]
								// the result is "C , B , A", with no separator after the last
								// name.
								for (j = iPassArrLen - 1; j >= 0; j--) {
									strLeaderName += tmpArr[j];
									if (j != 0) {
										strLeaderName += " , ";
									}
								}

								relayData = new ArrayList<Map<String, String>>();

								boolean isShowPassTitle = false;

								// The section is hidden first and shown again only if at least one
								// passer has a non-empty opinion.
								layout.findViewById(R.id.rll_section_2).setVisibility(View.GONE);
								for (i = 0; i < iPassArrLen; i++) {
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

									// Once one opinion is found the flag stays true. Only passers
									// with an opinion enter relayData. For example, three passers
									// with opinions "", "ok", "" give one row and a visible
									// section.
									if (!isShowPassTitle) {
										if (!TextUtils.isEmptyString(strPassAdvice)) {
											isShowPassTitle = true;
										}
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

								// A new adapter is created on each response instead of updating a
								// previous one.
								adapter = new RelayListAdapter(getActivity(), relayData);
								lv.setAdapter(adapter);
							}

							//---------抄送人列表----------------------
							JSONArray jsonReaderArr = jsonObj.optJSONArray("readers");
							int iReaderArrLen = jsonReaderArr.length();

							// The list is reset even when there are no readers. In that case no
							// adapter is set, and lv2 keeps whatever it showed before.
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

									// The logged-in user's code is read from the "myuser"
									// preferences on each loop pass. An empty default means no
									// reader matches.
									SharedPreferences sp = ABukaDetail_F.this.getActivity().getSharedPreferences("myuser", ABukaDetail_F.this.getActivity().MODE_PRIVATE);
									String strUsrCode = sp.getString("my_user_code", "");
									// If the current user is one of the readers and still marked
									// "0", the row is shown as read ("1"). This changes only the
									// local map, not the server.
									if (reader_code.equals(strUsrCode)) {
										if ("0".equals(readed)) {
											map.put("readed", "1");
										}
									}

									readerData.add(map);
								}

								readeradapter = new ReaderListAdapter(getActivity(), readerData, Dictionary.QITA);
								lv2.setAdapter(readeradapter);
							}

							// 开始时间不可修改
							rllTime.setEnabled(false);

							// 备注不可用
							etBeizhu.setEnabled(false);
							// An empty hint keeps the disabled remark box from showing placeholder
							// text when no remark exists.
							etBeizhu.setHint("");

							// 选择领导按钮不可用
							rllSelectLeader.setEnabled(false);
							// Hiding the arrow removes the visual cue that the disabled leader row
							// can be tapped.
							ivArrow.setVisibility(View.GONE);

							txtArchives.setText(strArchiver);

							// 设置相应的值
							txtPson.setText(strEmpName);

							txtDept.setText(strDept);

							// A begin or end time given as the literal text "null" (any case) is
							// shown as empty.
							txtTime.setText((strBeginTime == null || "null".equalsIgnoreCase(strBeginTime)) ? "" : strBeginTime);
							txtqtTime.setText((strEndTime == null || "null".equalsIgnoreCase(strEndTime)) ? "" : strEndTime);

							txt_yuanyin_value.setText(strYuanyin);

							// A remark of "null" clears the box. Otherwise each newline becomes
							// <br>, because Html.fromHtml drops plain newlines. For example,
							// "a\nb" renders as two lines.
							if (strBeizhu.equalsIgnoreCase("null")) {
								etBeizhu.setText("");
							} else {
								strBeizhu = strBeizhu.replace("\n", "<br>");
								etBeizhu.setText(Html.fromHtml(strBeizhu));
							}
							txtLeaderName.setText(strLeaderName);

							//-------------------------获取附件-------------------
							JSONArray jsonPathArray = jsonObj.optJSONArray("filepaths");
							// A missing "filepaths" key skips attachments entirely, and the
							// adapters are not notified.
							if (jsonPathArray != null) {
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
									// The server returns a relative path, so the base URL is
									// prepended to form the address used for display or download.
									filePath.setFile_path(ContentLink.URL_PATH + file_path);// 文件在服务器上的路径

									filePath.setDeptId(deptId);
									filePath.setEnterpriseId(enterpriseId);
									filePath.setEmp_code(emp_code);
									filePath.setPkId(pkId);

									// 根据后缀判断

									boolean isImage = false;
									// The extension is the text after the last dot, compared
									// case-insensitively with each ImageType.images entry.
									// "scan.JPG" yields "JPG". A name without a dot yields
									// lastIndexOf -1, so the whole name is compared.
									for (String s : ImageType.images) {
										try {
											String fileType = file_name.substring(file_name.lastIndexOf(".") + 1);
											if (s.equalsIgnoreCase(fileType)) {
												isImage = true;
												break;
											}
										} catch (Exception e) {

										}
									}

									// Non-image extensions, and names that throw during the check,
									// go to the file list.
									if (isImage) {
										imageList.add(filePath);
									} else {
										fileList.add(filePath);
									}
								}
								// Both adapters are notified once after the loop, not once per
								// item.
								imageAdapter.notifyDataSetChanged();
								fileAdapter.notifyDataSetChanged();
							}
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Every destruction sends the broadcast, whether or not the detail loaded.
		sendBroadcast();
	}

	private void sendBroadcast() {
		// Implicit broadcast on the fixed action "archivesapplyactivity.broadcast.action" with no
		// extras. Receivers registered for that action react to it. getActivity() must still be
		// attached at this point, which holds inside onDestroy.
		Intent intent = new Intent("archivesapplyactivity.broadcast.action");
		getActivity().sendBroadcast(intent);
	}

}
